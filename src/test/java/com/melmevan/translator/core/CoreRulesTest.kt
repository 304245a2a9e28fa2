/*
 * Robolectric checks of rules that sit below the UI: the UI language picked from the translation
 * target, the tier from the purchase flag and logout, the security gate's signals, language
 * identification, and cursor mapping in the card and expiry masks. Each test starts from freshApp,
 * so the settings store begins empty.
 */
package com.melmevan.translator.core

import android.content.pm.PackageInfo
import com.melmevan.translator.core.i18n.UiLang
import com.melmevan.translator.core.security.SecurityGate
import com.melmevan.translator.core.tier.Tier
import com.melmevan.translator.core.tier.TierManager
import com.melmevan.translator.core.translate.LangId
import com.melmevan.translator.freshApp
import com.melmevan.translator.onMainLoop
import com.melmevan.translator.ui.CardNumberOffsetMapping
import com.melmevan.translator.ui.ExpiryOffsetMapping
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = freshApp()

    @Test
    fun theUiLanguageIsThaiOnlyForAThaiTarget() {
        assertEquals(UiLang.TH, UiLang.fromCode("th"))
        assertEquals(UiLang.EN, UiLang.fromCode("ja"))
        // Only "th" gives Thai; any other code, and null, give English.
        assertEquals(UiLang.EN, UiLang.fromCode(null))
        val tiers = TierManager(app)
        // With the store empty, the UI language is English.
        assertEquals(UiLang.EN, runBlocking { tiers.uiLang.first() })
        runBlocking { tiers.setTargetLang("th") }
        assertEquals(UiLang.TH, runBlocking { tiers.uiLang.first() })
    }

    @Test
    fun theTierFollowsThePurchaseFlagAndLogOutDropsIt() = runBlocking {
        val tiers = TierManager(app)
        // A new session without a purchase is FREE until the purchase flag is set.
        tiers.saveSession("a", "r", "e@x", inappPurchase = false)
        assertEquals(Tier.FREE, tiers.tier.first())
        tiers.setInappPurchase(true)
        assertEquals(Tier.PRO, tiers.tier.first())
        // Clearing the session drops the PRO tier and the logged-in state together.
        tiers.clearSession()
        assertEquals(Tier.FREE, tiers.tier.first())
        assertFalse(tiers.loggedIn.first())
    }

    @Test
    fun theSecurityGateCountsTestKeysAndRootAppsButNotACleanDevice() {
        assertFalse(SecurityGate.isCompromised(app))
        ShadowBuild.setTags("test-keys")
        assertTrue(SecurityGate.isCompromised(app))
        ShadowBuild.setTags("release-keys")
        // The tag is set back to release-keys, so here only the installed package makes the device
        // count as compromised.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.topjohnwu.magisk" })
        assertTrue(SecurityGate.isCompromised(app))
    }

    @Test
    fun languageIdTellsThaiFromEnglishAndNothingFromDigits() {
        // Detection runs through onMainLoop so callbacks posted to the main looper can complete.
        assertEquals("th", onMainLoop { LangId.detect("สวัสดีครับ") })
        assertEquals("en", onMainLoop { LangId.detect("Good morning") })
        // A string of digits and a colon has no language, so detect gives null.
        assertNull(onMainLoop { LangId.detect("12:30") })
    }

    @Test
    fun cardMasksMapTheCursorAroundTheirSeparators() {
        val card = CardNumberOffsetMapping("4242424242424242")
        // 16 digits are shown as four groups with three spaces between them, so the end offset
        // moves from 16 to 19.
        assertEquals(19, card.originalToTransformed(16))
        assertEquals(4, card.originalToTransformed(4))
        // Offset 5 sits just after the first space and maps back to 4 digits.
        assertEquals(4, card.transformedToOriginal(5))
        assertEquals(16, card.transformedToOriginal(19))
        val expiry = ExpiryOffsetMapping("122")
        // "122" is shown as "12/2", so the end offset moves from 3 to 4. Transformed offset 3 sits
        // just after the slash and maps back to 2.
        assertEquals(4, expiry.originalToTransformed(3))
        assertEquals(2, expiry.transformedToOriginal(3))
        // Offset 5 lies past the end of "12/2" and maps to the original length, 3.
        assertEquals(3, ExpiryOffsetMapping("122").transformedToOriginal(5))
    }
}
