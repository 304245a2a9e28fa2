package com.melmevan.translator.core.translate

import com.google.mlkit.nl.languageid.LanguageIdentification

/**
 * Identifies the language of a string, backed by ML Kit's language identification.
 */
object LangId {
    /**
     * Failures and ML Kit's "und" (undetermined) result both come back from detect as null.
     */
    private val client = LanguageIdentification.getClient()

    /** Returns the detected language code, or null if it could not be determined. */
    suspend fun detect(text: String): String? =
        runCatching { client.identifyLanguage(text).await() }
            .getOrNull()
            ?.takeIf { it.isNotBlank() && it != "und" }
}
