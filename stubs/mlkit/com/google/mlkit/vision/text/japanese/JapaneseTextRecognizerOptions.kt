// Stand-in for ML Kit's japanese recognizer options: read by Debian's tesseract with its jpn data.
package com.google.mlkit.vision.text.japanese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class JapaneseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val tesseractLanguage = "jpn"

    class Builder {
        fun build() = JapaneseTextRecognizerOptions()
    }
}
