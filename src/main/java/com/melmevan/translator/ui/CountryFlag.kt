/*
 * Draws a small rounded flag tile for a language code out of plain shapes. CountryFlag fixes a
 * 36×26 dp clipped, bordered tile whose Canvas first calls drawFlag for the code and then paints a
 * diagonal white sheen over the result. drawFlag picks shapes by exact code and draws them with
 * the band, vstripe and star helpers. Every coordinate is a fraction of the canvas width and
 * height, so the drawing scales with the tile. No state is kept, so each draw depends only on the
 * code.
 */
package com.melmevan.translator.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

import com.melmevan.translator.ui.theme.Tokens

/** Draws a flag for a language code as coloured shapes — no emoji, no bitmap
 *  assets. Unknown codes fall back to a neutral swatch. */
@Composable
fun CountryFlag(code: String, modifier: Modifier = Modifier) {
    // Flag contents are clipped to the chip bounds; a white sheen from the
    // top-left is drawn on top.
    Box(modifier) {
        // The caller's modifier goes on the outer Box, so it cannot change this fixed tile size.
        // Clip and border share the 6 dp corner radius, so the border follows the rounded edge.
        Box(
            modifier = Modifier
                .size(36.dp, 26.dp)
                .clip(RoundedCornerShape(6.dp))
                .border(1.dp, Color.White.copy(alpha = 0.18f), RoundedCornerShape(6.dp)),
        ) {
            // The Canvas matches the tile, so size inside DrawScope is the tile in pixels.
            Canvas(Modifier.size(36.dp, 26.dp)) {
                // With no arguments clipRect clips to the full canvas, so wide strokes such as the
                // "en" diagonals stay inside the tile.
                clipRect {
                    // The flag must be drawn before the sheen below, or the sheen would be
                    // covered.
                    drawFlag(code)
                }

                // Glossy overlay across the whole tile.
                drawRect(
                    brush = Brush.linearGradient(
                        0.00f to Color.White.copy(alpha = 0.28f),
                        0.45f to Color.White.copy(alpha = 0.06f),
                        0.50f to Color.Transparent,
                        start = Offset.Zero,
                        end = Offset(size.width, size.height),
                    ),
                )
            }
        }
    }
}

/**
 * Matching is exact and case-sensitive, so "EN" takes the else branch.
 */
