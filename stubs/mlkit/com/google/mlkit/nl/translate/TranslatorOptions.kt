// Stand-in for ML Kit's TranslatorOptions: the language pair.
package com.google.mlkit.nl.translate

class TranslatorOptions private constructor(val source: String, val target: String) {
    class Builder {
        private var source = TranslateLanguage.ENGLISH
        private var target = TranslateLanguage.ENGLISH
        fun setSourceLanguage(language: String) = apply { source = language }
        fun setTargetLanguage(language: String) = apply { target = language }
        fun build() = TranslatorOptions(source, target)
    }
}
