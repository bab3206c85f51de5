/*
 * Builds the ticket-checking screen, where the user photographs or picks a ticket image and the
 * text read from it becomes editable grids. The user then checks those grids against a draw.
 * processUri decodes the image on the IO dispatcher, passes it to TicketOcrService, and copies the
 * detected game, draw date, grids and raw text into remembered state. verifyDrafts parses the
 * date, normalizes each draft for the selected game, and calls the view model once per grid. It
 * then copies the view model's verifications list back into that state. The camera path must store
 * a fresh file URI in cameraUri before launching, because the result callback reads it back.
 */
package be.meldavo.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import be.meldavo.app.MainViewModel
import be.meldavo.app.crash.CrashReporter
import be.meldavo.app.model.LotteryGame
import be.meldavo.app.model.TicketGrid
import be.meldavo.app.model.TicketGridDraft
import be.meldavo.app.model.TicketVerification
import be.meldavo.app.ocr.TicketOcrService
import be.meldavo.app.ui.NumberSelection
import be.meldavo.app.ui.NumiCard
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds all screen state in remembered variables, so it survives recomposition but not leaving the
 * screen; coroutines run in the composition scope and are cancelled when the screen leaves.
 */
@Composable
fun ScannerScreen(
    viewModel: MainViewModel,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One OCR service instance is kept for the lifetime of this composition instead of being
    // rebuilt on each recomposition.
    val ocr = remember { TicketOcrService() }

    // Starts as LOTTO and is overwritten by a read only when the OCR result names a game.
    var game by remember { mutableStateOf(LotteryGame.LOTTO) }
    // Defaults to today's date in Brussels, in the same dd/MM/yyyy pattern that parseDate tries
    // first, so verification works without editing the field.
    var drawDateText by remember {
        mutableStateOf(
            LocalDate.now(ZoneId.of("Europe/Brussels")).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        )
    }
    // While empty, every card below the first one is hidden; it becomes non-empty only after a
    // successful read.
    var drafts by remember { mutableStateOf(emptyList<TicketGridDraft>()) }
    var rawText by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("Prêt à lire un ticket.") }
    // Only switches the status line to a fixed "reading" text; the buttons stay as they are.
    var isReading by remember { mutableStateOf(false) }
    // Emptied when a new read starts, when the game changes and when the date text changes, so
    // results from other parameters are not shown.
    var verifications by remember { mutableStateOf(emptyList<TicketVerification>()) }
    // TakePicture reports only a Boolean, so the target URI chosen at launch is kept here for the
    // result callback.
    var cameraUri by remember { mutableStateOf<Uri?>(null) }

    fun processUri(uri: Uri) {
        scope.launch {
            isReading = true
            status = "Lecture du ticket…"
            // Old results are dropped before reading so they never sit next to freshly recognized
            // grids.
            verifications = emptyList()
            // Decoding happens off the main thread; any exception from decoding or OCR,
            // cancellation included, lands in onFailure.
            runCatching {
                val bitmap = withContext(Dispatchers.IO) { decodeBitmap(context, uri) }
                ocr.process(bitmap)
            }.onSuccess { parsed ->
                game = parsed.game ?: game
                // The OCR date is converted to a Brussels calendar day; an instant at 23:30 UTC in
                // winter becomes 00:30 the next day in Brussels, so the next day is shown.
                parsed.drawDate?.let {
                    drawDateText = it.atZone(ZoneId.of("Europe/Brussels"))
                        .toLocalDate()
                        .format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                }
                // If no grid is recognized, one empty draft is still created so the grid cards
                // appear for manual entry.
                drafts = parsed.grids.ifEmpty {
                    listOf(TicketGridDraft(mainText = ""))
                }
                rawText = parsed.rawText
                status = "Lecture terminée. Vérifiez les numéros reconnus avant validation."
            }.onFailure { error ->
                // Leaving the screen cancels the reading, which is neither an OCR error nor a crash.
                if (error is CancellationException) throw error
                // The word "impossible" in this message makes the status text use the error color.
                status = "Lecture OCR impossible : ${error.localizedMessage ?: "erreur inconnue"}"
                CrashReporter.nonFatal(error)
            }
            // Reached after success or an ordinary failure; a rethrown cancellation skips it.
            isReading = false
        }
    }

    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        val uri = cameraUri
        // success is false when the user leaves the camera without a picture, and then nothing is
        // read.
        if (success && uri != null) {
            CrashReporter.log("scanner_camera_image_received")
            processUri(uri)
        }
    }

    // PickVisualMedia returns null when the user closes the picker, which is ignored below.
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            CrashReporter.log("scanner_gallery_image_received")
            processUri(uri)
        }
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 14.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            NumiCard {
                Text("Vérifier un ticket", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text(
                    "NUMi lit le ticket sur l’appareil, puis compare vos grilles avec le tirage complet disponible.",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f)
                )

                // Each tap creates a new timestamped cache path, so a later capture does not reuse
                // the earlier file name.
                Button(
                    onClick = {
                        val uri = createCameraUri(context)
                        cameraUri = uri
                        CrashReporter.log("scanner_camera_opened")
                        cameraLauncher.launch(uri)
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Scanner avec l’appareil photo")
                }

                OutlinedButton(
                    onClick = {
                        CrashReporter.log("scanner_gallery_opened")
                        galleryLauncher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Choisir une image existante")
                }

                // The color test matches both the OCR failure message and the "Impossible de
                // vérifier" message; other problems, such as an invalid date, keep the muted
                // color.
                Text(
                    text = if (isReading) "Lecture OCR en cours…" else status,
                    color = if (status.contains("impossible", ignoreCase = true)) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f)
                    },
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        if (drafts.isNotEmpty()) {
            item {
                NumiCard {
                    Text("Ticket détecté", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)

                    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                        // One segment per LotteryGame entry; changing the game clears results,
                        // because the same drafts normalize differently per game.
                        LotteryGame.entries.forEachIndexed { index, item ->
                            SegmentedButton(
                                selected = game == item,
                                onClick = {
                                    game = item
                                    verifications = emptyList()
                                },
                                shape = SegmentedButtonDefaults.itemShape(index, LotteryGame.entries.size)
                            ) {
                                Text(item.displayName)
                            }
                        }
                    }

                    // The text is stored as typed and is parsed only when the user taps verify.
                    OutlinedTextField(
                        value = drawDateText,
                        onValueChange = {
                            drawDateText = it
                            verifications = emptyList()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Date du tirage") },
                        supportingText = { Text("Format JJ/MM/AAAA") }
                    )
                }
            }

            // Keying by draft id keeps each text field tied to its draft after a deletion, while
            // the index is used to replace the draft at its position.
            itemsIndexed(drafts, key = { _, item -> item.id }) { index, draft ->
                NumiCard {
                    Text("Grille ${index + 1}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    OutlinedTextField(
                        value = draft.mainText,
                        onValueChange = { value ->
                            drafts = drafts.toMutableList().also {
                                it[index] = it[index].copy(mainText = value)
                            }
                        },
                        label = { Text("Numéros : 6 5 7 8 7 33") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    // EuroMillions stars have a field of their own; Lotto ignores secondaryText.
                    if (game == LotteryGame.EURO_MILLIONS) {
                        OutlinedTextField(
                            value = draft.secondaryText,
                            onValueChange = { value ->
                                drafts = drafts.toMutableList().also { it[index] = it[index].copy(secondaryText = value) }
                            },
                            label = { Text("Étoiles : 2 9") },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    // Disabled when only one draft is left, so this button cannot empty the list.
                    TextButton(
                        onClick = {
                            drafts = drafts.filterIndexed { itemIndex, _ -> itemIndex != index }
                            // Results are not in the order of the drafts: the deleted grid's own result goes.
                            verifications = verifications.filterNot { TicketGrid(it.main, it.secondary) == draft.normalized(game) }
                        },
                        enabled = drafts.size > 1
                    ) {
                        Text("Supprimer cette grille")
                    }
                }
            }

            item {
                OutlinedButton(
                    onClick = {
                        drafts = drafts + TicketGridDraft(mainText = "")
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Ajouter une grille manuellement")
                }
            }

            item {
                Button(
                    onClick = {
                        scope.launch {
                            // Runs in the screen scope, so leaving the screen cancels a
                            // verification in progress.
                            verifyDrafts(
                                viewModel = viewModel,
                                status = { status = it },
                                drawDateText = drawDateText,
                                game = game,
                                drafts = drafts,
                                onVerifications = { verifications = it }
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Vérifier mes grilles")
                }
            }

            if (verifications.isNotEmpty()) {
                // Each card uses the game stored in its verification rather than the selector, so
                // a card keeps the game it was checked under.
                itemsIndexed(verifications) { _, verification ->
                    GridResultCard(verification = verification, game = verification.game)
                }

                item {
                    Text(
                        "Résultats indicatifs, à confirmer auprès du point de vente.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            if (rawText.isNotBlank()) {
                item {
                    NumiCard {
                        Text("Texte OCR reconnu", fontWeight = FontWeight.Bold)
                        // Only the first 2500 characters of the OCR text are displayed.
                        Text(
                            rawText.take(2500),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}

/**
 * Reports progress only through the status and onVerifications callbacks; it stops at the first of
 * three checks that fails: the date, the usable grids, or at least one successful verification.
 */
private suspend fun verifyDrafts(
    viewModel: MainViewModel,
    status: (String) -> Unit,
    drawDateText: String,
    game: LotteryGame,
    drafts: List<TicketGridDraft>,
    onVerifications: (List<TicketVerification>) -> Unit
) {
    // An unparsable date ends the run before any view model call.
    val instant = parseDate(drawDateText)
    if (instant == null) {
        status("Date invalide. Utilisez le format JJ/MM/AAAA.")
        return
    }

    // Drafts that normalized rejects (null) are skipped without a message; only the count of
    // usable grids matters below.
    val grids = drafts.mapNotNull { draft ->
        draft.normalized(game)
    }

    // Reached when every draft was rejected by normalized, for example when all main-number fields
    // are blank.
    if (grids.isEmpty()) {
        status("Aucune grille exploitable. Encodez au moins les numéros principaux.")
        return
    }

    status("Comparaison avec le tirage complet…")
    // Counts grids whose view model call returned without throwing; one failing grid does not stop
    // the others.
    var successfulGrids = 0

    grids.forEach { ticketGrid ->
        try {
            // Grids are checked one after another, each call awaited before the next.
            viewModel.verifyTicketGrid(game, instant, ticketGrid)
            successfulGrids += 1
        } catch (error: Throwable) {
            // Cancellation is rethrown so leaving the screen ends the loop instead of counting as
            // a failed grid.
            if (error is CancellationException) throw error
            CrashReporter.log("scanner_verify_grid_failed")
            CrashReporter.nonFatal(error)
        }
    }

    if (successfulGrids == 0) {
        status("Impossible de vérifier les grilles. Réessayez plus tard.")
        return
    }

    // Shows whatever list the view model holds after the loop, rather than collecting results in
    // this function.
    onVerifications(viewModel.verifications.value)
    // With three usable grids of which two succeed, the partial message reads "…pour 2
    // grille(s)…".
    status(
        if (successfulGrids == grids.size) {
            "Vérification terminée."
        } else {
            "Vérification terminée pour $successfulGrids grille(s). Certaines grilles n’ont pas pu être vérifiées."
        }
    )
}

/**
 * Only a path is reserved here, and the camera app writes the file; the authority must match a
 * FileProvider declared for the app, or getUriForFile throws.
 */
private fun createCameraUri(context: Context): Uri {
    val directory = File(context.cacheDir, "ticket_scans").also { it.mkdirs() }
    val file = File(directory, "ticket_${System.currentTimeMillis()}.jpg")
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

private fun decodeBitmap(context: Context, uri: Uri): Bitmap {
    // From API 28, ImageDecoder is used and can downscale while decoding; older devices decode at
    // full size through BitmapFactory.
    val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            val width = info.size.width
            val height = info.size.height
            val maxSize = max(width, height)
            // Keep the longest side at most 2200 px
            if (maxSize > 2200) {
                // A 4000×3000 photo gives scale 0.55 and is decoded at 2200×1650; images whose
                // longest side is 2200 or less keep their size.
                val scale = 2200f / maxSize
                decoder.setTargetSize(
                    (width * scale).toInt(),
                    (height * scale).toInt()
                )
            }
        }
    } else {
        // Yields null when the stream cannot be opened or BitmapFactory cannot decode the data.
        context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream)
        }
    }
    // A null result becomes an exception so processUri reports it as an OCR failure.
    return bitmap ?: throw IllegalStateException("Image illisible.")
}

/**
 * The trimmed text is tried first as dd/MM/yyyy, then as ISO yyyy-MM-dd; if both fail, null is
 * returned.
 */
private fun parseDate(value: String): Instant? {
    val date = runCatching {
        LocalDate.parse(value.trim(), DateTimeFormatter.ofPattern("dd/MM/yyyy"))
    }.getOrNull() ?: runCatching {
        LocalDate.parse(value.trim())
    }.getOrNull() ?: return null

    // The instant is midnight at the start of that day in Brussels, matching the zone used when
    // the date is displayed.
    return date.atStartOfDay(ZoneId.of("Europe/Brussels")).toInstant()
}

/**
 * One checked grid: its numbers, how many match the official draw and the rank they give.
 */
@Composable
private fun GridResultCard(verification: TicketVerification, game: LotteryGame) {
    NumiCard {
        Text("Résultat ${game.displayName}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // Shows the grid's numbers as stored in the verification, not as typed in the draft.
        NumberSelection(verification.main, verification.secondary)
        Text(verification.matchText)
        // The rank text is highlighted only when a rank exists; a null rank keeps the normal text
        // color.
        Text(
            verification.rankText,
            fontWeight = FontWeight.Bold,
            color = if (verification.rank != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
        )
    }
}
