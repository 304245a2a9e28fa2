package com.melmevan.translator.ui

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melmevan.translator.ads.BannerAdCard
import com.melmevan.translator.core.billing.BillingClient
import com.melmevan.translator.core.i18n.LocalStrings
import com.melmevan.translator.core.tier.Tier
import com.melmevan.translator.core.translate.LanguagePacks
import com.melmevan.translator.core.translate.Style
import com.melmevan.translator.ui.theme.Tokens

/** The auto-hide choices in seconds; 0 keeps the translations until the next tap. */
private val HIDE_CHOICES = listOf(0, 3, 5, 10)

/**
 * The signed-in home: account and tier, target language, translation style, the overlay switch
 * and its settings. One column when the window is compact, two when it is wider.
 */
@Composable
fun HomeScreen(
    tier: Tier,
    style: Style,
    targetLang: String,
    running: Boolean,
    email: String,
    widthSizeClass: WindowWidthSizeClass,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onLogout: () -> Unit,
    onStyle: (Style) -> Unit,
    onOpenLanguage: () -> Unit,
    onOpenPurchase: () -> Unit,
    price: BillingClient.Price?,
    continuousMode: Boolean,
    overlayHideSeconds: Int,
    onContinuous: (Boolean) -> Unit,
    onHideSeconds: (Int) -> Unit,
    gemmaEnabled: Boolean,
    onGemma: (Boolean) -> Unit,
) {
    val s = LocalStrings.current
    val main: @Composable () -> Unit = {
        Card {
            Text("${s.signedInAs} $email", color = Tokens.textSoft, style = MaterialTheme.typography.bodyMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (tier == Tier.PRO) s.tierPro else s.tierFree,
                    color = if (tier == Tier.PRO) Tokens.gold else Tokens.cyan,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
                Pill(s.logout, selected = false, onClick = onLogout)
            }
            // The lifetime offer is only for the free tier.
            if (tier == Tier.FREE) {
                Action("${s.unlockLifetime}${price?.let { " ฿${it.price}" }.orEmpty()}", onOpenPurchase)
            }
        }
        Card {
            Label(s.targetLanguage)
            val lang = LanguagePacks.byCode(targetLang)
            Row(
                Modifier.fillMaxWidth().clickable(onClick = onOpenLanguage).padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CountryFlag(lang.code)
                Spacer(Modifier.width(12.dp))
                Text(lang.native, color = Tokens.white, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.width(8.dp))
                Text(lang.english, color = Tokens.textFaint, style = MaterialTheme.typography.labelMedium)
            }
        }
        Action(if (running) s.stopOverlay else s.startOverlay, if (running) onStop else onStart)
    }
    val side: @Composable () -> Unit = {
        Card {
            Label(s.styleTitle)
            Style.all().forEach { st ->
                // A locked style needs PRO: for FREE a tap opens the purchase screen instead.
                val needsPro = st.locked && tier == Tier.FREE
                Row(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (st == style) Tokens.primary.copy(alpha = 0.16f) else Tokens.inputBg)
                        .border(1.dp, if (st == style) Tokens.primary else Tokens.border, RoundedCornerShape(12.dp))
                        .clickable { if (needsPro) onOpenPurchase() else onStyle(st) }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(st.label, color = Tokens.white, modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
                    if (needsPro) Text(s.proOnly, color = Tokens.gold, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        Card {
            Label(s.settingsTitle)
            Toggle(s.continuousMode, continuousMode, onContinuous)
            Text(s.autoHide, color = Tokens.textSoft, style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                HIDE_CHOICES.forEach { secs ->
                    Pill(if (secs == 0) s.off else "$secs${s.seconds}", selected = secs == overlayHideSeconds) { onHideSeconds(secs) }
                }
            }
            Toggle(s.gemmaOnDevice, gemmaEnabled, onGemma)
        }
        if (tier == Tier.FREE) BannerAdCard(s.adLabel)
    }
    Box(Modifier.fillMaxSize().background(Tokens.hero).safeDrawingPadding()) {
        if (widthSizeClass == WindowWidthSizeClass.Compact) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) { main(); side() }
        } else {
            Row(Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) { main() }
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) { side() }
            }
        }
    }
}

@Composable
private fun Card(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Tokens.surface)
            .border(1.dp, Tokens.border, RoundedCornerShape(20.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) { content() }
}

@Composable
private fun Label(text: String) {
    Text(text, color = Tokens.textMuted, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
}

@Composable
private fun Action(label: String, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(CircleShape)
            .background(Tokens.primaryButton)
            .clickable(onClick = onClick)
            .padding(vertical = 15.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Tokens.white, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun Pill(text: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.clip(CircleShape)
            .background(if (selected) Tokens.primary else Tokens.inputBg)
            .border(1.dp, if (selected) Tokens.primary else Tokens.border, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(text, color = if (selected) Tokens.white else Tokens.textSoft, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Tokens.textPrimary, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedTrackColor = Tokens.success, uncheckedTrackColor = Tokens.borderStrong),
        )
    }
}
