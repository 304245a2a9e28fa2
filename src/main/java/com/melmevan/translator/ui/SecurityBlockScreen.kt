/*
 * Shows a centered panel on the hero background with a shield icon, a title, a body text and one
 * pill-shaped button. All text comes from the passed Strings. The button only invokes onExit and
 * keeps no state of its own.
 */
package com.melmevan.translator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melmevan.translator.core.i18n.Strings
import com.melmevan.translator.ui.theme.Tokens

/**
 * Full-screen blocking message shown when the security check fails.
 * The only control is an exit button.
 */
@Composable
fun SecurityBlockScreen(s: Strings, onExit: () -> Unit) {
    // The outer Box fills the screen and centers the Column on both axes. The 32dp padding keeps
    // long strings away from the screen edges.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Tokens.hero)
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The Column only wraps its content, and the Box centers it as one block, so
        // Arrangement.Top just stacks the items; the Spacers alone set the gaps.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The emoji is drawn as text in sp, so it scales with the user's font size setting.
            Text("🛡️", fontSize = 52.sp)
            Spacer(Modifier.height(18.dp))
            // TextAlign.Center centers each wrapped line. horizontalAlignment only centers the
            // Text's bounds.
            Text(
                s.securityBlockedTitle,
                style = MaterialTheme.typography.titleLarge,
                color = Tokens.white,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                s.securityBlockedBody,
                style = MaterialTheme.typography.bodyMedium,
                color = Tokens.textSoft,
                textAlign = TextAlign.Center,
            )
            // Modifier order matters for the button: clip and border come before clickable so the
            // ripple stays inside the circle. Clickable comes before padding, so the whole padded
            // pill, at least 48dp tall, takes taps.
            Spacer(Modifier.height(28.dp))
            // Only control on the screen: lets the user leave; it does not
            // lift the block.
            Box(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .clip(CircleShape)
                    .border(1.dp, Tokens.border, CircleShape)
                    .clickable { onExit() }
                    .padding(horizontal = 32.dp, vertical = 13.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    s.fabExitShort,
                    style = MaterialTheme.typography.labelLarge,
                    color = Tokens.textSoft,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
