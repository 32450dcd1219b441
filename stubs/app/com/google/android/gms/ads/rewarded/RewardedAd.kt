// Stand-in for Google Mobile Ads' rewarded ads (in stubs/): the ad network is not rebuilt. Every
// load succeeds on the main thread; showing opens the ad, grants REWARD bytes of data and closes it.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest

interface RewardItem {
    val amount: Int
    val type: String
}

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}
    open fun onRewardedAdFailedToLoad(errorCode: Int) {}
}

abstract class RewardedAdCallback {
    open fun onRewardedAdOpened() {}
    open fun onRewardedAdClosed() {}
    abstract fun onUserEarnedReward(reward: RewardItem)
    open fun onRewardedAdFailedToShow(errorCode: Int) {}
}

class ServerSideVerificationOptions private constructor(val userId: String?, val customData: String?) {
    class Builder {
        private var userId: String? = null
        private var customData: String? = null
        fun setUserId(userId: String?) = apply { this.userId = userId }
        fun setCustomData(customData: String?) = apply { this.customData = customData }
        fun build() = ServerSideVerificationOptions(userId, customData)
    }
}

class RewardedAd(private val context: Context, val adUnitId: String) {
    private var options: ServerSideVerificationOptions? = null

    var isLoaded = false
        private set

    fun setServerSideVerificationOptions(options: ServerSideVerificationOptions) {
        this.options = options
    }

    /**
     * Unlike the real SDK, this never fetches an ad or fails; it only marks the ad loaded on the
     * main thread.
     */
    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) {
        Handler(Looper.getMainLooper()).post {
            isLoaded = true
            callback.onRewardedAdLoaded()
        }
    }

    /**
     * Unlike the real SDK, this shows no ad and skips any isLoaded check, granting the reward at
     * once.
     */
    fun show(activity: Activity, callback: RewardedAdCallback) {
        isLoaded = false
        callback.onRewardedAdOpened()
        callback.onUserEarnedReward(object : RewardItem {
            override val amount = REWARD
            override val type = "data"
        })
        callback.onRewardedAdClosed()
    }

    companion object {
        const val REWARD = 50 * 1048576
    }
}
