/*
 * Starts a PromptPay checkout, polls for the order's QR image, decodes it for display, and reports
 * failures through qrError. All results go out through the passed MutableState holders, and busy
 * is cleared after both the success and failure paths.
 */
package com.melmevan.translator.ui

import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.melmevan.translator.core.billing.BillingClient
import com.melmevan.translator.core.i18n.Strings
import kotlinx.coroutines.delay

private suspend fun fetchQrCode(
    client: BillingClient,
    t: Strings,
    orderId: MutableState<String?>,
    qrBitmap: MutableState<ImageBitmap?>,
    qrBytesState: MutableState<ByteArray?>,
    qrError: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val order = client.checkout("promptpay")
        orderId.value = order.orderId
        // The QR image may not be available right away, so try a few times,
        // waiting after each failed attempt.
        var bytes: ByteArray? = null
        // Makes at most five fetches, with 900 ms after each miss: if the third call returns
        // bytes, two waits occur and the later iterations do nothing.
        repeat(5) {
            if (bytes == null) {
                bytes = client.qrBytes(order.orderId)
                if (bytes == null) delay(900)
            }
        }
        qrBitmap.value = bytes?.let {
            BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap()
        }
        // The raw bytes are kept even if decoding fails, but a missing or undecodable image still
        // sets qrNotReady.
        qrBytesState.value = bytes
        if (qrBitmap.value == null) qrError.value = t.qrNotReady
    } catch (e: Throwable) {
        qrError.value = e.message ?: t.errGeneric
    }
    busy.value = false
}
