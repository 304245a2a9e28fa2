/*
 * Checks the app's HTTP clients against StubServer. Each signed-in test first calls session(),
 * which posts a made-up ID token to /auth/google and stores the tokens that come back. It then
 * builds BillingClient, StyleCache or EngineLadder over a new TierManager. StubServer's sets and
 * the stub system properties decide what the server answers. Calls that wait for main-looper
 * callbacks go through onMainLoop.
 */
package com.melmevan.translator.core

import com.melmevan.translator.core.billing.BillingClient
import com.melmevan.translator.core.tier.TierManager
import com.melmevan.translator.core.translate.EngineLadder
import com.melmevan.translator.core.translate.Style
import com.melmevan.translator.core.translate.StyleCache
import com.melmevan.translator.freshApp
import com.melmevan.translator.onMainLoop
import com.melmevan.translator.session
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StubServer

/** The app's clients against the stand-in servers: tokens, the shared cache, billing, the ladder. */
@RunWith(RobolectricTestRunner::class)
class ServerClientsTest {
    /**
     * A new TierManager on each use, reading and writing the same settings store.
     */
    private val tiers get() = TierManager(RuntimeEnvironment.getApplication())

    @Before fun setUp() = freshApp()

    @Test
    fun anExpiredTokenIsRefreshedOnceAndTheCallRetried() = runBlocking {
        session("a@example.com")
        // The token from before expiry is kept, to show that a different one was stored.
        val before = tiers.accessToken.first()
        StubServer.entitled.add("a@example.com")
        // The server now refuses this access token, so the entitlement call must refresh it, store
        // the new token and retry.
        StubServer.expireAccess("a@example.com")
        assertTrue(BillingClient(tiers).entitlement())
        assertNotEquals(before, tiers.accessToken.first())
    }

    @Test
    fun aRefreshThatFailsLeavesTheCallRefused() = runBlocking {
        session("b@example.com")
        // An unknown refresh token makes the refresh fail. The call then gives null, and the
        // stored refresh token is not replaced.
        tiers.updateTokens("expired", "unknown-refresh")
        val billing = BillingClient(tiers)
        assertNull(billing.omisePublicKey())
        assertEquals("unknown-refresh", tiers.refreshToken.first())
    }

    @Test
    fun theSharedStyleCacheFindsWhatWasContributedAndMissesTheRest() = runBlocking {
        session("c@example.com")
        val cache = StyleCache(tiers)
        assertNull(cache.lookup(Style.WUXIA, "th", "Hello there", "en"))
        cache.store(Style.WUXIA, "th", "Hello there", "สวัสดีท่าน", "en")
        assertEquals("สวัสดีท่าน", cache.lookup(Style.WUXIA, "th", "Hello there", "en"))
        // The lookup key includes the style, so the same text under another style is a miss.
        assertNull(cache.lookup(Style.HISTORICAL, "th", "Hello there", "en"))
    }

    @Test
    fun anUnparsablePromoEndLeavesThePriceWithoutACountdown() = runBlocking {
        // By default the server reports a promo end. An unreadable end keeps the price of 399 but
        // gives no end time.
        assertTrue(BillingClient(tiers).price().promoEndsAtMillis != null)
        System.setProperty("stub.promoEndsAt", "next friday")
        val price = BillingClient(tiers).price()
        assertEquals(399, price.price)
        assertNull(price.promoEndsAtMillis)
    }

    @Test
    fun theLadderFallsFromTheWebToMlKitAndStylesThroughCacheThenCloud() {
        session("d@example.com")
        val ladder = EngineLadder(tiers, context = RuntimeEnvironment.getApplication())
        // "[th] Hello" is how the test server marks a translation into Thai.
        assertEquals("[th] Hello", onMainLoop { ladder.quick("Hello", "th") })
        // The web tier refuses a target that is no language; ML Kit then answers in its fallback, Thai.
        assertEquals("[th] Hello", onMainLoop { ladder.quick("Hello", "xx") })
        assertEquals("[th/wuxia] Hello", onMainLoop { ladder.styled("Hello", Style.WUXIA, "th") })
        // An entry stored with "auto" as its source language is found by styled().
        onMainLoop { StyleCache(tiers).store(Style.WUXIA, "th", "Hi", "cached", "auto") }
        assertEquals("cached", onMainLoop { ladder.styled("Hi", Style.WUXIA, "th") })
        // A cache that answers a page instead of JSON counts as a miss, and the cloud answers.
        System.setProperty("stub.cachePage", "<html>Sign in to the network</html>")
        assertEquals("[th/wuxia] Hi", onMainLoop { ladder.styled("Hi", Style.WUXIA, "th") })
        ladder.close()
    }

    @Test
    fun checkoutGivesAPromptPayQrAndACardOrderNeedsAVaultToken() = runBlocking {
        session("e@example.com")
        val billing = BillingClient(tiers)
        val qr = billing.checkout("promptpay")
        // The QR URI ends with the order id and ".png"; the order is unpaid until test code marks
        // it paid.
        assertTrue(qr.qrUri!!.endsWith("${qr.orderId}.png"))
        assertFalse(billing.isPaid(qr.orderId))
        // The QR image has to be more than 100 bytes.
        assertTrue(billing.qrBytes(qr.orderId)!!.size > 100)
        val key = billing.omisePublicKey()!!
        // The same number with its last digit changed gets no token, so this gives null.
        assertNull(billing.tokenizeCard(key, "A", "4242 4242 4242 4241", 12, 2040, "123"))
        val token = billing.tokenizeCard(key, "A", "4242 4242 4242 4242", 12, 2040, "123")!!
        // A card order made with a vault token comes back with an authorize URI.
        assertTrue(billing.checkout("card", token).authorizeUri != null)
    }
}
