/*
 * Bundles a user's tier flags, plan, expiry and usage limits, with optional pricing, into one
 * immutable value.
 */
package com.sytevel.reader.api

data class UserTierInfo(
    val tier: String,
    val isPro: Boolean,
    val hasAds: Boolean,
    val plan: String,
    val expiresAt: String?,
    val daysRemaining: Int,
    val maxTrackedSeries: Int,
    val syncIntervalMinutes: Int,
    val cloudBackupsLimit: Int,
    val monthlyPlan: PlanPricingInfo? = null,
    val annualPlan: PlanPricingInfo? = null,
)
