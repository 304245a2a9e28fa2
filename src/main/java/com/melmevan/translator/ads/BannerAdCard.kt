/*
 * Shows a labelled card holding an anchored adaptive banner, framed by a gradient border that
 * keeps sliding. The AdView is built once inside the AndroidView factory and requests its ad right
 * away. A load failure sets a remembered flag, and the next recomposition takes the early return,
 * so the card vanishes and onRelease destroys the AdView.
 */
package com.melmevan.translator.ads

import android.util.Log
import android.widget.FrameLayout
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.melmevan.translator.ui.theme.Tokens

/**
 * Banner ad card with an animated gradient border. Hidden once the banner fails to load.
 */
@Composable
fun BannerAdCard(
    adLabel: String,
    modifier: Modifier = Modifier,
) {
    // Adaptive banner width (dp). Reserve a min so it never layouts to zero.
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // Takes 48 dp off the screen width and floors the result at 200. A 360 dp screen gives 312,
    // and a 220 dp screen gives 172, which is raised to 200.
    val adWidthDp = (screenWidthDp - 48).coerceAtLeast(200)

    // The flag survives recomposition but not leaving composition, so a card that is removed and
    // later re-added starts over with a fresh load.
    var loadFailed by remember { mutableStateOf(false) }
    // Returning here emits nothing, not the animation and not the Column, so the AndroidView
    // leaves composition.
    if (loadFailed) return

    // Animated border: a gradient that keeps sliding along the outline.
    val frameTransition = rememberInfiniteTransition(label = "adframe")
    // The value climbs linearly from 0 to 1 over 2800 ms and then jumps back to 0. At 0.5 the
    // gradient runs from (0, 0) to (900, 340) px, and its start x sweeps from -700 to 700.
    val frameShift by frameTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shift",
    )
    // blue primaryDeep → cyan cyan2 → purple primary → blue primaryDeep → cyan cyan2
    val frameBrush: Brush = Brush.linearGradient(
        colors = listOf(
            Tokens.primaryDeep, // blue
            Tokens.cyan2,        // cyan
            Tokens.primary,     // purple
            Tokens.primaryDeep, // blue
            Tokens.cyan2,        // cyan
        ),
        start = Offset(frameShift * 1400f - 700f, 0f),
        end = Offset(frameShift * 1400f + 200f, 340f),
    )

    // Border and background are listed before padding, so both cover the full card while the label
    // and banner sit 10 dp inside.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .border(1.5.dp, frameBrush, RoundedCornerShape(20.dp))
            .background(Tokens.surfaceAlt, RoundedCornerShape(20.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = adLabel,
            style = MaterialTheme.typography.labelMedium,
            color = Tokens.textFaint,
            fontWeight = FontWeight.SemiBold,
        )
        // Anchor the banner to top-start.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // There is no update lambda, so a later change to adWidthDp never reaches an AdView that
        // already exists.
        AndroidView(
            modifier = Modifier.fillMaxWidth(),
            factory = { ctx ->
                FrameLayout(ctx).apply {
                    // The release callback reads child 0 of this FrameLayout and casts it to
                    // AdView, so the ad view must stay its only or first child.
                    val adView = AdView(ctx).apply {
                        adUnitId = "ca-app-pub-0000000000000000/0000000002"
                        // The adaptive size works out the banner height from the given width for
                        // the current orientation, and the size has to be set before loadAd is
                        // called.
                        setAdSize(
                            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                                ctx,
                                adWidthDp,
                            ),
                        )
                        adListener = object : AdListener() {
                            override fun onAdLoaded() {
                                Log.i("DBG-ads", "banner loaded")
                            }

                            override fun onAdFailedToLoad(e: LoadAdError) {
                                Log.w(
                                    "DBG-ads",
                                    "banner load FAILED code=${e.code} '${e.message}'",
                                )
                                // This callback writes Compose state, which triggers the
                                // recomposition that hides the card.
                                loadFailed = true
                            }
                        }
                        // The request goes out as soon as the view is created, before it is
                        // attached to the window.
                        loadAd(AdRequest.Builder().build())
                    }
                    addView(adView)
                }
            },
            // Leaving composition, also through the early return after a failed load, releases the ad.
            onRelease = { (it.getChildAt(0) as AdView).destroy() },
        )
        }
    }
}
