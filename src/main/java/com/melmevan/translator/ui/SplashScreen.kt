/*
 * Draws the logo above the app name, centred on the deep background colour, and calls onDone once
 * after 1.2 seconds. The caller decides what onDone does, such as moving on to the next screen.
 */
package com.melmevan.translator.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melmevan.translator.R
import com.melmevan.translator.ui.theme.Tokens
import kotlinx.coroutines.delay

/** The brand and the app's name on the deep background; [onDone] runs after a short moment. */
@Composable
fun SplashScreen(onDone: () -> Unit) {
    // The Unit key runs this once for as long as the splash stays composed, not again on
    // recomposition. If the splash leaves composition before 1200 ms, the coroutine is cancelled
    // and onDone never runs.
    LaunchedEffect(Unit) {
        delay(1200)
        onDone()
    }
    Box(Modifier.fillMaxSize().background(Tokens.bgDeep), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The image has no content description, so accessibility services skip it; the app
            // name text below carries the meaning.
            Image(painterResource(R.drawable.brand_logo), contentDescription = null, modifier = Modifier.size(96.dp))
            Text(
                stringResource(R.string.app_name),
                color = Tokens.white,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.headlineMedium,
            )
        }
    }
}
