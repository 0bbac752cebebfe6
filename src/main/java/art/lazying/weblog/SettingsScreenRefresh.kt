/*
 * An invokable action that delegates to the view model's refresh.
 */
package art.lazying.weblog

@Suppress("FunctionName")
internal class SettingsScreenRefresh(private val receiver: MainViewModel) {
    operator fun invoke() {
        receiver.refresh()
    }
}
