// Stand-in for ML Kit's chinese recognizer options: read by Debian's tesseract with its chi_sim data.
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class ChineseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val tesseractLanguage = "chi_sim"

    class Builder {
        fun build() = ChineseTextRecognizerOptions()
    }
}
