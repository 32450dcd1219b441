// Stand-in for Google Mobile Ads (in stubs/): the ad network is not rebuilt. Initialising succeeds
// at once; see rewarded/RewardedAd.kt.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    private var status: InitializationStatus? = null

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete(InitializationStatus().also { status = it })
    }

    @JvmStatic
    fun getInitializationStatus(): InitializationStatus? = status
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
