/*
 * Runs an in-app purchase sheet where the user pays by PromptPay QR or by card through the
 * BillingClient, then watches the order until it is paid. The shared remembered state is what
 * moves the flow forward: checkout sets orderId, which starts a polling effect, and that effect
 * sets paid once the order and entitlement confirm. The branch shown is picked by priority: paid,
 * then a QR image, then waiting, then the card form, then the two payment buttons. Checkout is
 * guarded by busy, so only one request runs at a time. The helpers below provide the buttons, the
 * card fields with their input masks, and saving the QR to the gallery.
 */
package com.melmevan.translator.ui

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.melmevan.translator.core.billing.BillingClient
import com.melmevan.translator.core.i18n.Strings
import com.melmevan.translator.core.tier.TierManager
import com.melmevan.translator.ui.theme.Tokens
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PurchaseScreen(
    tiers: TierManager,
    s: Strings,
    onClose: () -> Unit,
    onPurchased: () -> Unit,
) {
    val ctx = LocalContext.current
    // The client is remembered, so one instance lives across recompositions of this screen and
    // serves every call below.
    val client = remember { BillingClient(tiers) }
    val scope = rememberCoroutineScope()

    var price by remember { mutableStateOf<BillingClient.Price?>(null) }
    var qrImage by remember { mutableStateOf<ImageBitmap?>(null) }
    var qrBytes by remember { mutableStateOf<ByteArray?>(null) }
    var orderId by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var paid by remember { mutableStateOf(false) }
    var waiting by remember { mutableStateOf(false) }
    var showCardForm by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A toast is shown while this is non-null, and the toast host clears it when dismissed.
    var toast by remember { mutableStateOf<AppToastMsg?>(null) }

    // The QR image that checkout points at: the bitmap to show and the bytes kept for saving.
    suspend fun decodeQrImage(uri: String): Pair<ImageBitmap, ByteArray> {
        val bytes = client.imageBytes(uri) ?: error(s.payCodeFailed)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error(s.payCodeFailed)
        return bitmap.asImageBitmap() to bytes
    }

    // Runs once on entry; if the price call throws, price stays null and the whole price block is
    // never drawn.
    LaunchedEffect(Unit) { runCatching { price = client.price() } }

    // Poll the order until it's paid, then refresh the entitlement.
    LaunchedEffect(orderId) {
        // The effect is keyed on orderId, so it starts only after a checkout sets an id. A new
        // checkout cancels and restarts it.
        val id = orderId ?: return@LaunchedEffect
        while (!paid) {
            delay(3000)
            // A failed status call counts as not paid, so the loop just tries again 3000 ms later.
            if (runCatching { client.isPaid(id) }.getOrDefault(false)) {
                // If the entitlement call throws, the default of true still marks the order paid.
                // paid = true ends the while loop, and onPurchased fires only once per loop.
                if (runCatching { client.entitlement() }.getOrDefault(true)) {
                    paid = true
                    onPurchased()
                }
            }
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xF2070A14))
            .clickable(enabled = false) {},
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .widthIn(max = 460.dp)
                .fillMaxWidth()
                .padding(24.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Tokens.surface)
                .border(1.dp, Tokens.borderStrong, RoundedCornerShape(24.dp))
                .padding(22.dp)
                .imePadding()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(s.purchaseTitle, color = Tokens.white, fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                Text("✕", color = Tokens.textMuted, style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.clip(CircleShape).clickable(onClick = onClose)
                        .padding(8.dp))
            }
            Spacer(Modifier.height(6.dp))
            Text(s.purchaseSub, color = Tokens.cyan, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(14.dp))
            Text(s.purchaseBenefits, color = Tokens.textSoft, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(18.dp))

            // The strikethrough base price shows only during a promo whose price differs from the
            // base. Example: base 199 and price 99 show ฿199 crossed out next to ฿99 in the
            // success colour.
            price?.let { p ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Bottom) {
                    if (p.promoActive && p.price != p.base) {
                        Text("฿${p.base}", color = Tokens.textFaint,
                            textDecoration = TextDecoration.LineThrough,
                            style = MaterialTheme.typography.titleMedium)
                    }
                    Text("฿${p.price}",
                        color = if (p.promoActive) Tokens.success else Tokens.white,
                        fontWeight = FontWeight.ExtraBold,
                        style = MaterialTheme.typography.headlineMedium)
                }
                // The countdown needs both an active promo and a known end time.
                if (p.promoActive && p.promoEndsAtMillis != null) {
                    Spacer(Modifier.height(8.dp))
                    PromoCountdown(p.promoEndsAtMillis)
                }
                Spacer(Modifier.height(18.dp))
            }

            when {
                // paid is checked first, so a successful poll replaces the QR or waiting view even
                // while those states are still set.
                paid -> {
                    Text("✓", color = Tokens.cyan, style = MaterialTheme.typography.displaySmall)
                    Spacer(Modifier.height(8.dp))
                    Text(s.paidThanks, color = Tokens.white, textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(16.dp))
                    GradientCta(s.done) { onClose() }
                }
                // Reached only after a PromptPay checkout decoded a QR; the spinner below only
                // reflects the polling effect, which keeps running in the background.
                qrImage != null -> {
                    Image(
                        bitmap = qrImage!!, contentDescription = null,
                        modifier = Modifier.size(240.dp).clip(RoundedCornerShape(12.dp))
                            .background(Tokens.white),
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(s.scanQr, color = Tokens.textSoft, textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(12.dp))
                    GhostCta(s.saveQr) {
                        // If no bytes were kept, the tap does nothing and no toast appears.
                        qrBytes?.let { b ->
                            val ok = saveQrToGallery(ctx, b)
                            toast = AppToastMsg(
                                if (ok) s.qrSaved else s.saveFailed,
                                if (ok) ToastKind.OK else ToastKind.ERROR,
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(strokeWidth = 2.dp,
                            color = Tokens.cyan, modifier = Modifier.size(16.dp))
                        Text(s.waitingPay, color = Tokens.textMuted,
                            style = MaterialTheme.typography.labelMedium)
                    }
                }
                // Set only by the card path, which may have opened an authorization page in the
                // browser while polling goes on here.
                waiting -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(strokeWidth = 2.dp,
                            color = Tokens.cyan, modifier = Modifier.size(18.dp))
                        Text(s.waitingPay, color = Tokens.textSoft,
                            style = MaterialTheme.typography.bodyMedium)
                    }
                }
                showCardForm -> CardForm(
                    busy = busy, s = s,
                    onCancel = { showCardForm = false },
                    onSubmit = { name, number, month, year, cvc ->
                        if (busy) return@CardForm
                        busy = true; error = null; showCardForm = false
                        scope.launch {
                            runCatching {
                                // error() throws with the given message, and onFailure below turns
                                // that message into the red error text under the buttons.
                                val pubKey = client.omisePublicKey()
                                    ?: error(s.payConfigFailed)
                                val token = client.tokenizeCard(pubKey, name, number, month, year, cvc)
                                    ?: error(s.cardInvalid)
                                val created = client.checkout("card", token)
                                // orderId is set before waiting, so polling is already keyed to
                                // this order when the waiting view appears.
                                orderId = created.orderId
                                waiting = true
                                // When the charge needs extra authorization, the URI is opened
                                // with ACTION_VIEW. The order is confirmed by polling, not by
                                // returning from that page.
                                created.authorizeUri?.let {
                                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
                                }
                            }.onFailure { error = it.message ?: s.errGeneric }
                            // busy is cleared on success and on failure alike, so the buttons work
                            // again in either case.
                            busy = false
                        }
                    },
                )
                else -> {
                    GradientCta(if (busy) "…" else s.payPromptPay) {
                        // A second tap during a checkout is ignored, so two orders cannot be
                        // created at once.
                        if (busy) return@GradientCta
                        busy = true; error = null
                        scope.launch {
                            runCatching {
                                val created = client.checkout("promptpay")
                                // orderId is set before the QR is checked, so polling starts even
                                // if no QR URI comes back and the payCodeFailed error is shown.
                                orderId = created.orderId
                                created.qrUri?.let {
                                    // decodeQrImage gives a pair: the bitmap shown on screen and
                                    // the raw bytes kept for saving.
                                    val (img, bytes) = decodeQrImage(it)
                                    qrImage = img; qrBytes = bytes
                                } ?: error(s.payCodeFailed)
                            }.onFailure { error = it.message ?: s.errGeneric }
                            busy = false
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // The card form cannot open while a PromptPay checkout is in flight.
                    GhostCta(s.payCard) { if (!busy) showCardForm = true }
                }
            }

            // Drawn below whichever branch is active; each new checkout clears it before it
            // starts.
            error?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = Tokens.danger, textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelMedium)
            }
        }
        // Placed inside the full-screen Box after the card, so the toast draws above the sheet.
        TypedToastHost(toast) { toast = null }
    }
}

