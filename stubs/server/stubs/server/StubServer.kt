// Stand-in for the outside servers the app talks to, which can't be had here: its backend
// (api.translator.example:3001, api.server.example:3001), Omise's card vault (vault.omise.co),
// Google's web translator (translate.googleapis.com) and the model host (huggingface.co).
// One https server on this machine answers for all of them: at start it makes its certificate
// with keytool and a hosts file; the JVM is pointed at both by -Djdk.net.hosts.file and
// -Djavax.net.ssl.trustStore (pom.xml, stubs/launch). Translations are the text marked with the
// target language; billing answers unpaid (only code among the tests adds to [paidOrders]).
package stubs.server

import com.melmevan.translator.BuildConfig
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    val HOSTS = listOf("api.translator.example", "api.server.example", "vault.omise.co", "translate.googleapis.com", "huggingface.co")
    private const val PASS = "changeit"

    /** Access and refresh tokens to the account's email. */
    private val access = ConcurrentHashMap<String, Pair<String, Long>>()
    private val refresh = ConcurrentHashMap<String, String>()
    /** The shared style cache: style|target|source language|text to its translation. */
    private val styleCache = ConcurrentHashMap<String, String>()
    /** Orders to the account that made them. */
    internal val orders = ConcurrentHashMap<String, String>()
    private val cardTokens = ConcurrentHashMap.newKeySet<String>()
    /** Orders the billing provider has seen paid: none, unless a test adds one. */
    val paidOrders: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Accounts that own the lifetime purchase: none, unless a test adds one. */
    val entitled: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private var started = false

    /** Starts once per JVM; [dir] holds the certificate stores and the hosts file. */
    @Synchronized
    fun start(dir: File = File(System.getProperty("stub.dir", "target/stubs"))) {
        if (started) return
        dir.mkdirs()
        val keys = File(dir, "server.p12")
        if (!keys.exists()) makeCertificate(dir, keys)
        File(dir, "hosts").writeText(HOSTS.joinToString("\n") { "127.0.0.1 $it" } + "\n")
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, PASS.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASS.toCharArray()) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        for (port in listOf(3001, 443)) {
            HttpsServer.create(InetSocketAddress("127.0.0.1", port), 50).apply {
                httpsConfigurator = HttpsConfigurator(ssl)
                executor = pool
                createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
                start()
            }
        }
        started = true
    }

    private fun makeCertificate(dir: File, keys: File) {
        val san = "SAN=" + HOSTS.joinToString(",") { "dns:$it" }
        val cert = File(dir, "server.crt")
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=stub", "-ext", san, "-keystore", keys.path, "-storetype", "PKCS12", "-storepass", PASS)
        keytool("-exportcert", "-alias", "stub", "-keystore", keys.path, "-storepass", PASS, "-rfc", "-file", cert.path)
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.path,
            "-keystore", File(dir, "trust.p12").path, "-storetype", "PKCS12", "-storepass", PASS)
    }

    private fun keytool(vararg args: String) {
        val p = ProcessBuilder(listOf("keytool") + args).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "keytool failed: $out" }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().decodeToString()
        when {
            path == "/translate_a/single" -> googleWeb(ex)
            path == "/tokens" -> vaultToken(ex, body)
            path == "/litert-community/gemma-4-E2B-it-litert-lm/resolve/main/gemma-4-E2B-it.litertlm" -> model(ex)
            path == "/auth/google" -> signIn(ex, JSONObject(body))
            path == "/auth/refresh" -> refreshTokens(ex, JSONObject(body))
            path == "/billing/lifetime-price" -> json(ex, 200, price())
            path.startsWith("/billing/qr/") -> png(ex, qr(path.removePrefix("/billing/qr/").removeSuffix(".png")))
            else -> authed(ex, path, body)
        }
    }

    /** Every other backend call needs a live access token: 401 otherwise. */
    private fun authed(ex: HttpExchange, path: String, body: String) {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val email = access[token]?.takeIf { it.second > System.currentTimeMillis() }?.first
            ?: return json(ex, 401, JSONObject().put("error", "invalid or expired token"))
        val order = Regex("/billing/order/([^/]+)(/refresh|/qr)?").matchEntire(path)
        when {
            path == "/translate/batch" -> translateBatch(ex, JSONObject(body))
            path == "/translation-cache/lookup" -> {
                // Setting stub.cachePage: the lookup answers that page with 200, as a captive portal does.
                System.getProperty("stub.cachePage")?.let { return send(ex, 200, "text/html", it.toByteArray()) }
                val q = query(ex)
                val hit = styleCache[cacheKey(q["style_id"], q["target_lang"], q["source_lang"], q["source_text"])]
                json(ex, 200, JSONObject().put("hit", hit != null).apply { if (hit != null) put("translated_text", hit) })
            }
            path == "/translation-cache/contribute" -> {
                val j = JSONObject(body)
                styleCache[cacheKey(j.optString("style_id"), j.optString("target_lang"), j.optString("source_lang"), j.optString("source_text"))] =
                    j.getString("translated_text")
                json(ex, 200, JSONObject().put("ok", true))
            }
            path == "/billing/checkout" -> checkout(ex, email, JSONObject(body))
            path == "/billing/entitlement" -> json(ex, 200, JSONObject().put("inapp_purchase", email in entitled))
            path == "/billing/omise/config" -> json(ex, 200, JSONObject().put("public_key", "pkey_test_stub"))
            order != null && orders[order.groupValues[1]] == email -> {
                val id = order.groupValues[1]
                if (order.groupValues[2] == "/qr") png(ex, qr(id))
                else json(ex, 200, JSONObject().put("order_id", id).put("paid", id in paidOrders)
                    .put("status", if (id in paidOrders) "successful" else "pending"))
            }
            else -> json(ex, 404, JSONObject().put("error", "not found"))
        }
    }

    /** The ID token's payload names the account; a token that isn't a JWT is refused. */
    private fun signIn(ex: HttpExchange, req: JSONObject) {
        val parts = req.optString("id_token").split('.')
        val email = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(parts[1]))).getString("email") }.getOrNull()
        if (parts.size != 3 || email.isNullOrBlank()) return json(ex, 401, JSONObject().put("error", "invalid id token"))
        json(ex, 200, issue(email).put("user", JSONObject().put("email", email).put("inapp_purchase", email in entitled)))
    }

    /** Rotates: the old refresh token stops working. */
    private fun refreshTokens(ex: HttpExchange, req: JSONObject) {
        val email = refresh.remove(req.optString("refresh_token"))
            ?: return json(ex, 401, JSONObject().put("error", "invalid refresh token"))
        json(ex, 200, issue(email))
    }

    private fun issue(email: String): JSONObject {
        val a = "at_" + UUID.randomUUID()
        val r = "rt_" + UUID.randomUUID()
        access[a] = email to System.currentTimeMillis() + 3_600_000
        refresh[r] = email
        return JSONObject().put("access_token", a).put("refresh_token", r)
    }

    /** Ends every access token of the account, as when they expire. */
    fun expireAccess(email: String) {
        access.entries.removeIf { it.value.first == email }
    }

    private fun translateBatch(ex: HttpExchange, req: JSONObject) {
        val target = req.getString("target_lang")
        val style = req.optString("style_id")
        val items = req.getJSONArray("items")
        val out = JSONArray()
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            out.put(JSONObject().put("client_id", item.optString("client_id"))
                .put("translated_text", "[$target/$style] ${item.getString("source_text")}"))
        }
        json(ex, 200, JSONObject().put("items", out))
    }

    private fun cacheKey(vararg parts: String?) = parts.joinToString("|") { it.orEmpty() }

    /** Base and promo price in baht; the promo end comes from a setting, three days out by default. */
    private fun price() = JSONObject()
        .put("base", 699)
        .put("price", 399)
        .put("promoActive", true)
        .put("promoEndsAt", System.getProperty("stub.promoEndsAt") ?: Instant.now().plusSeconds(3 * 86_400).toString())

    private fun checkout(ex: HttpExchange, email: String, req: JSONObject) {
        val method = req.optString("payment_method")
        if (method == "card" && !cardTokens.remove(req.optString("omise_token"))) {
            return json(ex, 400, JSONObject().put("error", "invalid card token"))
        }
        val id = "ord_" + UUID.randomUUID().toString().take(8)
        orders[id] = email
        val base = "https://api.translator.example:3001"
        json(ex, 200, JSONObject().put("order_id", id).put("status", "pending").apply {
            if (method == "promptpay") put("qr_code_uri", "$base/billing/qr/$id.png")
            if (method == "card") put("authorize_uri", "$base/billing/authorize/$id")
        })
    }

    /** A real QR code of the order and the amount. */
    private fun qr(orderId: String): ByteArray {
        val m = QRCodeWriter().encode("promptpay:$orderId:${price().getInt("price")}", BarcodeFormat.QR_CODE, 240, 240)
        val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** Omise's vault: a token for a well-formed card, an error for a malformed one. */
    private fun vaultToken(ex: HttpExchange, body: String) {
        val form = form(body)
        val number = form["card[number]"].orEmpty()
        val month = form["card[expiration_month]"]?.toIntOrNull() ?: 0
        val year = form["card[expiration_year]"]?.toIntOrNull() ?: 0
        val cvc = form["card[security_code]"].orEmpty()
        val now = java.time.YearMonth.now()
        val ok = number.length in 13..19 && number.all(Char::isDigit) && luhn(number) && month in 1..12 &&
            !java.time.YearMonth.of(year.coerceAtLeast(1), month.coerceIn(1, 12)).isBefore(now) &&
            cvc.length in 3..4 && cvc.all(Char::isDigit) && ex.requestHeaders.getFirst("Authorization") != null
        if (!ok) return json(ex, 400, JSONObject().put("object", "error").put("code", "invalid_card").put("message", "invalid card"))
        val id = "tokn_test_" + UUID.randomUUID().toString().replace("-", "").take(16)
        cardTokens.add(id)
        json(ex, 200, JSONObject().put("object", "token").put("id", id)
            .put("card", JSONObject().put("last_digits", number.takeLast(4))))
    }

    private fun luhn(number: String) = number.reversed().mapIndexed { i, c ->
        val d = c - '0'
        if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
    }.sum() % 10 == 0

    /** Google's web translator: `[[[translation, original]], null, source]`. */
    private fun googleWeb(ex: HttpExchange) {
        val q = query(ex)
        val text = q["q"].orEmpty()
        // Like Google's, it refuses a target that is no language code.
        if (q["tl"] !in java.util.Locale.getISOLanguages()) return json(ex, 400, JSONObject().put("error", "bad tl"))
        json(ex, 200, JSONArray().put(JSONArray().put(JSONArray().put("[${q["tl"]}] $text").put(text))).put(JSONObject.NULL).put(q["sl"]))
    }

    /** The model file: zeros of exactly the size the app expects, made while sending. */
    private fun model(ex: HttpExchange) {
        ex.sendResponseHeaders(200, BuildConfig.GEMMA_MODEL_BYTES)
        val chunk = ByteArray(1 shl 20)
        var left = BuildConfig.GEMMA_MODEL_BYTES
        ex.responseBody.use { out ->
            while (left > 0) {
                val n = minOf(left, chunk.size.toLong()).toInt()
                out.write(chunk, 0, n)
                left -= n
            }
        }
    }

    private fun query(ex: HttpExchange) = form(ex.requestURI.rawQuery.orEmpty())

    /** `a=1&b=2`, URL-encoded, as a map. */
    private fun form(encoded: String): Map<String, String> = encoded.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun json(ex: HttpExchange, code: Int, body: Any) = send(ex, code, "application/json", body.toString().toByteArray())

    private fun png(ex: HttpExchange, bytes: ByteArray) = send(ex, 200, "image/png", bytes)

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
