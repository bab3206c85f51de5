// Stand-in for ML Kit's InputImage (ML Kit runs only on Android devices): holds the bitmap that the
// text recognizer stand-in hands to Debian's tesseract command.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
