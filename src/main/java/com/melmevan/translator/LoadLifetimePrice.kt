package com.melmevan.translator

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melmevan.translator.core.billing.BillingClient

// Loads the lifetime price once an access value is present; any failure is ignored.
internal suspend fun loadLifetimePrice(activity: MainActivity, access: State<String?>, lifetimePrice: MutableState<BillingClient.Price?>) {
    // With no access value nothing is requested, and lifetimePrice keeps its previous value.
    if (access.value == null) return
    // A failure while building the client or fetching the price leaves lifetimePrice unchanged.
    runCatching {
        val client = BillingClient(activity.tiers)
        lifetimePrice.value = client.price()
    }
}
