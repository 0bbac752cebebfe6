/*
 * Adapts MainViewModel.agreeAiConsent into a plain no-argument callback object.
 */
package art.lazying.weblog

internal class AgreeAiConsentAction(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() = vm.agreeAiConsent()
}
