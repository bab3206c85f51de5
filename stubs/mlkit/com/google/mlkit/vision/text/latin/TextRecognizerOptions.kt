// Stand-in for ML Kit's Latin text recognizer options: the tesseract stand-in has a single setting.
package com.google.mlkit.vision.text.latin

/**
 * No Builder, unlike ML Kit.
 */
class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
