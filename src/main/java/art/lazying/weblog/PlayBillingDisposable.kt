/*
 * DisposableEffect cleanup that closes the PlayBilling instance when one was given.
 */
package art.lazying.weblog

import androidx.compose.runtime.DisposableEffectResult

class PlayBillingDisposable(private val play: PlayBilling?) : DisposableEffectResult {
    override fun dispose() {
        this.play?.close()
    }
}
