/*
 * Wraps model.retryQueue as a no-argument function object usable as any () -> Unit callback.
 */
package art.lazying.weblog

internal class RetryQueueAction(private val model: MainViewModel) : () -> Unit {
    override fun invoke() = model.retryQueue()
}
