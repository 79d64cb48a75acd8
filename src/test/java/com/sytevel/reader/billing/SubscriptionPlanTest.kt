/*
 * Drives the billing manager's private subscription parser with hand-built products and checks the
 * plan state it publishes. Each parse call writes a one-offer product JSON, builds ProductDetails
 * from it through reflection, and invokes parseSubscriptionProduct on the YataBillingManager
 * object. The result then appears in monthlyPlanState or annualPlanState.
 */
package com.sytevel.reader.billing

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.android.billingclient.api.ProductDetails
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SubscriptionPlanTest {
    /**
     * Every phase built here has the same period and recurrence fields, so only their order in the
     * list tells the promo phase from the recurring one.
     */
    private fun phase(micros: Long, price: String) =
        """{"priceAmountMicros":$micros,"priceCurrencyCode":"USD","formattedPrice":"$price","billingPeriod":"P1M","recurrenceMode":1,"billingCycleCount":0}"""

    private fun parse(productId: String, vararg phases: String) {
        val json = """{"productId":"$productId","type":"subs","title":"Pro","name":"Pro","description":"",
            "subscriptionOfferDetails":[{"basePlanId":"base","offerIdToken":"token-1","offerTags":[],
            "pricingPhases":[${phases.joinToString(",")}]}]}"""
        val details = ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance(json)
        YataBillingManager::class.java.getDeclaredMethod("parseSubscriptionProduct", ProductDetails::class.java)
            .apply { isAccessible = true }.invoke(YataBillingManager, details)
    }

    @Test
    fun savingsComeFromTheFirstPhaseAgainstTheRecurringOne() {
        parse(YataBillingManager.PRODUCT_ID_MONTHLY, phase(1_490_000, "$1.49"), phase(1_990_000, "$1.99"))
        val monthly = YataBillingManager.monthlyPlanState.value!!
        assertEquals(listOf("$1.99", "$1.49", "SAVE 25%", "token-1"), listOf(monthly.regularPrice, monthly.promoPrice, monthly.badge, monthly.offerToken))

        // Worked: (15.99 − 9.99) / 15.99 is about 37.5%, and the expected SAVE 37% shows the
        // fraction is dropped, not rounded up; the monthly 0.50 / 1.99 is about 25.1%.
        parse(YataBillingManager.PRODUCT_ID_ANNUAL, phase(9_990_000, "$9.99"), phase(15_990_000, "$15.99"))
        assertEquals("SAVE 37%", YataBillingManager.annualPlanState.value!!.badge)

        parse(YataBillingManager.PRODUCT_ID_ANNUAL, phase(14_990_000, "$14.99"))
        val single = YataBillingManager.annualPlanState.value!!
        assertEquals(listOf("$15.99", "$14.99", "SAVE 25%"), listOf(single.regularPrice, single.promoPrice, single.badge))
    }
}