/**
 * Main filled action button: a pill with a gradient background, at least 52 dp tall, and its whole
 * width is clickable.
 */
@Composable
private fun GradientCta(label: String, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(Tokens.cyan2, Tokens.primary)))
            .clickable(onClick = onClick)
            .padding(vertical = 15.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Tokens.white, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * Secondary action button: a pill with only an outline, at least 48 dp tall, styled quieter than
 * the gradient button.
 */
@Composable
private fun GhostCta(label: String, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(CircleShape)
            .border(1.dp, Tokens.border, CircleShape)
            .clickable(onClick = onClick)
            .padding(vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Tokens.textSoft, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * Collects card details as raw digits and lets the parent know only when every field passes the
 * length and month checks. The state lives inside this composable, so hiding the form throws away
 * what was typed.
 */
@Composable
private fun CardForm(
    busy: Boolean,
    s: Strings,
    onCancel: () -> Unit,
    onSubmit: (name: String, number: String, month: Int, year: Int, cvc: String) -> Unit,
) {
    var number by remember { mutableStateOf("") }
    // Holds up to four digits; ExpiryTransform adds the slash for display only.
    var expiry by remember { mutableStateOf("") } // MM then YY, digits only
    var cvc by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }

    // Any expiry shorter than two digits gives month 0, which fails the 1..12 check. Example: "07"
    // gives 7, but "" or "1" give 1-digit or empty text, and an empty one gives 0.
    val month = expiry.take(2).toIntOrNull() ?: 0
    val year = expiry.takeLast(2)
    // expiry.length == 4 also makes sure year holds two digits before the toInt below runs.
    val valid = number.length in 13..19 && month in 1..12 && expiry.length == 4 && cvc.length in 3..4

    Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
        // Callers strip non-digits and cap the length, so the stored value is always bare digits
        // and the offset mappings can count one character per digit.
        Field(number, { number = it.filter(Char::isDigit).take(19) }, s.cardNumber,
            KeyboardType.Number, CardNumberTransform)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.weight(1f)) {
                Field(expiry, { expiry = it.filter(Char::isDigit).take(4) }, "MM/YY",
                    KeyboardType.Number, ExpiryTransform)
            }
            Box(Modifier.weight(1f)) {
                Field(cvc, { cvc = it.filter(Char::isDigit).take(4) }, "CVC", KeyboardType.NumberPassword)
            }
        }
        Field(name, { name = it }, s.cardName, KeyboardType.Text)
        Spacer(Modifier.height(4.dp))
        GradientCta(if (busy) "…" else "${s.payNow} ฿") {
            // Example: expiry "0727" submits month 7 and year 2027. A blank name is sent as "Card
            // Holder", and taps on an invalid form do nothing.
            if (valid && !busy) onSubmit(name.ifBlank { "Card Holder" }, number, month, 2000 + year.toInt(), cvc)
        }
        GhostCta(s.cancel, onCancel)
    }
}

