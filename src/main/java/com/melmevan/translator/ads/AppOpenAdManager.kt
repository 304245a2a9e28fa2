package com.melmevan.translator.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

/**
 * App Open ad. Preloads on demand and shows once loaded (one-shot); load and show
 * failures are logged and swallowed.
 */
class AppOpenAdManager(context: Context) {

    private val appContext = context.applicationContext

    private var ad: AppOpenAd? = null
    private var loading = false
    private var isShowingAd = false
    private var pendingActivity: Activity? = null

    /** Begin fetching the ad unit. Idempotent while a load is in flight. */
    fun preload() {
        // A second call while loading, or once an ad is held, returns here, so only one load runs
        // at a time and a loaded ad is never replaced before it is shown.
        if (loading || ad != null) return
        loading = true
        Log.i(TAG, "appopen preload…")
        AppOpenAd.load(
            appContext,
            "ca-app-pub-0000000000000000/0000000001",
            AdRequest.Builder().build(),
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(loaded: AppOpenAd) {
                    ad = loaded
                    loading = false
                    Log.i(TAG, "appopen loaded")
                    // If a show was requested while we were loading, fire it now.
                    pendingActivity?.let { act ->
                        pendingActivity = null
                        doShow(act)
                    }
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    // pendingActivity is left set on failure, so a later successful preload still
                    // shows on that activity unless cancelPendingShow ran first.
                    ad = null
                    loading = false
                    Log.w(TAG, "appopen load FAILED code=${error.code} '${error.message}'")
                }
            },
        )
    }

    /** Show now if loaded, else fire the instant the load completes (one-shot). */
    fun showWhenReady(activity: Activity) {
        if (isShowingAd) return
        if (ad != null) {
            doShow(activity)
        } else {
            // Only the latest activity is kept; a second call while loading replaces the earlier
            // one.
            pendingActivity = activity
            Log.i(TAG, "appopen not ready → will show on load")
            preload()
        }
    }

    /** Drop a show that was waiting on a load that never came (e.g. leaving the screen). */
    fun cancelPendingShow() {
        pendingActivity = null
    }

    private fun doShow(activity: Activity) {
        val target = ad ?: return
        if (isShowingAd) return

        target.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                isShowingAd = true
            }

            override fun onAdDismissedFullScreenContent() {
                isShowingAd = false
                // The shown ad is dropped so the next show waits for a fresh load.
                ad = null
                preload() // warm the next one
            }

            override fun onAdFailedToShowFullScreenContent(e: AdError) {
                Log.w(TAG, "appopen show FAILED '${e.message}'")
                isShowingAd = false
                ad = null
                preload()
            }
        }

        // Set before show() rather than only in onAdShowedFullScreenContent, so a call in between
        // cannot start a second show.
        isShowingAd = true
        Log.i(TAG, "appopen show")
        target.show(activity)
    }

    private companion object {
        // Unified tag: `adb logcat -s DBG-ads`
        const val TAG = "DBG-ads"
    }
}
