package com.melmevan.translator

import android.os.Looper
import androidx.datastore.preferences.core.edit
import com.melmevan.translator.core.tier.TierManager
import com.melmevan.translator.core.tier.dataStore
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/** What every test starts from: the stand-in servers up and an empty settings store. */
fun freshApp() {
    StubServer.start()
    System.clearProperty("stub.google.account")
    System.clearProperty("stub.promoEndsAt")
    System.clearProperty("stub.cachePage")
    System.clearProperty("stub.screen")
    runBlocking { RuntimeEnvironment.getApplication().dataStore.edit { it.clear() } }
}

/** A session that the backend issued for [email], stored as sign-in stores it. */
fun session(email: String, pro: Boolean = false) = runBlocking {
    val enc = Base64.getUrlEncoder().withoutPadding()
    val jwt = "${enc.encodeToString("{}".toByteArray())}.${enc.encodeToString(JSONObject().put("email", email).toString().toByteArray())}."
    val body = JSONObject().put("id_token", jwt).toString().toRequestBody("application/json".toMediaType())
    val req = Request.Builder().url("https://api.server.example:3001/auth/google").post(body).build()
    val j = JSONObject(OkHttpClient().newCall(req).execute().use { it.body!!.string() })
    TierManager(RuntimeEnvironment.getApplication()).saveSession(j.getString("access_token"), j.getString("refresh_token"), email, pro)
}

/**
 * Lets settings writes that wait for the main thread finish before the test ends: DataStore runs
 * an edit's transform in its caller's context, and Robolectric drops the main queue between tests.
 */
fun settleApp() {
    onMainLoop { RuntimeEnvironment.getApplication().dataStore.edit { } }
}

/** Runs suspend code off the main thread while the main looper keeps turning (Task callbacks). */
@OptIn(DelicateCoroutinesApi::class)
fun <T> onMainLoop(timeoutMs: Long = 60_000, block: suspend () -> T): T {
    val job = GlobalScope.async(Dispatchers.IO) { block() }
    val end = System.currentTimeMillis() + timeoutMs
    while (!job.isCompleted) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return runBlocking { job.await() }
}

/** Turns the main looper until [done], for work that other threads post back to it. */
fun pumpUntil(timeoutMs: Long = 60_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/** A screen for the capture stand-in: dark lines of text on white, each at its top-left point. */
fun screenWith(vararg lines: Pair<String, java.awt.Point>): File {
    val img = BufferedImage(320, 470, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply {
        setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        color = Color.WHITE
        fillRect(0, 0, img.width, img.height)
        color = Color.BLACK
        font = Font("DejaVu Sans", Font.PLAIN, 22)
        lines.forEach { (text, at) -> drawString(text, at.x, at.y + fontMetrics.ascent) }
        dispose()
    }
    val file = File.createTempFile("screen", ".png").apply { deleteOnExit() }
    ImageIO.write(img, "png", file)
    System.setProperty("stub.screen", file.path)
    return file
}
