package com.melmevan.translator

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.melmevan.translator.core.i18n.Strings
import com.melmevan.translator.core.tier.TierManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val s = Strings.EN
    private val tiers get() = TierManager(RuntimeEnvironment.getApplication())

    @Before fun setUp() = freshApp()

    private fun waitForText(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodesWithTextSafe(text)
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextSafe(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun startsWithTheSplashThenTheLoginGateWhenSignedOut() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("MelmeVan").assertExists()
        waitForText(s.gateTitle)
        rule.onNodeWithText(s.signInGoogle).assertIsEnabled()
    }

    @Test
    fun signsInWithGoogleAndSavesTheSession() {
        System.setProperty("stub.google.account", "reader@example.com")
        ActivityScenario.launch(MainActivity::class.java)
        waitForText(s.signInGoogle)
        rule.onNodeWithText(s.signInGoogle).performClick()
        waitForText("reader@example.com")
        runBlocking {
            assertEquals("reader@example.com", tiers.email.first())
            assertTrue(tiers.accessToken.first()!!.isNotBlank())
        }
    }
}
