/*
 * Persists login session data, the in-app purchase flag and translation settings in a preferences
 * DataStore, and exposes each value as a Flow mapped from the same data stream. Every edit
 * re-emits the whole preferences snapshot, so each Flow recomputes after any write, even to an
 * unrelated key. Suspend setters write one key each, while the session methods write or remove
 * several keys inside a single edit.
 */
package com.melmevan.translator.core.tier

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.melmevan.translator.core.i18n.UiLang
import com.melmevan.translator.core.translate.Style
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Stores the session, the in-app purchase flag and user settings in the
 * preferences DataStore. The tier is derived client-side from the stored
 * in-app purchase flag.
 */
class TierManager(private val context: Context) {

    private val accessKey = stringPreferencesKey("access_token")
    private val refreshKey = stringPreferencesKey("refresh_token")
    private val emailKey = stringPreferencesKey("email")
    private val iapKey = booleanPreferencesKey("inapp_purchase")
    private val styleKey = stringPreferencesKey("style")
    private val targetKey = stringPreferencesKey("target_lang")
    private val continuousKey = booleanPreferencesKey("continuous_mode")
    private val hideSecsKey = intPreferencesKey("overlay_hide_secs")
    private val gemmaKey = booleanPreferencesKey("gemma_enabled")

    /**
     * Counts as logged in only when an access token is stored and is not blank, so an empty string
     * saved through saveSession reads as logged out.
     */
    val loggedIn: Flow<Boolean> = context.dataStore.data.map { !it[accessKey].isNullOrBlank() }
    val email: Flow<String> = context.dataStore.data.map { it[emailKey] ?: "" }
    val accessToken: Flow<String?> = context.dataStore.data.map { it[accessKey] }
    val refreshToken: Flow<String?> = context.dataStore.data.map { it[refreshKey] }
    /**
     * A missing flag counts as false, so an empty store or a cleared session gives FREE.
     */
    val tier: Flow<Tier> = context.dataStore.data.map { prefs ->
        if (prefs[iapKey] == true) Tier.PRO else Tier.FREE
    }
    val style: Flow<Style> = context.dataStore.data.map { Style.fromId(it[styleKey]) }
    /**
     * Falls back to "en" when no target language has been saved.
     */
    val targetLang: Flow<String> = context.dataStore.data.map { it[targetKey] ?: "en" }
    val continuousMode: Flow<Boolean> = context.dataStore.data.map { it[continuousKey] == true }
    val overlayHideSeconds: Flow<Int> = context.dataStore.data.map { it[hideSecsKey] ?: 0 }
    val gemmaEnabled: Flow<Boolean> = context.dataStore.data.map { it[gemmaKey] == true }
    /**
     * Reads the same stored key as targetLang, so setTargetLang also changes the UI language; when
     * nothing is saved, fromCode receives null, not the "en" default.
     */
    val uiLang: Flow<UiLang> = context.dataStore.data.map { UiLang.fromCode(it[targetKey]) }

    /**
     * All four keys are written in one edit, so collectors see either the old session or the
     * complete new one.
     */
    suspend fun saveSession(access: String, refresh: String, email: String, inappPurchase: Boolean) {
        context.dataStore.edit {
            it[accessKey] = access
            it[refreshKey] = refresh
            it[emailKey] = email
            it[iapKey] = inappPurchase
        }
    }

    /**
     * Leaves the email and purchase flag untouched, so refreshing tokens keeps the current tier.
     */
    suspend fun updateTokens(access: String, refresh: String) {
        context.dataStore.edit {
            it[accessKey] = access
            it[refreshKey] = refresh
        }
    }

    suspend fun setInappPurchase(value: Boolean) {
        context.dataStore.edit { it[iapKey] = value }
    }

    /**
     * Removes only the session keys; style, language, mode and overlay settings survive logout.
     */
    suspend fun clearSession() {
        context.dataStore.edit {
            it.remove(accessKey)
            it.remove(refreshKey)
            it.remove(emailKey)
            it.remove(iapKey)
        }
    }

    /**
     * Stores the style's id, which the style Flow turns back into a Style through Style.fromId.
     */
    suspend fun setStyle(style: Style) {
        context.dataStore.edit { it[styleKey] = style.id }
    }

    suspend fun setTargetLang(code: String) {
        context.dataStore.edit { it[targetKey] = code }
    }

    suspend fun setContinuousMode(value: Boolean) {
        context.dataStore.edit { it[continuousKey] = value }
    }

    /**
     * The value is stored as given, with no range check.
     */
    suspend fun setOverlayHideSeconds(secs: Int) {
        context.dataStore.edit { it[hideSecsKey] = secs }
    }

    suspend fun setGemmaEnabled(value: Boolean) {
        context.dataStore.edit { it[gemmaKey] = value }
    }
}
