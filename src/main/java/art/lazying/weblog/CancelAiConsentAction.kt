/*
 * Adapts MainViewModel.cancelAiConsent into a plain no-argument callback object.
 */
package art.lazying.weblog

internal class CancelAiConsentAction(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() = vm.cancelAiConsent()
}
