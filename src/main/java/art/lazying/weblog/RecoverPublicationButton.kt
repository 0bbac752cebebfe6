/*
 * A button that asks the view model to recover a publication by the operation's key and a numeric
 * id, writes any error into the shared state, and closes the recovery prompt on success.
 */
package art.lazying.weblog

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Suppress("FunctionName")
internal class RecoverPublicationButton(
    private val numericId: Long?,
    private val vm: MainViewModel,
    private val operation: PublishOperation,
    private val recoveryError: MutableState<String?>,
    private val recover: MutableState<Boolean>,
) {
    @Suppress("ParameterName", "FunctionName")
    @Composable
    operator fun invoke() {
        // The click lambda is kept across recompositions and is rebuilt only when one of these
        // four keys changes.
        val onRecover = remember(numericId, vm, operation, recoveryError) {
            {
                val id = numericId
                // With a null id the click does nothing, and the button is already disabled in
                // that case.
                if (id != null) {
                    vm.recoverPublication(operation.key, id) { error ->
                        recoveryError.value = error
                        // A successful recovery closes the recovery prompt.
                        if (error == null) recover.value = false
                    }
                }
            }
        }
        // The button stays disabled while vm.busy is true.
        TextButton(
            onClick = onRecover,
            enabled = !vm.busy && numericId != null,
            content = Labels.recoverPublication,
        )
    }
}
