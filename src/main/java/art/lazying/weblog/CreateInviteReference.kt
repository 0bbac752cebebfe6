/*
 * Wraps MainViewModel.createInvite as a no-argument function bound to the given view model
 * instance.
 */
package art.lazying.weblog

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CreateInviteReference(viewModel: Any?) :
    FunctionReferenceImpl(0, viewModel, MainViewModel::class.java, "createInvite", "createInvite()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as MainViewModel).createInvite()
    }
}
