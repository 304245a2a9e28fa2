/*
 * Robolectric tests that drive MainActivity through its Compose UI: the splash and sign-in gate,
 * the block screen, home settings, styles, language packs, both payment paths, starting and
 * stopping the overlay, and ads. Every test starts from freshApp (StubServer up, settings store
 * empty), prepares the device or the stored session it needs, launches the activity, then taps and
 * waits by visible text from Strings.EN. Results are checked in the UI or read back from the
 * settings store through a new TierManager. Teardown settles pending writes before closing the
 * scenario, then clears the overlay flag and the downloaded Gemma model so no state leaks into the
 * next test.
 */
package com.melmevan.translator

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.google.android.gms.ads.AdView
import com.melmevan.translator.core.OverlayState
import com.melmevan.translator.core.i18n.Strings
import com.melmevan.translator.core.tier.Tier
import com.melmevan.translator.core.tier.TierManager
import com.melmevan.translator.core.translate.GemmaModel
import com.melmevan.translator.core.translate.LanguagePacks
import com.melmevan.translator.core.translate.Style
import com.melmevan.translator.overlay.FloatService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowStatFs
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule: each test launches the activity itself through ActivityScenario, and the rule
     * is used only to find nodes, wait on them and move the clock.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val s = Strings.EN
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The getter builds a new TierManager on every use. The tests rely on it reading the same
     * stored settings that the running activity writes.
     */
    private val tiers get() = TierManager(app)
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() = freshApp()

    @After fun tearDown() {
        // Settling comes before the scenario closes, so writes that still wait on the main thread
        // finish while it exists.
        settleApp()
        scenario?.close()
        OverlayState.running.value = false
        GemmaModel.delete(app)
    }

    /**
     * The scenario is kept so activity() and tearDown can reach it.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    private fun activity(): MainActivity {
        var a: MainActivity? = null
        // onActivity runs the block on the main thread before it returns, so a is set by the next
        // line.
        scenario!!.onActivity { a = it }
        return a!!
    }

    /**
     * Matches substrings, so a label that also carries a price or a prefix still counts. Fetching
     * the nodes asserts nothing, so this returns false instead of failing when the text is absent.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil throws if the text has not appeared within 30 seconds.
     */
    private fun waitFor(text: String) = rule.waitUntil(30_000) { shows(text) }

    /** Waits for a stored setting; the clock moves so the main thread can finish the write. */
    private fun waitStored(done: suspend TierManager.() -> Boolean) = rule.waitUntil(10_000) {
        rule.mainClock.advanceTimeBy(100)
        // The suspend read goes through onMainLoop, so it runs on the IO dispatcher while the main
        // looper keeps turning.
        onMainLoop { tiers.done() }
    }

    private fun tap(text: String) {
        // onFirst handles text that appears on more than one node.
        val node = rule.onAllNodes(hasText(text, substring = true)).onFirst()
        // Below the fold of a scrolling column, a node has to be scrolled into view first.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Signs in through the gate, as a person would. */
    private fun signedInHome(email: String = "user@example.com") {
        // Sets the account that the Google sign-in under test returns. Another test sets "none" to
        // make sign-in fail.
        System.setProperty("stub.google.account", email)
        launch()
        // This wait covers the splash, which lasts 1.2 s before the gate is shown.
        waitFor(s.signInGoogle)
        tap(s.signInGoogle)
        waitFor(s.signedInAs)
    }

    /** A stored session without the gate, for what needs no backend account. */
    private fun storedSession(pro: Boolean = false, target: String = "en") = runBlocking {
        tiers.saveSession("at", "rt", "stored@example.com", pro)
        // A target of "th" also switches the UI strings to Thai, as theUiFollowsATargetOfThai
        // shows.
        tiers.setTargetLang(target)
    }

    /** A device that can run Gemma: arm64, 8 GB, 8 cores (the JVM's setting), Vulkan, free storage. */
    private fun gemmaCapableDevice() {
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        // 8 GB total memory, 6 GB of it available.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = 8_000_000_000; availMem = 6_000_000_000 },
        )
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, true)
        // Reports every block of the files directory as free and available, so the storage check
        // passes.
        ShadowStatFs.registerStats(app.filesDir, 2_000_000, 2_000_000, 2_000_000)
    }

    @Test
    fun startsWithTheSplashThenTheLoginGateWhenSignedOut() {
        launch()
        // Checked before any waiting, while the splash is still on screen.
        rule.onNodeWithText("MelmeVan").assertExists()
        waitFor(s.gateTitle)
        // The button must be enabled, not left in a busy state.
        rule.onNodeWithText(s.signInGoogle).assertIsEnabled()
    }

    @Test
    fun aStoredSessionStartsAtHome() {
        storedSession()
        launch()
        waitFor("stored@example.com")
        assertFalse(shows(s.gateTitle))
    }

    @Test
    fun aTamperedDeviceSeesOnlyTheBlockScreenWhoseButtonLeaves() {
        // The test-keys build tag alone makes SecurityGate report a compromised device, as
        // CoreRulesTest shows.
        ShadowBuild.setTags("test-keys")
        launch()
        waitFor(s.securityBlockedTitle)
        // Moves the clock well past the splash delay, to prove the gate never replaces the block
        // screen.
        rule.mainClock.advanceTimeBy(3_000)
        assertFalse(shows(s.gateTitle))
        tap(s.fabExitShort)
        assertTrue(activity().isFinishing)
    }

    @Test
    fun signsInWithGoogleAndSavesTheSession() {
        signedInHome("reader@example.com")
        runBlocking {
            assertEquals("reader@example.com", tiers.email.first())
            // Tokens issued through sign-in begin with "at_", unlike the "at" placeholder written
            // by storedSession.
            assertTrue(tiers.accessToken.first()!!.startsWith("at_"))
        }
    }

    @Test
    fun aFailedSignInToastsItsReasonAndFreesTheButton() {
        // With the account set to "none", sign-in gets no account and the screen shows
        // authNoAccount.
        System.setProperty("stub.google.account", "none")
        launch()
        waitFor(s.signInGoogle)
        tap(s.signInGoogle)
        waitFor(s.authNoAccount)
        assertTrue(shows(s.loginFailed))
        rule.onNodeWithText(s.signInGoogle).assertIsEnabled()
    }

    @Test
    fun logOutReturnsToTheGate() {
        storedSession()
        launch()
        waitFor(s.logout)
        tap(s.logout)
        waitFor(s.gateTitle)
        // Logging out removes the stored access token.
        assertNull(runBlocking { tiers.accessToken.first() })
    }

    @Test
    fun homeShowsTheLifetimePriceOnceSignedIn() {
        storedSession()
        launch()
        // The home label joins the unlock text to the price that StubServer reports.
        waitFor("${s.unlockLifetime} ฿399")
    }

    @Test
    fun aLockedStyleOpensThePurchaseForFreeAndIsSavedForPro() {
        storedSession(pro = false)
        launch()
        waitFor(Style.WUXIA.label)
        tap(Style.WUXIA.label)
        waitFor(s.purchaseTitle)
        // The free tier's tap opens the purchase sheet but does not store the style, which stays
        // GENERAL.
        assertEquals(Style.GENERAL, runBlocking { tiers.style.first() })
    }

    @Test
    fun choosingAnAiStyleWithoutTheModelWarnsAndStillSaves() {
        gemmaCapableDevice()
        storedSession(pro = true)
        launch()
        waitFor(Style.WUXIA.label)
        tap(Style.WUXIA.label)
        // The warning shows because the Gemma model is absent. The style is still stored, and
        // waitStored polls until the write lands.
        waitFor(s.styleNeedsAI)
        waitStored { style.first() == Style.WUXIA }
    }

    @Test
    fun theLanguageSheetAsksBeforePickingAnAbsentPackThenInstallsIt() {
        storedSession()
        launch()
        waitFor("English")
        tap("English")
        waitFor(s.langTitle)
        // The list of languages loads asynchronously after the sheet opens.
        waitFor("Tiếng Việt")
        tap("Tiếng Việt")
        waitFor(s.installAskTitle)
        // Before the user confirms, the stored target is still English.
        assertEquals("en", runBlocking { tiers.targetLang.first() })
        tap(s.confirm)
        waitStored { targetLang.first() == "vi" }
        // Read through onMainLoop, like the other suspend checks.
        assertTrue(onMainLoop { LanguagePacks.isInstalled("vi") })
    }

    @Test
    fun theUiFollowsATargetOfThai() {
        storedSession(target = "th")
        // The running flag makes home show the stop button in place of the start button.
        OverlayState.running.value = true
        launch()
        val th = Strings.TH
        waitFor(th.logout)
        tap(th.stopOverlay)
        waitFor(th.toastStopped)
        // Both the labels and the activity's uiStrings follow the Thai target.
        assertEquals(th, activity().uiStrings)
    }

    @Test
    fun promptPayShowsTheQrSavesItAndUnlocksProOncePaid() {
        signedInHome("buyer@example.com")
        waitFor(s.unlockLifetime)
        tap(s.unlockLifetime)
        waitFor("฿699")
        // The purchase sheet shows the promo price together with a countdown to the promo's end.
        assertTrue(shows(s.promoEndsIn))
        tap(s.payPromptPay)
        waitFor(s.scanQr)
        tap(s.saveQr)
        waitFor(s.qrSaved)
        rule.mainClock.advanceTimeBy(10_000)
        // Ten seconds of test clock with the order still unpaid must not show the thanks message.
        assertFalse(shows(s.paidThanks))
        // Only test code pays: the billing stand-in answers unpaid.
        StubServer.paidOrders.addAll(StubServer.orders.keys)
        // Marks the account as entitled, so the entitlement check that follows payment reports
        // PRO.
        StubServer.entitled.add("buyer@example.com")
        waitFor(s.paidThanks)
        // The PRO tier must also reach the settings store.
        waitStored { tier.first() == Tier.PRO }
    }

    @Test
    fun theCardFormRefusesABadExpiryThenPaysAndOpensTheAuthorizePage() {
        signedInHome()
        waitFor(s.unlockLifetime)
        tap(s.unlockLifetime)
        waitFor(s.payCard)
        tap(s.payCard)
        waitFor(s.cardNumber)
        rule.onNodeWithText(s.cardNumber).performTextInput("4242424242424242")
        // "1399" is month 13, which is refused: two seconds later no waiting state has appeared.
        rule.onNodeWithText("MM/YY").performTextInput("1399")
        rule.onNodeWithText("CVC").performTextInput("123")
        tap(s.payNow)
        rule.mainClock.advanceTimeBy(2_000)
        assertFalse(shows(s.waitingPay))
        rule.onNodeWithText("MM/YY").performTextClearance()
        // "1240" is December 2040, a valid expiry.
        rule.onNodeWithText("MM/YY").performTextInput("1240")
        tap(s.payNow)
        waitFor(s.waitingPay)
        // The authorize page opens as an activity started from the app, which can take a moment
        // after the order is created.
        rule.waitUntil(10_000) { shadowOf(activity()).peekNextStartedActivity() != null }
        val authorize = shadowOf(activity()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, authorize.action)
        // The authorize URL names the order, whose id begins with "ord_".
        assertTrue(authorize.dataString!!.contains("/billing/authorize/ord_"))
    }

    @Test
    fun startingTheOverlayAsksForTheOverlayPermissionThenCaptureAndStartsTheService() {
        storedSession()
        // Notification permission is granted up front, so the only permissions asked for are the
        // overlay and the screen capture.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val settings = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, android.net.Uri.parse("package:${app.packageName}"))
        // Registers a settings activity for the overlay-permission intent, so the app can resolve
        // and start it.
        shadowOf(app.packageManager).addResolveInfoForIntent(settings, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.android.settings"; name = "Overlay" }
        })
        launch()
        waitFor(s.startOverlay)
        tap(s.startOverlay)
        waitFor(s.overlayHelpTitle)
        assertTrue(shows("MelmeVan"))
        tap(s.openSettings)
        val shadow = shadowOf(activity())
        val toSettings = shadow.nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, toSettings.intent.action)
        // Permission is granted before the result returns. The app goes on even though the result
        // code is CANCELED, because drawing over other apps is now allowed.
        ShadowSettings.setCanDrawOverlays(true)
        shadow.receiveResult(toSettings.intent, Activity.RESULT_CANCELED, null)
        // The next request the app makes is the screen-capture consent, which is answered OK.
        val consent = shadow.nextStartedActivityForResult
        shadow.receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        val service = shadowOf(app).nextStartedService
        assertEquals(FloatService::class.java.name, service.component!!.className)
        // The capture result code reaches the service as the "code" extra.
        assertEquals(Activity.RESULT_OK, service.getIntExtra("code", 0))
        waitFor(s.toastTapFloating)
    }

    @Test
    fun theHomeButtonStopsARunningOverlay() {
        storedSession()
        OverlayState.running.value = true
        launch()
        waitFor(s.stopOverlay)
        tap(s.stopOverlay)
        // Stopping sends ACTION_STOP to FloatService; it does not stop the service directly.
        assertEquals(FloatService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        waitFor(s.toastStopped)
    }

    @Test
    fun theSettingsOnHomeAreSaved() {
        storedSession()
        launch()
        waitFor(s.continuousMode)
        // Toggle 0 is continuous mode and toggle 1 is Gemma, matching the values checked in
        // waitStored below.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        tap("5${s.seconds}")
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        // All three settings must reach the store.
        waitStored { continuousMode.first() && overlayHideSeconds.first() == 5 && gemmaEnabled.first() }
        // This device can't run Gemma, so nothing downloads.
        assertFalse(shows(s.gemmaDownloading))
    }

    @Test
    fun turningGemmaOnDownloadsTheModelWhenTheDeviceCanRunIt() {
        gemmaCapableDevice()
        storedSession()
        launch()
        waitFor(s.gemmaOnDevice)
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        waitFor(s.gemmaDownloading)
        // The model download may take up to five minutes.
        rule.waitUntil(300_000) { shows(s.gemmaReady) }
        assertTrue(GemmaModel.isPresent(app))
    }

    @Test
    fun theFreeTierSeesTheBannerAndOneAppOpenAdAfterTheSplash() {
        storedSession(pro = false)
        launch()
        waitFor(s.adLabel)
        assertNotNull(findAdView())
        // The app-open ad is shown as a dialog some time after the splash.
        rule.waitUntil(10_000) { ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    @Test
    fun proSeesNoAds() {
        storedSession(pro = true)
        launch()
        waitFor(s.tierPro)
        // Two seconds of test clock give any ad time to appear before the checks.
        rule.mainClock.advanceTimeBy(2_000)
        assertNull(findAdView())
        assertNull(ShadowDialog.getLatestDialog())
    }

    private fun findAdView(): AdView? {
        // A depth-first search of the view tree that returns the first AdView found, or null.
        fun find(v: android.view.View): AdView? = v as? AdView
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity().window.decorView)
    }
}