private fun DrawScope.drawFlag(code: String) {
    val w = size.width
    val h = size.height
    when (code) {
        "th" -> {
            // 6 bands: red, white, blue, blue, white, red
            val bh = h / 6f
            // With bh = h/6, the third call starts at 2bh and is 2bh tall, covering both middle
            // blue sixths. Five calls therefore fill six units; for h = 26 px, bh ≈ 4.33 px.
            band(0f * bh, bh, w, 0.647f, 0.098f, 0.192f)
            band(1f * bh, bh, w, 0.957f, 0.961f, 0.973f)
            band(2f * bh, bh * 2, w, 0.176f, 0.165f, 0.290f)
            band(4f * bh, bh, w, 0.957f, 0.961f, 0.973f)
            band(5f * bh, bh, w, 0.647f, 0.098f, 0.192f)
        }
        "vi" -> {
            // drawRect without topLeft or size fills the whole canvas.
            drawRect(Color(0xFFDA251D)) // red field
            // For h = 26 px the outer radius is about 6.76 px and the inner about 2.84 px.
            star(w / 2f, h / 2f, h * 0.26f, Color(0xFFFFFF00))
        }
        "id" -> {
            drawRect(Color(0xFFFF0000), topLeft = Offset(0f, 0f), size = Size(w, h / 2f))
            drawRect(Color(0xFFFFFFFF), topLeft = Offset(0f, h / 2f), size = Size(w, h / 2f))
        }
        "ja" -> {
            drawRect(Color(0xFFF4F5F8))
            drawCircle(
                Color(0xFFBC002D),
                radius = h * 0.30f,
                center = Offset(w / 2f, h / 2f),
            )
        }
        "ko" -> {
            drawRect(Color(0xFFF4F5F8))
            val cx = w / 2f
            val cy = h / 2f
            val rr = h * 0.22f
            // Angles run clockwise from the positive x axis, so 180° to 360° is the upper half. A
            // filled 180° arc without the centre closes along its chord into a half disc.
            drawArc(
                Color(0xFFC60C30),
                startAngle = 180f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = Offset(cx - rr, cy - rr),
                size = Size(rr * 2, rr * 2),
            )
            drawArc(
                Color(0xFF003478),
                startAngle = 0f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = Offset(cx - rr, cy - rr),
                size = Size(rr * 2, rr * 2),
            )
            // Each small circle straddles the centre line and paints its colour into the opposite
            // half, giving the S-shaped divide.
            drawCircle(Color(0xFFC60C30), radius = rr / 2f, center = Offset(cx - rr / 2f, cy))
            drawCircle(Color(0xFF003478), radius = rr / 2f, center = Offset(cx + rr / 2f, cy))
        }
        "zh" -> {
            drawRect(Color(0xFFDE2910)) // red field
            star(w * 0.18f, h * 0.28f, h * 0.16f, Color(0xFFFFDE00))
            // Each pair is (x fraction of w, y fraction of h) for one small star.
            for (p in listOf(0.34f to 0.12f, 0.42f to 0.22f, 0.42f to 0.38f, 0.34f to 0.48f)) {
                star(w * p.first, h * p.second, h * 0.05f, Color(0xFFFFDE00))
            }
        }
        "en" -> {
            drawRect(Color(0xFF012169)) // navy field
            // For h = 26 px, bw ≈ 3.64 px, and the red diagonal core is bw/2.5 ≈ 1.46 px.
            val bw = h * 0.14f
            // Thin diagonal saltires: white with red core.
            drawLine(Color.White, Offset(0f, 0f), Offset(w, h), strokeWidth = bw)
            drawLine(Color.White, Offset(w, 0f), Offset(0f, h), strokeWidth = bw)
            drawLine(
                Color(0xFFC8102E),
                Offset(0f, 0f),
                Offset(w, h),
                strokeWidth = bw / 2.5f,
            )
            drawLine(
                Color(0xFFC8102E),
                Offset(w, 0f),
                Offset(0f, h),
                strokeWidth = bw / 2.5f,
            )
            // Broad white cross with red center.
            drawRect(Color.White, topLeft = Offset(w / 2f - bw, 0f), size = Size(bw * 2f, h))
            // The cross is drawn after the diagonals so it covers them where they cross the
            // centre. The white bars are 2·bw wide, and the red bars, drawn last, are bw wide on
            // the same centre lines.
            drawRect(Color.White, topLeft = Offset(0f, h / 2f - bw), size = Size(w, bw * 2f))
            drawRect(
                Color(0xFFC8102E),
                topLeft = Offset(w / 2f - bw / 2f, 0f),
                size = Size(bw, h),
            )
            drawRect(
                Color(0xFFC8102E),
                topLeft = Offset(0f, h / 2f - bw / 2f),
                size = Size(w, bw),
            )
        }
        "de" -> {
            // band takes RGB components from 0 to 1.
            band(0f, h / 3f, w, 0f, 0f, 0f)
            band(h / 3f, h / 3f, w, 0.867f, 0f, 0f)
            band(2f * h / 3f, h / 3f, w, 1f, 0.808f, 0f)
        }
        "fr" -> {
            vstripe(0f, w / 3f, Color(0xFF0055A4))
            vstripe(w / 3f, w / 3f, Color(0xFFFFFFFF))
            vstripe(2f * w / 3f, w / 3f, Color(0xFFEF4135))
        }
        "es" -> {
            // The bands are in a 1:2:1 ratio; the middle one starts at 0.25h and is 0.5h tall.
            band(0f, h * 0.25f, w, 0.667f, 0.082f, 0.106f)
            band(h * 0.25f, h * 0.5f, w, 0.945f, 0.749f, 0f)
            band(h * 0.75f, h * 0.25f, w, 0.667f, 0.082f, 0.106f)
        }
        "pt" -> {
            // The split at 0.4w plus the 0.6w red part spans the full width.
            drawRect(Color(0xFF006600), topLeft = Offset(0f, 0f), size = Size(w * 0.4f, h))
            drawRect(
                Color(0xFFFF0000),
                topLeft = Offset(w * 0.4f, 0f),
                size = Size(w * 0.6f, h),
            )
            val r = h * 0.16f
            // The ring is centred on the colour split, and half the stroke width lies on each side
            // of radius r.
            drawCircle(
                Color(0xFFFFD700),
                radius = r,
                center = Offset(w * 0.4f, h / 2f),
                style = Stroke(width = h * 0.06f),
            )
        }
        "ru" -> {
            band(0f, h / 3f, w, 1f, 1f, 1f)
            band(h / 3f, h / 3f, w, 0f, 0.224f, 0.651f)
            band(2f * h / 3f, h / 3f, w, 0.835f, 0.169f, 0.118f)
        }
        else -> drawRect(Tokens.surface)
    }
}

/** Full-width horizontal band in an RGB colour. */
private fun DrawScope.band(top: Float, height: Float, w: Float, r: Float, g: Float, b: Float) =
    drawRect(Color(r, g, b), topLeft = Offset(0f, top), size = Size(w, height))

/** Full-height vertical stripe. */
private fun DrawScope.vstripe(left: Float, width: Float, color: Color) =
    drawRect(color, topLeft = Offset(left, 0f), size = Size(width, size.height))

/** Filled five-pointed star, alternating outer and inner points from the top. */
private fun DrawScope.star(cx: Float, cy: Float, r: Float, color: Color) {
    // The inner vertices sit at 0.42 of the outer radius.
    val inner = r * 0.42f
    val path = Path()
    // Ten vertices are spaced 36° apart, with even indices on the outer radius and odd ones on the
    // inner.
    for (i in 0 until 10) {
        val rad = if (i % 2 == 0) r else inner
        // i = 0 gives -90°; y grows downward, so the first point is straight up at (cx, cy - r). i
        // = 1 gives -54° on the inner radius.
        val ang = Math.toRadians((-90 + i * 36).toDouble())
        val x = cx + rad * cos(ang).toFloat()
        val y = cy + rad * sin(ang).toFloat()
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    // Closing joins the last inner vertex back to the top point.
    path.close()
    // Without a style argument the path is filled.
    drawPath(path, color)
}
