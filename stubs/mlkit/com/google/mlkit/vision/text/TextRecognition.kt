// Stand-in for ML Kit's TextRecognition entry point (its recognizers throw under Robolectric).
package com.google.mlkit.vision.text

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface) = TextRecognizer(options.tesseractLanguage)
}
