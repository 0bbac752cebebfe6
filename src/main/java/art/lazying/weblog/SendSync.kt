/*
 * Delegates to the repository's sync; a null repo makes this a no-op.
 */
package art.lazying.weblog

suspend fun MainViewModel.sendSync() {
    repo?.sync()
}
