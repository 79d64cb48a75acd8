package com.sytevel.reader.ads

import android.app.Activity
import android.content.Context

/**
 * Stand-in for the rewarded-video ad service, which cannot be had here: no ad SDK is loaded and no
 * video plays. Once initialised, every rewarded ad counts as watched to the end at once; before
 * that, it fails to load. The download limit and the daily ad counters of OfflineMangaStore stay in
 * force, since they are checked by the callers.
 */
object YataAdManager {
    private var initialized = false

    fun initialize(context: Context) {
        initialized = true
    }

    fun showRewardedAd(
        activity: Activity,
        onRewardEarned: () -> Unit,
        onDismissedWithoutReward: () -> Unit,
        onFailedToLoad: (String) -> Unit,
    ) {
        if (!initialized) onFailedToLoad("Ads are not available right now.") else onRewardEarned()
    }
}