/**
 * Thin wrapper around a single-line outlined text field with the app's colours. Each caller
 * supplies its own filtering in onValue and an optional display mask.
 */
@Composable
private fun Field(
    value: String,
    onValue: (String) -> Unit,
    label: String,
    keyType: KeyboardType,
    visual: VisualTransformation = VisualTransformation.None,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = visual,
        keyboardOptions = KeyboardOptions(keyboardType = keyType),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Tokens.white,
            unfocusedTextColor = Tokens.white,
            focusedBorderColor = Tokens.cyan,
            unfocusedBorderColor = Tokens.border,
            cursorColor = Tokens.cyan,
            focusedLabelColor = Tokens.cyan,
            unfocusedLabelColor = Tokens.textMuted,
        ),
        modifier = Modifier.fillMaxWidth(),
    )
}

// MM/YY — insert the slash after the first two digits.
private val ExpiryTransform = VisualTransformation { text ->
    val out = if (text.text.length <= 2) text.text else text.text.take(2) + "/" + text.text.drop(2)
    // Example: raw "1226" shows as "12/26", and raw "12" shows without a slash.
    TransformedText(AnnotatedString(out), ExpiryOffsetMapping(text.text))
}

// Groups the card number in blocks of four digits separated by spaces.
private val CardNumberTransform = VisualTransformation { text ->
    val out = text.text.chunked(4).joinToString(" ")
    // Example: 16 digits become "1234 5678 9012 3456", which is 19 characters.
    TransformedText(AnnotatedString(out), CardNumberOffsetMapping(text.text))
}

/**
 * Writes the PNG bytes through MediaStore and returns whether every step worked; the caller turns
 * the result into a toast.
 */
private fun saveQrToGallery(ctx: Context, bytes: ByteArray): Boolean {
    // The millisecond timestamp gives each save its own file name.
    val name = "MelmeVan_PromptPay_${System.currentTimeMillis()}.png"
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
        // RELATIVE_PATH is only accepted from API 29 on. On older versions the location is left to
        // MediaStore.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
    }
    val resolver = ctx.contentResolver
    // If the insert gives no row, false is returned before any write is tried.
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
    return runCatching {
        // A null stream returns false from the whole function, and a write that throws becomes
        // false through getOrDefault.
        resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return false
        true
    }.getOrDefault(false)
}
