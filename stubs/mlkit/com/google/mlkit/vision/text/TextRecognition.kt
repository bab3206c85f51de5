// Stand-in for ML Kit's on-device text recognition, which runs only on Android devices. It hands
// the image to Debian's tesseract command (tesseract-ocr with the fra and eng languages, default
// page mode) and gives back what tesseract read through a real Play services Task.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TesseractTextRecognizer()
}

interface TextRecognizer {
    fun process(image: InputImage): Task<Text>
}

/**
 * Holds only the whole string, unlike ML Kit's Text, which also gives text blocks.
 */
class Text(val text: String)

private class TesseractTextRecognizer : TextRecognizer {
    override fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        Thread {
            try {
                source.setResult(Text(read(image.bitmap)))
            } catch (error: Exception) {
                source.setException(error)
            }
        }.start()
        return source.task
    }

    private fun read(bitmap: Bitmap): String {
        val png = File.createTempFile("numi-ocr", ".png")
        val errors = File.createTempFile("numi-ocr", ".log")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.path, "stdout", "-l", "fra+eng")
                .redirectError(errors)
                .apply { environment()["OMP_THREAD_LIMIT"] = "1" }
                .start()
            val text = process.inputStream.bufferedReader().use { it.readText() }
            val exit = process.waitFor()
            check(exit == 0) { "tesseract exited with $exit: ${errors.readText().trim()}" }
            return text
        } finally {
            png.delete()
            errors.delete()
        }
    }
}
