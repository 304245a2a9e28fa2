/*
 * Shows a modal bottom sheet that asks the user to sign in, with text taken from a Strings object
 * and colours from Tokens. LoginSheet stacks a title, a body line and a full-width pill button. A
 * tap on the button goes to onSignIn, while dismissing the sheet goes to onDismiss. The sheet
 * keeps no state beyond the sheet state Compose remembers, so the caller decides whether it stays
 * on screen after either callback.
 */
package com.melmevan.translator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.melmevan.translator.core.i18n.Strings
import com.melmevan.translator.ui.theme.Tokens

/** Google-only sheet: hero copy + one large branded Google button. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginSheet(s: Strings, onSignIn: () -> Unit, onDismiss: () -> Unit) {
    // skipPartiallyExpanded = true opens the sheet straight at full height rather than stopping
    // half-expanded, so the button is visible at once.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Tokens.surface,
    ) {
        // The status-bar height is added to the top padding so the title clears the status bar if
        // the fully expanded sheet reaches it; a 24.dp bar gives 28.dp of top padding.
        val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        Column(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .padding(top = topInset + 4.dp, bottom = 36.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                s.loginTitle,
                fontWeight = FontWeight.ExtraBold,
                color = Tokens.white,
                style = MaterialTheme.typography.headlineSmall,
            )
            // The column adds no spacing of its own, so these Spacers alone set the 12.dp and
            // 24.dp gaps.
            Spacer(Modifier.size(12.dp))
            Text(
                s.loginBody,
                color = Tokens.textSoft,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.size(24.dp))
            // The sheet does not close itself on sign-in; hiding it afterwards is up to the
            // caller.
            GoogleButton(s.signInGoogle, onSignIn)
        }
    }
}

@Composable
private fun GoogleButton(label: String, onClick: () -> Unit) {
    // Modifier order matters here. clip comes before background and clickable, so both the white
    // fill and the ripple take the pill shape. padding comes after clickable, so the whole pill of
    // at least 52.dp is the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(CircleShape)
            .background(Color.White)
            .clickable { onClick() }
            .padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Simple "G" badge standing in for the Google logomark.
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFFEA4335)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "G",
                fontWeight = FontWeight.Black,
                color = Color.White,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // Arrangement.Center centres the badge, this gap and the label together as one group.
        Spacer(Modifier.width(12.dp))
        // The label colour is fixed rather than taken from Tokens, matching the fixed white
        // background.
        Text(
            label,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF1F1F1F),
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
