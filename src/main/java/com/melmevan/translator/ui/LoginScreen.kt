/*
 * Renders the sign-in gate in Compose: LoginScreen stacks the mascot, the title, the body text and
 * the button in a centered column, and GoogleButton draws that button as a pill-shaped row. The
 * caller owns the loading state and the sign-in action. LoginScreen reflects isLoading only by
 * changing the button label and disabling the button, and passes taps on to onSignIn unchanged.
 */
package com.melmevan.translator.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melmevan.translator.R
import com.melmevan.translator.core.i18n.Strings
import com.melmevan.translator.ui.theme.Tokens

/** Gate screen: full-size hero background with the brand mascot, a title, body
 *  text, and a single Google-sign-in CTA (all copy via [Strings]). */
@Composable
fun LoginScreen(s: Strings, isLoading: Boolean, onSignIn: () -> Unit) {
    // The 28.dp horizontal padding keeps content away from the screen edges, and contentAlignment
    // centers the column both ways inside the full-size hero box.
    Box(
        Modifier.fillMaxSize().background(Tokens.hero).padding(horizontal = 28.dp),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn(max = 460.dp) placed before fillMaxWidth caps the width. On a 360dp-wide screen
        // the column gets 360 - 56 = 304dp, while on a 900dp screen it stops at 460dp and the Box
        // centers it.
        Column(
            Modifier.widthIn(max = 460.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null contentDescription makes accessibility services skip the mascot, and only the
            // height is fixed.
            Image(
                painter = painterResource(R.drawable.brand_mascot),
                contentDescription = null,
                modifier = Modifier.height(132.dp),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                s.gateTitle,
                color = Tokens.white,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                s.gateBody,
                color = Tokens.textMuted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(32.dp))
            // While isLoading is true, the label becomes an ellipsis and enabled is false, so taps
            // during an in-flight sign-in do not reach onSignIn.
            GoogleButton(if (isLoading) "…" else s.signInGoogle, enabled = !isLoading, onClick = onSignIn)
        }
    }
}

@Composable
private fun GoogleButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    // clip comes before background and clickable, so the fill and the touch feedback follow the
    // circular shape. padding comes last, so the padding stays inside the clickable area. heightIn
    // keeps the row at least 54dp tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .clip(CircleShape)
            .background(if (enabled) Color.White else Color(0xFFB9BDC4))
            .clickable(enabled = enabled, onClick = { onClick() })
            .padding(vertical = 15.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A simple "G" badge stands in for the Google logo mark.
        Box(
            Modifier.size(22.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFFEA4335)),
            contentAlignment = Alignment.Center,
        ) {
            Text("G", color = Color.White, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelLarge)
        }
        Spacer(Modifier.width(12.dp))
        // The label color does not depend on enabled; only the row background changes when the
        // button is disabled.
        Text(label, color = Color(0xFF1F1F1F), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    }
}
