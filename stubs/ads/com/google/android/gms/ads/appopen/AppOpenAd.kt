// Stand-in for Google Mobile Ads' app-open ad: loads at once; show() puts a plain full-screen
// placeholder ("Ad") over the activity, which a tap dismisses.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

class AppOpenAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(
            TextView(activity).apply {
                text = "Ad"
                gravity = Gravity.CENTER
                textSize = 32f
                setTextColor(Color.BLACK)
                setBackgroundColor(Color.rgb(0xFD, 0xE6, 0x8A))
                setOnClickListener { dialog.dismiss() }
            },
        )
        dialog.setOnDismissListener { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
        dialog.show()
        fullScreenContentCallback?.onAdShowedFullScreenContent()
    }

    abstract class AppOpenAdLoadCallback {
        open fun onAdLoaded(ad: AppOpenAd) {}
        open fun onAdFailedToLoad(error: LoadAdError) {}
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) {
            // Always reports success on the next main-loop turn and ignores the context and
            // request; Google Mobile Ads fetches the ad over the network and can call
            // onAdFailedToLoad.
            Handler(Looper.getMainLooper()).post { callback.onAdLoaded(AppOpenAd(adUnitId)) }
        }
    }
}
