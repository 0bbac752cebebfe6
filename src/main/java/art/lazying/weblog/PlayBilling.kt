/*
 * Connects the app to Google Play Billing, restores and checks purchases against the server, and
 * loads localized prices for configured products. Every public entry point and every
 * purchase-listener callback runs through action, which holds one mutex, so only one Play
 * operation runs at a time and the busy flag tracks it. Each Play callback is turned into a
 * suspending call with a 20-second limit. A purchase gains access only after the server verifies
 * every product in it and repo.assertOwned succeeds. The Play acknowledgement comes last.
 */
package art.lazying.weblog

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

class PlayBilling(context: Context, private val repo: Repository, private val changed: suspend () -> Unit) {
    /**
     * Set by close; queued actions, listener callbacks and verify check it so no work continues on
     * an ended client.
     */
    private var closed = false
    /**
     * SupervisorJob keeps one failed action from cancelling the scope, so later restore or catalog
     * calls still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutex = Mutex()
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
    /**
     * Maps a product id to display text; catalog replaces it as a whole map and never merges into
     * it.
     */
    var prices by mutableStateOf(mapOf<String, String>())
    private val client = BillingClient.newBuilder(context.applicationContext)
        .setListener { result, purchases ->
            if (!closed) action {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // If verify throws for one purchase, later purchases and changed() are
                    // skipped, and action's catch writes the failure message.
                    purchases.orEmpty().forEach { verify(it) }
                    changed()
                } else {
                    message = if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                        "Purchase canceled."
                    } else {
                        "Purchase outcome needs verification. Restore purchases."
                    }
                }
            }
        }
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build(),
        )
        .enableAutoServiceReconnection()
        .build()

    /**
     * Later calls wait on the mutex and run in order. This means a purchase update arriving during
     * restore is verified after it, not at the same time.
     */
    private fun action(block: suspend () -> Unit) {
        scope.launch {
            mutex.withLock {
                // Work queued before close() is dropped once the billing client is shut down.
                if (closed) return@withLock
                busy = true
                try {
                    block()
                } catch (error: Exception) {
                    // close() cancelling the scope ends the action quietly; a Play step that outlasts
                    // its own timeout is a failure like any other.
                    if (error is CancellationException && error !is TimeoutCancellationException) throw error
                    message = "Google Play verification is unavailable. Your server tier is unchanged. Try Restore again later."
                } finally { busy = false }
            }
        }
    }

    /**
     * Throws TimeoutCancellationException after 20 seconds, which action reports as a failure
     * rather than a quiet cancel.
     */
    private suspend fun connect() = withTimeout(20_000) {
        if (client.isReady) return@withTimeout
        suspendCancellableCoroutine { continuation ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    // The isActive check stops a late callback from resuming a continuation that
                    // the timeout already cancelled.
                    if (continuation.isActive) {
                        if (result.responseCode == BillingClient.BillingResponseCode.OK) continuation.resume(Unit)
                        else continuation.resumeWithException(IllegalStateException("Google Play Billing is unavailable on this installation."))
                    }
                }

                // A disconnect does not resume the continuation, so a setup that never reports
                // ends only through the timeout.
                override fun onBillingServiceDisconnected() = Unit
            })
        }
    }

    private suspend fun purchases(type: String): List<Purchase> = withTimeout(20_000) {
        suspendCancellableCoroutine { continuation ->
            client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(type).build(),
            ) { result, purchases ->
                if (continuation.isActive) if (result.responseCode == BillingClient.BillingResponseCode.OK) continuation.resume(purchases) else continuation.resumeWithException(IllegalStateException("Google Play restore unavailable."))
            }
        }
    }

    /**
     * A pending purchase returns normally with a message, so restore carries on with the others.
     * Any other non-purchased state throws and stops the run.
     */
    private suspend fun verify(purchase: Purchase) {
        check(!closed)
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                message = "A Play purchase is still pending. No access has been granted."
                return
            }
            error("Purchase state is unconfirmed.")
        }
        purchase.products.forEach { product ->
            val result = repo.verify(product, purchase.purchaseToken)
            // Every product in the purchase must come back with verified true. A missing, null or
            // false field fails the whole purchase.
            check(result["verified"]?.jsonPrimitive?.booleanOrNull == true) { "Server verification is still pending." }
        }
        // The server calls suspend, so close may have run meanwhile; this second check stops any
        // acknowledgement after shutdown.
        check(!closed)
        repo.assertOwned()
        // Acknowledgement runs only after server verification and the ownership check succeed.
        // Purchases that are already acknowledged skip it.
        if (!purchase.isAcknowledged) withTimeout(20_000) {
            suspendCancellableCoroutine { continuation ->
                client.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build(),
                ) { result ->
                    if (continuation.isActive) {
                        if (result.responseCode == BillingClient.BillingResponseCode.OK) continuation.resume(Unit) else continuation.resumeWithException(IllegalStateException("Restore again to finish acknowledgment."))
                    }
                }
            }
        }
    }

    fun restore() = action {
        repo.billing()
        connect()
        // Example: 2 in-app and 1 subscription purchase, one of them sharing a token, gives 2
        // purchases to verify.
        val all = (purchases(BillingClient.ProductType.INAPP) + purchases(BillingClient.ProductType.SUBS)).distinctBy { it.purchaseToken }
        all.forEach { verify(it) }
        changed()
        // The message is only reached if every verify returned. A thrown error leaves action's
        // failure message in its place.
        message = if (all.isEmpty()) "No restorable Play upgrades found. Your server tier remains authoritative." else "Purchases sent for server verification. Your current tier comes from the server."
    }

    /**
     * Has no timeout of its own; catalog wraps each call in withTimeout.
     */
    private suspend fun queryDetails(ids: List<String>, type: String) = suspendCancellableCoroutine { continuation ->
        client.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(
                ids.distinct().map {
                    QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build()
                },
            ).build(),
        ) { result, details ->
            if (continuation.isActive) if (result.responseCode == BillingClient.BillingResponseCode.OK) continuation.resume(details.productDetailsList) else continuation.resumeWithException(IllegalStateException("Product catalog unavailable."))
        }
    }

    fun catalog(ids: List<String>) = action {
        if (ids.isEmpty()) { message = "Optional upgrade products have not been configured."; return@action }
        connect()
        val output = linkedMapOf<String, String>()
        listOf(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS).forEach { type ->
            withTimeout(20_000) { queryDetails(ids, type) }.forEach { details ->
                val price = details.oneTimePurchaseOfferDetails?.formattedPrice ?: details.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()?.let { "${it.formattedPrice} / ${it.billingPeriod}" }
                // Products with no price are left out. If an id comes back from both queries, the
                // subscription entry overwrites the in-app one.
                if (price != null) output[details.productId] = price
            }
        }
        // After a close during the queries, the old prices are kept.
        if (!closed) prices = output
    }

    /**
     * The flag is set first so that queued actions and listener callbacks see it before the scope
     * and connection are torn down.
     */
    fun close() { closed = true; scope.cancel(); client.endConnection() }
}
