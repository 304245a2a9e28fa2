package com.melmevan.translator.ui

import androidx.compose.runtime.Composable
import com.melmevan.translator.core.billing.BillingClient
import com.melmevan.translator.core.tier.Tier
import com.melmevan.translator.core.translate.Style

/**
 * Passes all nineteen fields to HomeScreenContent32 by position. Five are () -> Unit and several
 * are String, Boolean or Int, so swapping two in either list compiles silently but wires the wrong
 * value or callback.
 */
internal class HomeScreenLambda32(
    private val tier: Tier,
    private val style: Style,
    private val label: String,
    private val isActive: Boolean,
    private val hint: String,
    private val limit: Int,
    private val onOpen: () -> Unit,
    private val onClose: () -> Unit,
    private val onReset: () -> Unit,
    private val onValue: (String) -> Unit,
    private val onRetry: () -> Unit,
    private val onSave: () -> Unit,
    private val price: BillingClient.Price,
    private val isEnabled: Boolean,
    private val count: Int,
    private val onCount: (Int) -> Unit,
    private val onText: (String) -> Unit,
    private val isChecked: Boolean,
    private val onCheckedChange: (Boolean) -> Unit,
) {
    @Composable
    operator fun invoke() = HomeScreenContent32(tier, style, label, isActive, hint, limit, onOpen, onClose, onReset, onValue, onRetry, onSave, price, isEnabled, count, onCount, onText, isChecked, onCheckedChange)
}
