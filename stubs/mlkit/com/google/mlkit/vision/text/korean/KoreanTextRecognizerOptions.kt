// Stand-in for ML Kit's korean recognizer options: read by Debian's tesseract with its kor data.
package com.google.mlkit.vision.text.korean

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class KoreanTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val tesseractLanguage = "kor"

    class Builder {
        fun build() = KoreanTextRecognizerOptions()
    }
}
