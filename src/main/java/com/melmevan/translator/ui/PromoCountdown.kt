/*
 * Shows how long is left until a promo ends as a bold, warning-coloured label, reading the wall
 * clock again once a second until the end time passes. formatLeft turns the remaining milliseconds
 * into a clock of hours, minutes and seconds, with a day count in front when a day or more
 * remains.
 */
package com.melmevan.translator.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import com.melmevan.translator.core.i18n.LocalStrings
import com.melmevan.translator.ui.theme.Tokens
import kotlinx.coroutines.delay

/** Time left until the promo ends, ticking each second; 00:00:00 once it is over. */
@Composable
fun PromoCountdown(endsAtMillis: Long) {
    // Kept in remembered state, so each write from the loop below recomposes the label with the
    // new remaining time.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on endsAtMillis, so a new end time restarts the loop. The loop ends once now reaches
    // the end, so an expired promo stops ticking and stays at zero.
    LaunchedEffect(endsAtMillis) {
        while (now < endsAtMillis) {
            delay(1000)
            now = System.currentTimeMillis()
        }
    }
    Text(
        "${LocalStrings.current.promoEndsIn} ${formatLeft(endsAtMillis - now)}",
        color = Tokens.warning,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelLarge,
    )
}

/** "2d 03:04:05" for more than a day left, else "03:04:05". */
internal fun formatLeft(millis: Long): String {
    // A past end gives a negative difference, which clamps to 0 and shows 00:00:00. Example:
    // 183,845,000 ms is 183,845 s, which is 2 whole days (172,800 s) plus 11,045 s, and that
    // formats as "2d 03:04:05".
    val secs = (millis / 1000).coerceAtLeast(0)
    // Hours are taken mod 24 because whole days go into the prefix. For 183,845 s, 183845 / 3600 =
    // 51, and 51 % 24 = 3.
    val clock = "%02d:%02d:%02d".format(secs / 3600 % 24, secs / 60 % 60, secs % 60)
    return if (secs >= 86_400) "${secs / 86_400}d $clock" else clock
}
