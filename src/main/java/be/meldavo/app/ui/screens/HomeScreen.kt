/*
 * Builds the scrolling home screen for whichever lottery game the view model has selected. It
 * collects five view-model state flows, then derives two values from them: the most recent valid
 * draw and the next open draw for that game. These feed a summary card. Taps either go back to the
 * view model (sync, game selection, starting an analysis) or to the navigation callbacks the
 * caller supplies. Every recomposition re-reads the current game, so switching a segment refreshes
 * the card and the game passed to the analysis and history actions.
 */
package be.meldavo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import be.meldavo.app.MainViewModel
import be.meldavo.app.model.LotteryGame
import be.meldavo.app.ui.NUMiLogo
import be.meldavo.app.ui.NumiAccentLine
import be.meldavo.app.ui.NumiActionTile
import be.meldavo.app.ui.NumiCard
import be.meldavo.app.ui.NumiGlassIconButton
import be.meldavo.app.ui.NumiPrimaryAction
import be.meldavo.app.ui.DrawNumbers
import be.meldavo.app.ui.theme.numiCyan
import be.meldavo.app.ui.theme.numiViolet
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun HomeScreen(
    viewModel: MainViewModel,
    onOpenAnalysis: (LotteryGame) -> Unit,
    onOpenScanner: () -> Unit,
    onOpenHistory: (LotteryGame) -> Unit,
    onOpenGuide: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsState turns each flow into Compose state, so any new emission recomposes the whole
    // screen and the filters below run again.
    val game by viewModel.game.collectAsState()
    val draws by viewModel.draws.collectAsState()
    val openDraws by viewModel.openDraws.collectAsState()
    val syncStatus by viewModel.syncStatus.collectAsState()
    val syncError by viewModel.syncError.collectAsState()
    // Most recent valid draw and soonest upcoming draw for the selected game
    val latest = draws.filter { it.game == game && it.isValid }.maxByOrNull { it.date }
    // Picks the earliest open draw for the game; when there is none it stays null and the "next
    // draw" row is left out of the card.
    val next = openDraws.filter { it.game == game }.minByOrNull { it.drawDate }
    // withZone pins output to the Brussels zone whatever the device zone is, so an instant prints
    // as Brussels local time; the month abbreviation still follows the default locale.
    val format = DateTimeFormatter.ofPattern("dd MMM yyyy").withZone(ZoneId.of("Europe/Brussels"))
    val nextFormat = DateTimeFormatter.ofPattern("dd MMM · HH:mm").withZone(ZoneId.of("Europe/Brussels"))
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 12.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                NUMiLogo(modifier = Modifier.align(Alignment.Center).padding(horizontal = 54.dp))
                // The status is compared with the exact literal, including the single ellipsis
                // character; any other value shows the refresh button. While it matches, the
                // spinner takes the button's place, so no second sync can be started from here.
                if (syncStatus == "Synchronisation…") {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.CenterEnd).height(20.dp),
                        color = numiCyan,
                        strokeWidth = 2.dp,
                    )
                } else {
                    NumiGlassIconButton(Icons.Default.Refresh, "Synchroniser", onClick = { viewModel.sync() }, modifier = Modifier.align(Alignment.CenterEnd))
                }
            }
        }
        item {
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                // One segment per enum entry in declaration order; itemShape(index, size) gives
                // the first and last segments their rounded outer ends, so with three games index
                // 0 and 2 are rounded and 1 is square.
                LotteryGame.entries.forEachIndexed { index, option ->
                    SegmentedButton(
                        selected = game == option,
                        onClick = { viewModel.setGame(option) },
                        shape = SegmentedButtonDefaults.itemShape(index, LotteryGame.entries.size),
                    ) { Text(option.displayName) }
                }
            }
        }
        item {
            NumiCard {
                NumiAccentLine()
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(game.displayName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    // Shows the odds as a ratio, for example a jackpotOdds of 1000 renders "1 /
                    // 1000".
                    Text("1 / ${game.jackpotOdds}", color = MaterialTheme.colorScheme.onSurface.copy(alpha = .48f), style = MaterialTheme.typography.labelSmall)
                }
                // Null when the history is empty or none of the draws for this game is valid, so
                // the placeholder text covers both cases.
                if (latest == null) {
                    Text("Aucun historique disponible.")
                } else {
                    Text("Dernier tirage · ${format.format(latest.date)}", color = MaterialTheme.colorScheme.onSurface.copy(alpha = .58f))
                    DrawNumbers(latest, true)
                }
                if (next != null) {
                    Spacer(Modifier.height(2.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text("Prochain tirage")
                        Text(nextFormat.format(next.drawDate), color = numiCyan, fontWeight = FontWeight.Bold)
                    }
                }
                // The status line is shown in every state; the error line below appears only while
                // syncError is non-null.
                Text("Données : $syncStatus", color = MaterialTheme.colorScheme.onSurface.copy(alpha = .52f), style = MaterialTheme.typography.labelSmall)
                syncError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall) }
            }
        }
        item {
            // The analysis is requested for the game selected at this recomposition before
            // navigating, so the analysis screen opens for the same game that was just computed.
            NumiPrimaryAction(
                icon = Icons.Default.AutoAwesome,
                title = "GRILLE NUMi DU PROCHAIN TIRAGE",
                subtitle = "Générer la recommandation",
                onClick = {
                    viewModel.calculateAnalysis(game)
                    onOpenAnalysis(game)
                },
            )
        }
        item {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                NumiActionTile(Icons.Default.QrCodeScanner, "Scanner un ticket", numiCyan, onOpenScanner, modifier = Modifier.weight(1f))
                // History receives the selected game through a lambda, while the scanner callback
                // is passed straight through with no game.
                NumiActionTile(Icons.Default.CalendarMonth, "Historique", numiViolet, { onOpenHistory(game) }, modifier = Modifier.weight(1f))
            }
        }
        item {
            NumiCard {
                Text("Comprendre les indicateurs", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text("NUMi affiche χ², z-score, fréquence et écart pour lire l’historique plus clairement. Ces mesures ne promettent pas un gain.", color = MaterialTheme.colorScheme.onSurface.copy(alpha = .62f), style = MaterialTheme.typography.bodySmall)
                OutlinedButton(onClick = onOpenGuide, modifier = Modifier.fillMaxWidth()) { Text("Voir les fiches explicatives") }
            }
        }
        // This disclaimer is the last list item; it is always shown, is centred, and gets extra
        // vertical padding so it sits apart from the cards above it.
        item {
            Text(
                "Service d’aide indépendant ; non opéré par la FDJ et ne garantit aucun gain.",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = .45f),
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            )
        }
    }
}
