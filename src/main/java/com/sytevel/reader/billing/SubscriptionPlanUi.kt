/*
 * Holds one subscription plan's display strings, optionally paired with Play Billing product
 * details and an offer token.
 */
package com.sytevel.reader.billing

import com.android.billingclient.api.ProductDetails

data class SubscriptionPlanUi(
    val productId: String,
    val regularPrice: String,
    val promoPrice: String,
    val badge: String,
    val subtitle: String,
    val productDetails: ProductDetails? = null,
    val offerToken: String? = null
)
