// Stand-in for ML Kit's TranslateLanguage: the language codes the stand-in translator accepts.
package com.google.mlkit.nl.translate

/**
 * Only ENGLISH and THAI are constants here; ML Kit names every supported language.
 */
object TranslateLanguage {
    const val ENGLISH = "en"
    const val THAI = "th"

    private val all = setOf(
        "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et", "fa",
        "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja", "ka", "kn",
        "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru", "sk", "sl", "sq",
        "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh",
    )

    @JvmStatic
    fun fromLanguageTag(tag: String): String? = tag.substringBefore('-').lowercase().takeIf { it in all }
}
