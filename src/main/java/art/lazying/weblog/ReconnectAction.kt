/*
 * Click handler that stores its bound blog in reconnectState, replacing any earlier value.
 */
package art.lazying.weblog

import androidx.compose.runtime.MutableState

internal class ReconnectAction(
    private val blog: Blog,
    private val reconnectState: MutableState<Blog?>,
) : () -> Unit {
    override fun invoke() {
        reconnectState.value = blog
    }
}
