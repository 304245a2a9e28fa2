/*
 * Robolectric tests of FloatService, the overlay that translates what is on screen into boxes.
 * controller() builds the service with a capture result and pumps the main looper until the Thai
 * translate button shows up among the window manager's views. Tests then tap views by exact text
 * and pump until the boxes hold what is expected. screenWith writes the screen image that the
 * capture reads, and replacing it changes the screen. setUp sets the target to Thai, which makes
 * the labels Thai, and teardown settles pending settings writes.
 */
package com.melmevan.translator.overlay

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.melmevan.translator.R
import com.melmevan.translator.core.OverlayState
import com.melmevan.translator.core.ocr.OcrEngine
import com.melmevan.translator.core.i18n.Strings
import com.melmevan.translator.core.tier.TierManager
import com.melmevan.translator.freshApp
import com.melmevan.translator.pumpUntil
import com.melmevan.translator.screenWith
import com.melmevan.translator.session
import com.melmevan.translator.core.translate.Style
import com.melmevan.translator.settleApp
import java.awt.Point
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val th = Strings.TH

    @Before fun setUp() {
        freshApp()
        // A Thai target switches the overlay's labels to Strings.TH.
        runBlocking { TierManager(app).setTargetLang("th") }
    }

    @After fun tearDown() = settleApp()

    /**
     * The overlay's views as held by the shadow window manager.
     */
    private fun windows(): List<View> =
        (Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE)) as ShadowWindowManagerImpl).views

    /**
     * Collects the text of every TextView, depth first.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The intent carries RESULT_OK as "code" and an empty Intent as "data", the shape of the
     * extras MainActivity sends after capture consent.
     */
    private fun controller() = Robolectric.buildService(
        FloatService::class.java,
        Intent().putExtra("code", Activity.RESULT_OK).putExtra("data", Intent()),
    ).create().startCommand(0, 1).also {
        // Window views are added through the main looper, so the looper is pumped until the button
        // appears.
        pumpUntil { windows().any { v -> th.fabTranslate in texts(v) } }
    }

    private fun start() = controller().get()

    /**
     * Finds, across all windows, the first TextView whose text equals the label exactly. first
     * throws if there is none.
     */
    private fun tap(label: String) = windows().flatMap { all(it) }.first { it is TextView && it.text == label }.performClick()

    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    /**
     * Gives an empty list while no boxes are shown, and reads each child of the boxes as a
     * TextView.
     */
    private fun boxTexts(service: FloatService) =
        service.boxes?.let { b -> (0 until b.childCount).map { (b.getChildAt(it) as TextView).text.toString() } }.orEmpty()

    @Test
    fun aTapPutsTheTranslatedLinesInBoxesAtTheirPlacesAndAutoHideClearsThem() {
        runBlocking { TierManager(app).setOverlayHideSeconds(3) }
        // Two lines, with their tops at y 40 and y 300.
        screenWith("Hello world" to Point(20, 40), "Good morning friends" to Point(20, 300))
        val service = start()
        assertTrue(OverlayState.running.value)
        // Exactly one notification, whose single action is the stop action.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.overlay_stop), notification.actions.single().title)
        tap(th.fabTranslate)
        pumpUntil { boxTexts(service).size == 2 }
        val tops = (0 until 2).associate { i ->
            val tv = service.boxes!!.getChildAt(i) as TextView
            tv.text.toString() to (tv.layoutParams as FrameLayout.LayoutParams).topMargin
        }
        assertTrue(tops.keys.toString(), tops.keys.containsAll(listOf("[th] Hello world", "[th] Good morning friends")))
        // Each box's top margin falls within a window around the y where its line was drawn.
        assertTrue(tops.getValue("[th] Hello world") in 30..60 && tops.getValue("[th] Good morning friends") in 290..320)
        // With auto-hide set to 3 seconds, the boxes are removed and the shown flag clears on
        // their own.
        pumpUntil(20_000) { service.boxes == null && !service.boxesShown }
    }

    @Test
    fun aStyledChoiceOfAProUserRestylesTheBoxesThroughTheLadder() {
        // A PRO session with WUXIA stored, so the boxes show the ladder's styled result.
        session("pro@example.com", pro = true)
        runBlocking { TierManager(app).setStyle(Style.WUXIA) }
        screenWith("Hello world" to Point(20, 40))
        val service = start()
        tap(th.fabTranslate)
        pumpUntil { boxTexts(service) == listOf("[th/wuxia] Hello world") }
    }

    @Test
    fun stopRemovesTheViewsAndEndsTheServiceAsDoesTheExitControl() {
        screenWith("Hello world" to Point(20, 40))
        // ACTION_STOP sent to a running service removes its windows and clears the running flag.
        controller().withIntent(Intent(FloatService.ACTION_STOP)).startCommand(0, 2)
        pumpUntil { windows().isEmpty() }
        assertFalse(OverlayState.running.value)
        val second = start()
        tap(th.fabExitShort)
        pumpUntil { windows().isEmpty() }
        assertFalse(OverlayState.running.value)
        // The exit control also stops the service, which it does by calling stopSelf.
        assertTrue(shadowOf(second).isStoppedBySelf)
    }

    @Test
    fun continuousModeTranslatesAgainWhenTheScreenChanges() {
        runBlocking { TierManager(app).setContinuousMode(true) }
        screenWith("Hello world" to Point(20, 40))
        val service = start()
        tap(th.fabTranslate)
        pumpUntil { boxTexts(service) == listOf("[th] Hello world") }
        screenWith("Goodbye friends" to Point(20, 200))
        // With continuous mode on, the new screen is translated without another tap. Tapping again
        // then turns the boxes off.
        pumpUntil { boxTexts(service) == listOf("[th] Goodbye friends") }
        tap(th.fabTranslate)
        pumpUntil { service.boxes == null }
    }

    @Test
    fun junkGroupingAndScreenChangeRules() {
        // Built without a start command, so no windows exist; the helper methods are called
        // directly.
        val service = Robolectric.buildService(FloatService::class.java).create().get()
        assertTrue(service.looksJunk("12:30"))
        // A string that is mostly symbols counts as junk, as does a clock time like "12:30".
        assertTrue(service.looksJunk("|| ~~ a"))
        assertFalse(service.looksJunk("Hello"))
        // Close lines beside each other join; a line far below starts its own region.
        val blocks = listOf(
            OcrEngine.Block("far", Rect(10, 300, 200, 320)),
            OcrEngine.Block("two", Rect(12, 34, 180, 54)),
            OcrEngine.Block("one", Rect(10, 10, 200, 30)),
        )
        // "one" ends at y 30 and "two" starts at y 34, so they join into Rect(10, 10, 200, 54).
        // "far" starts at y 300 and stays alone. Regions come out top-down, whatever the input
        // order.
        assertEquals(listOf(Rect(10, 10, 200, 54), Rect(10, 300, 200, 320)), service.groupRegions(blocks))
        // A line of text on white, on the host's screen and on a phone-size frame where the line changes in place.
        fun sig(width: Int, height: Int, size: Float, text: String, y: Float) = runBlocking {
            val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            Canvas(frame).drawText(text, 10f, y, Paint().apply { textSize = size; isAntiAlias = true })
            service.signature(frame)!!
        }
        // A blank white frame with nothing drawn on it.
        val a = sig(320, 470, 22f, "", 0f)
        // Two identical blank frames do not count as a change.
        assertFalse(service.changed(a, sig(320, 470, 22f, "", 0f)))
        assertTrue(service.changed(a, sig(320, 470, 22f, "Night market opens", 350f)))
        // On a phone-size frame, replacing one line of text with another in the same place counts
        // as a change.
        assertTrue(service.changed(sig(1080, 2400, 40f, "Welcome home", 1530f), sig(1080, 2400, 40f, "Night market opens", 1530f)))
    }
}
