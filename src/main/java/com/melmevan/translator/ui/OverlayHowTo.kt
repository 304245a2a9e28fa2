/*
 * Draws a static mock of an app list with toggles, showing which row to switch on: the row named
 * by appName sits between two neutral rows, highlighted, with the mascot icon and its toggle drawn
 * on. OverlayHowTo stacks the rows in a bordered card, MockRow lays out the icon, name and toggle
 * for each row, and ToggleMock draws the switch. Nothing here is interactive or holds state; every
 * flag is fixed by the caller.
 */
package com.melmevan.translator.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.unit.dp

import com.melmevan.translator.R
import com.melmevan.translator.ui.theme.Tokens

@Composable
fun OverlayHowTo(appName: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Tokens.bgDeep)
            .border(1.dp, Tokens.border, RoundedCornerShape(14.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        MockRow("Other app", on = false, highlighted = false, showIcon = false)
        // Only this middle row gets all three flags set, so it stands out between two neutral
        // neighbours.
        MockRow(appName, on = true, highlighted = true, showIcon = true)
        MockRow("Another app", on = false, highlighted = false, showIcon = false)
    }
}

@Composable
private fun MockRow(name: String, on: Boolean, highlighted: Boolean, showIcon: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (highlighted) Tokens.cyan.copy(alpha = 0.10f) else Color.Transparent)
            .then(if (highlighted) Modifier.border(1.5.dp, Tokens.cyan, RoundedCornerShape(10.dp)) else Modifier)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showIcon) {
            Image(painterResource(R.drawable.brand_mascot), null, Modifier.size(26.dp))
        } else {
            // A grey circle the same 26 dp size as the icon keeps the names aligned across rows.
            Box(
                Modifier.size(26.dp).clip(CircleShape).background(Tokens.borderStrong),
            )
        }
        Spacer(Modifier.width(10.dp))
        Text(
            name,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelLarge,
            color = if (highlighted) Tokens.white else Tokens.textFaint,
            fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Normal,
        )
        ToggleMock(on = on)
    }
}

@Composable
private fun ToggleMock(on: Boolean) {
    // The track is 24 dp tall with 3 dp padding, leaving 18 dp, exactly the knob size; across the
    // 42 dp width the knob can shift 18 dp between start and end.
    Box(
        modifier = Modifier
            .width(42.dp)
            .height(24.dp)
            .clip(CircleShape)
            .background(if (on) Tokens.success else Tokens.borderStrong)
            .padding(3.dp),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Box(Modifier.size(18.dp).clip(CircleShape).background(Color.White))
    }
}
