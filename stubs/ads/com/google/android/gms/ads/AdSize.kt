// Stand-in for Google Mobile Ads' AdSize: an anchored banner is the given width and about a
// seventh of it tall, between 50 and 90 dp.
package com.google.android.gms.ads

import android.content.Context

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) =
            AdSize(width, (width / 7).coerceIn(50, 90))
    }
}
