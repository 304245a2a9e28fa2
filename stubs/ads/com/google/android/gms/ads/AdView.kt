// Stand-in for Google Mobile Ads' banner view: a plain placeholder box with the word "Ad" that
// loads at once and then calls its listener's onAdLoaded; destroy drops the box and the listener.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    private var size = AdSize(320, 50)

    fun setAdSize(size: AdSize) {
        this.size = size
    }

    fun loadAd(request: AdRequest) {
        val density = resources.displayMetrics.density
        removeAllViews()
        addView(
            TextView(context).apply {
                text = "Ad"
                gravity = Gravity.CENTER
                setTextColor(Color.BLACK)
                setBackgroundColor(Color.rgb(0xFD, 0xE6, 0x8A))
            },
            LayoutParams((size.width * density).toInt(), (size.height * density).toInt()),
        )
        post { adListener?.onAdLoaded() }
    }

    fun destroy() {
        adListener = null
        removeAllViews()
    }
}
