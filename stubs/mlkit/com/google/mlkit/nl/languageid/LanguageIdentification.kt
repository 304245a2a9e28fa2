// Stand-in for ML Kit's language identification (not served): tells the language from the
// script that most of the text's letters are written in, "und" when there are none.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LanguageIdentification {
    @JvmStatic
    fun getClient() = LanguageIdentifier()
}

class LanguageIdentifier internal constructor() {
    fun identifyLanguage(text: String): Task<String> = Tasks.forResult(identify(text))

    private fun identify(text: String): String {
        val counts = text.filter(Char::isLetter).groupingBy(::script).eachCount()
        // Kana marks Japanese even when most of its letters are Han.
        if ((counts["ja"] ?: 0) > 0) return "ja"
        return counts.maxByOrNull { it.value }?.key ?: "und"
    }

    private fun script(c: Char): String = when (Character.UnicodeScript.of(c.code)) {
        Character.UnicodeScript.THAI -> "th"
        Character.UnicodeScript.HANGUL -> "ko"
        Character.UnicodeScript.HIRAGANA, Character.UnicodeScript.KATAKANA -> "ja"
        Character.UnicodeScript.HAN -> "zh"
        Character.UnicodeScript.CYRILLIC -> "ru"
        Character.UnicodeScript.ARABIC -> "ar"
        Character.UnicodeScript.GREEK -> "el"
        Character.UnicodeScript.HEBREW -> "he"
        Character.UnicodeScript.DEVANAGARI -> "hi"
        Character.UnicodeScript.LATIN -> "en"
        else -> "und"
    }
}
