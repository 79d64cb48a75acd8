/*
 * Wraps the Play Billing client in one shared object that connects to the store, loads two
 * subscription products into observable plan states, starts purchases and reports finished
 * purchases. initialize must run first: it stores the success and error callbacks, builds the
 * client with a purchase listener and opens the connection. Each successful connection calls
 * queryProductDetails, which parses every returned product into monthlyPlanState or
 * annualPlanState. launchBillingFlow reads those states and runs the caller's fallback action
 * whenever the client or a loaded plan is missing. Purchases that come back through the listener
 * go to handlePurchase, which notifies the success callback and then acknowledges the purchase.
 */
package com.sytevel.reader.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object YataBillingManager {
    private const val TAG = "YataBillingManager"

    const val PRODUCT_ID_MONTHLY = "yata_pro_monthly"
    const val PRODUCT_ID_ANNUAL = "yata_pro_annual"

    private var billingClient: BillingClient? = null
    private var isConnected = false

    // Stateflows for plan prices and details
    private val _monthlyPlanState = MutableStateFlow<SubscriptionPlanUi?>(null)
    val monthlyPlanState: StateFlow<SubscriptionPlanUi?> = _monthlyPlanState.asStateFlow()

    private val _annualPlanState = MutableStateFlow<SubscriptionPlanUi?>(null)
    val annualPlanState: StateFlow<SubscriptionPlanUi?> = _annualPlanState.asStateFlow()

    /**
     * Receives the product ID, the order ID and the purchase token, in the order handlePurchase
     * passes them.
     */
    private var onPurchaseSuccessCallback: ((String, String, String) -> Unit)? = null
    private var onPurchaseErrorCallback: ((String) -> Unit)? = null

    fun initialize(
        context: Context,
        onPurchaseSuccess: (String, String, String) -> Unit,
        onPurchaseError: (String) -> Unit
    ) {
        this.onPurchaseSuccessCallback = onPurchaseSuccess
        this.onPurchaseErrorCallback = onPurchaseError

        try {
            // The listener handles each purchase when the result is OK and the list is non-null. A
            // user cancel is only logged and does not reach the error callback. Any other result
            // code goes to the error callback with the code and the debug message.
            billingClient = BillingClient.newBuilder(context)
                .setListener { billingResult, purchases ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (purchase in purchases) {
                            handlePurchase(purchase)
                        }
                    } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                        Log.d(TAG, "Billing user canceled purchase")
                    } else {
                        onPurchaseErrorCallback?.invoke("Purchase error (${billingResult.responseCode}): ${billingResult.debugMessage}")
                    }
                }
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build()

            // An exception from building the client or starting the connection is only logged. If
            // the build throws, billingClient keeps its earlier value, which is null on the first
            // call, and launchBillingFlow then falls back.
            startConnection()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to initialize BillingClient: ${e.message}")
        }
    }

    private fun startConnection(onConnected: (() -> Unit)? = null) {
        // With no client, the call returns without connecting, and any onConnected action is
        // dropped.
        val client = billingClient ?: return
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    isConnected = true
                    Log.d(TAG, "BillingClient connected successfully")
                    // Every successful setup runs a query. When queryProductDetails started this
                    // connection, its onConnected action queries again, so product details are
                    // fetched twice.
                    queryProductDetails()
                    onConnected?.invoke()
                } else {
                    isConnected = false
                    Log.w(TAG, "BillingClient setup failed: ${billingResult.debugMessage}")
                }
            }

            // Nothing reconnects here. A new connection starts only when queryProductDetails next
            // finds the client not ready.
            override fun onBillingServiceDisconnected() {
                isConnected = false
                Log.w(TAG, "BillingClient disconnected. Will reconnect on next query.")
            }
        })
    }

    fun queryProductDetails() {
        val client = billingClient
        if (client == null || !client.isReady) {
            // Defers the query until setup succeeds. If initialize never built a client,
            // startConnection returns at once and no query happens.
            startConnection { queryProductDetails() }
            return
        }

        val productList = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRODUCT_ID_MONTHLY)
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRODUCT_ID_ANNUAL)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        )

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        client.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsResult ->
            val detailsList = productDetailsResult.productDetailsList
            // Details are parsed only on OK. A product missing from the list keeps its previous
            // state.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                for (details in detailsList) {
                    parseSubscriptionProduct(details)
                }
            } else {
                Log.w(TAG, "Failed to query ProductDetails: ${billingResult.debugMessage}")
            }
        }
    }

    private fun parseSubscriptionProduct(details: ProductDetails) {
        // A product without subscription offers leaves its plan state unchanged.
        val offerDetailsList = details.subscriptionOfferDetails ?: return
        if (offerDetailsList.isEmpty()) return

        // Prefer an offer with more than one pricing phase (intro + recurring), else the first one
        val baseOffer = offerDetailsList.find { it.pricingPhases.pricingPhaseList.size > 1 } ?: offerDetailsList.firstOrNull()
        // The list is non-empty here, so baseOffer is set and its token is used.
        val offerToken = baseOffer?.offerToken ?: offerDetailsList.first().offerToken
        val phases = baseOffer?.pricingPhases?.pricingPhaseList ?: emptyList()

        val priceDisplay: String
        val perMonthDisplay: String
        val savingsDisplay: String

        // Example: an intro price of 990000 micros and a recurring price of 1990000 give 100000000
        // / 1990000 = 50 after integer truncation, shown as "SAVE 50%". If the intro price is not
        // lower, or the recurring price is zero, a fixed "SAVE 25%" is used.
        if (phases.size >= 2) {
            val introPhase = phases[0]
            val recurringPhase = phases[1]

            priceDisplay = introPhase.formattedPrice
            perMonthDisplay = recurringPhase.formattedPrice

            val introPriceMicros = introPhase.priceAmountMicros
            val recurringPriceMicros = recurringPhase.priceAmountMicros

            savingsDisplay = if (recurringPriceMicros > 0 && introPriceMicros < recurringPriceMicros) {
                val savings = ((recurringPriceMicros - introPriceMicros) * 100 / recurringPriceMicros).toInt()
                "SAVE $savings%"
            } else {
                "SAVE 25%"
            }
        } else if (phases.size == 1) {
            priceDisplay = phases[0].formattedPrice
            // With a single phase, the recurring price is a fixed string chosen by product ID
            // rather than a store price.
            perMonthDisplay = if (details.productId == PRODUCT_ID_MONTHLY) "$1.99" else "$15.99"
            savingsDisplay = "SAVE 25%"
        } else {
            priceDisplay = ""
            perMonthDisplay = ""
            savingsDisplay = "SAVE 25%"
        }

        // Any product ID other than the two constants is parsed but not published.
        if (details.productId == PRODUCT_ID_MONTHLY) {
            // The UI field regularPrice gets the recurring phase price, and promoPrice gets the
            // first phase price.
            _monthlyPlanState.value = SubscriptionPlanUi(
                productId = details.productId,
                regularPrice = perMonthDisplay,
                promoPrice = priceDisplay,
                badge = savingsDisplay,
                subtitle = "Flexible billing",
                productDetails = details,
                offerToken = offerToken
            )
        } else if (details.productId == PRODUCT_ID_ANNUAL) {
            _annualPlanState.value = SubscriptionPlanUi(
                productId = details.productId,
                regularPrice = perMonthDisplay,
                promoPrice = priceDisplay,
                badge = savingsDisplay,
                subtitle = "$0.99 / month",
                productDetails = details,
                offerToken = offerToken
            )
        }
    }

    fun launchBillingFlow(
        activity: Activity,
        productId: String,
        fallbackServerAction: () -> Unit
    ) {
        val client = billingClient
        // Any productId other than the annual ID reads the monthly plan.
        val planState = if (productId == PRODUCT_ID_ANNUAL) _annualPlanState.value else _monthlyPlanState.value

        // Google Play is used only when the client is ready and the chosen plan has been loaded
        // with both details and an offer token. Otherwise the fallback runs.
        if (client != null && client.isReady && planState?.productDetails != null && planState.offerToken != null) {
            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(planState.productDetails)
                    .setOfferToken(planState.offerToken)
                    .build()
            )

            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()

            val billingResult = client.launchBillingFlow(activity, billingFlowParams)
            // OK only means the purchase sheet opened. The result of the purchase arrives later
            // through the listener set in initialize.
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.w(TAG, "Google Play billing flow error: ${billingResult.debugMessage}, falling back to server billing")
                fallbackServerAction()
            }
        } else {
            Log.d(TAG, "Google Play product details unavailable or sideloaded, using server billing")
            fallbackServerAction()
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Purchases in any state other than PURCHASED, such as pending ones, are ignored without
        // calling either callback.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // An empty product list defaults to the monthly ID. A missing order ID is replaced by
            // a string built from the current time in milliseconds.
            val productId = purchase.products.firstOrNull() ?: PRODUCT_ID_MONTHLY
            val orderId = purchase.orderId ?: "ORDER_${System.currentTimeMillis()}"
            val token = purchase.purchaseToken

            // Notify the purchase success callback
            onPurchaseSuccessCallback?.invoke(productId, orderId, token)

            // Acknowledge the purchase to Google Play
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                // The acknowledgement result is only logged. A failure does not reach the error
                // callback.
                billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { ackResult ->
                    Log.d(TAG, "Purchase acknowledged: ${ackResult.responseCode}")
                }
            }
        }
    }
}
