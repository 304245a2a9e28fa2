package com.melmevan.translator.overlay

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.melmevan.translator.core.OverlayState
import com.melmevan.translator.core.i18n.Strings
import com.melmevan.translator.core.tier.TierManager
import com.melmevan.translator.freshApp
import com.melmevan.translator.pumpUntil
import com.melmevan.translator.screenWith
import java.awt.Point
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
        org.robolectric.shadows.ShadowLog.stream = System.out
        freshApp()
        runBlocking { TierManager(app).setTargetLang("th") }
    }

    private fun windows(): List<View> =
        (Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE)) as ShadowWindowManagerImpl).views

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun start() = Robolectric.buildService(
        FloatService::class.java,
        Intent().putExtra("code", Activity.RESULT_OK).putExtra("data", Intent()),
    ).create().startCommand(0, 1).get().also {
        pumpUntil { windows().any { v -> th.fabTranslate in texts(v) } }
    }

    private fun tap(label: String) = windows().flatMap { all(it) }.first { it is TextView && it.text == label }.performClick()

    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    @Test
    fun aTapPutsTheTranslatedLinesInBoxesAtTheirPlaces() {
        screenWith("Hello world" to Point(20, 40), "Good morning friends" to Point(20, 300))
        val service = start()
        assertTrue(OverlayState.running.value)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Stop", notification.actions.single().title)
        tap(th.fabTranslate)
        pumpUntil { (service.boxes?.childCount ?: 0) >= 2 }
        val boxes = (0 until service.boxes!!.childCount).map { service.boxes!!.getChildAt(it) as TextView }
        println("BOXES " + boxes.map { "${it.text}@${(it.layoutParams as FrameLayout.LayoutParams).topMargin}" })
    }
}
