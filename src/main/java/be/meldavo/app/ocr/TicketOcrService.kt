/*
 * Runs on-device text recognition on a ticket bitmap and passes the recognized text to
 * TicketOCRParser. Progress, timing and result details are logged to CrashReporter along the way.
 * process suspends while recognize waits for the recognizer's callbacks, then parses the text and
 * classifies the outcome. A missing game or an empty grid list is reported as non-fatal, but the
 * parsed ticket is still returned.
 */
package be.meldavo.app.ocr

import android.graphics.Bitmap
import be.meldavo.app.crash.CrashReporter
import be.meldavo.app.model.ParsedTicket
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class TicketOcrService {
    /**
     * One recognizer client is created per service instance and reused by every call to process.
     */
    private val recognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    suspend fun process(bitmap: Bitmap): ParsedTicket {
        val startedAt = System.currentTimeMillis()
        CrashReporter.log("ocr_started")
        CrashReporter.key("ocr_width", bitmap.width)
        CrashReporter.key("ocr_height", bitmap.height)
        // Any failure but a cancellation is reported, then rethrown so the caller still sees it.
        return try {
            val text = recognize(bitmap)
            val durationMs = System.currentTimeMillis() - startedAt
            CrashReporter.log("ocr_completed")
            CrashReporter.key("ocr_duration_ms", durationMs)
            CrashReporter.key("ocr_character_count", text.length)

            CrashReporter.log("parsing_started")
            // A new parser is built for each call; it has no fields, so nothing carries over
            // between calls.
            val parsed = TicketOCRParser().parse(text)
            CrashReporter.key("ocr_game", parsed.game?.displayName ?: "unknown")
            CrashReporter.key("ocr_grid_count", parsed.grids.size)
            // The missing-game case is checked first. The parser returns no grids when no game is
            // found, so such a ticket is reported once, as game_not_detected.
            if (parsed.game == null) {
                CrashReporter.nonFatal(IllegalArgumentException("Ticket OCR: game_not_detected"))
            } else if (parsed.grids.isEmpty()) {
                CrashReporter.nonFatal(IllegalArgumentException("Ticket OCR: no_complete_grid_detected"))
            } else {
                CrashReporter.log("parsing_completed")
            }
            parsed
        } catch (error: Throwable) {
            if (error !is CancellationException) CrashReporter.nonFatal(error)
            throw error
        }
    }

    /**
     * Wraps the callback-based task in a suspending call. The isActive checks skip resuming a
     * continuation that was already cancelled. Rotation 0 reads the bitmap as already upright.
     */
    private suspend fun recognize(bitmap: Bitmap): String = suspendCancellableCoroutine { continuation ->
        recognizer.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { result ->
                if (continuation.isActive) continuation.resume(result.text)
            }
            .addOnFailureListener { error ->
                if (continuation.isActive) continuation.resumeWithException(error)
            }
    }
}
