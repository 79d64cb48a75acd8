/*
 * Immutable record of one plan's display and pricing text, all held as strings.
 */
package com.sytevel.reader.api

data class PlanPricingInfo(val id: String, val name: String, val regularPrice: String, val price: String, val period: String, val badge: String, val subtitle: String)
