/*
 * Shows a transient toast message near the bottom of the screen, colored by its kind, and asks the
 * caller to dismiss it after a fixed delay. The badge color and symbol come from the message kind,
 * and the same tint drives the badge, the border and the text.
 */
package com.melmevan.translator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melmevan.translator.ui.theme.Tokens
import kotlinx.coroutines.delay

/** Pill-shaped toast: at least 70% of screen width, bordered, drop shadow. Auto-dismisses after 2.8s. */
@Composable
fun TypedToastHost(msg: AppToastMsg?, onDismiss: () -> Unit) {
    // When msg is null, nothing is composed and no dismissal timer runs.
    if (msg == null) return
    // Keyed on msg, so a message that differs from the previous key cancels the pending delay and
    // restarts the 2800 ms count. Recompositions with the same msg leave the running timer alone.
    LaunchedEffect(msg) {
        delay(2800)
        onDismiss()
    }
    // WARN and ERROR both use "!" and differ only by tint.
    val (tint, symbol) = when (msg.kind) {
        ToastKind.OK -> Color(0xFF16A34A) to "✓"
        ToastKind.INFO -> Tokens.primaryStrong to "i"
        ToastKind.WARN -> Color(0xFFD97706) to "!"
        ToastKind.ERROR -> Color(0xFFDC2626) to "!"
    }
    val shape = RoundedCornerShape(999.dp)
    // The border runs from the full tint to the tint blended 40% toward white.
    val sheenBrush = Brush.linearGradient(listOf(tint, lerp(tint, Color.White, 0.4f)))
    // The full-screen box with BottomCenter alignment places the toast 98dp above the bottom edge.
    Box(Modifier.fillMaxSize().padding(bottom = 98.dp), contentAlignment = Alignment.BottomCenter) {
        Row(
            Modifier
                .padding(horizontal = 20.dp)
                .widthIn(min = (LocalConfiguration.current.screenWidthDp * 0.70f).dp)
                .alpha(0.90f)
                .shadow(14.dp, shape)
                .clip(shape)
                .background(Color.White)
                .border(BorderStroke(2.dp, sheenBrush), shape)
                .padding(start = 9.dp, end = 20.dp, top = 9.dp, bottom = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Box(
                Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .background(tint),
                contentAlignment = Alignment.Center,
            ) {
                Text(symbol, color = Color.White, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(12.dp))
            Text(msg.text, color = tint, fontWeight = FontWeight.Bold)
        }
    }
}
