// Stand-in for the ad service's SDK, which no registry here serves and which is not rebuilt:
// the members ResultActivity uses, loading no ad and showing none.
package com.facebook.ads

import android.content.Context
import android.widget.LinearLayout

interface Ad

class AdError

class AdSize private constructor() {
    companion object {
        val BANNER_HEIGHT_50 = AdSize()
    }
}

interface InterstitialAdListener {
    fun onInterstitialDisplayed(ad: Ad?)
    fun onInterstitialDismissed(ad: Ad?)
    fun onError(ad: Ad?, adError: AdError?)
    fun onAdLoaded(ad: Ad?)
    fun onAdClicked(ad: Ad?)
    fun onLoggingImpression(ad: Ad?)
}

/** An empty banner: it takes no room in its container. */
class AdView(context: Context, placementId: String, adSize: AdSize) : LinearLayout(context) {
    fun loadAd() {}
}

class InterstitialAd(context: Context, placementId: String) {
    /**
     * Always false here; the SDK reports true once an ad loads.
     */
    val isAdLoaded: Boolean = false

    fun setAdListener(listener: InterstitialAdListener) {}
    fun loadAd() {}
    fun show() {}
    fun destroy() {}
}
