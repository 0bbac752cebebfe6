/*
 * Wraps MainViewModel.clearInvite as a no-argument function bound to the given view model.
 */
package art.lazying.weblog

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClearInviteReference(viewModel: Any?) :
    FunctionReferenceImpl(0, viewModel, MainViewModel::class.java, "clearInvite", "clearInvite()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as MainViewModel).clearInvite()
    }
}
