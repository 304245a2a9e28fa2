package com.melmevan.translator.ui

import androidx.compose.runtime.Composable
import com.melmevan.translator.core.billing.BillingClient
import com.melmevan.translator.core.tier.Tier
import com.melmevan.translator.core.translate.Style

/**
 * Forwards every field to HomeScreenContent23 by position. Several fields share a type, so
 * reordering them here or there would still compile but swap values.
 */
internal class HomeScreenLambda23(
    private val tier: Tier,
    private val style: Style,
    private val onStyle: (Style) -> Unit,
    private val onAction: () -> Unit,
    private val price: BillingClient.Price,
    private val showBadge: Boolean,
    private val count: Int,
    private val onCount: (Int) -> Unit,
    private val onText: (String) -> Unit,
    private val isChecked: Boolean,
    private val onCheckedChange: (Boolean) -> Unit,
) {
    @Composable
    operator fun invoke() = HomeScreenContent23(tier, style, onStyle, onAction, price, showBadge, count, onCount, onText, isChecked, onCheckedChange)
}
