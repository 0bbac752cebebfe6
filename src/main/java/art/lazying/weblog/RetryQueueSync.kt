/*
 * Calls the repository's sync, and does nothing at all when repo is null.
 */
package art.lazying.weblog

suspend fun MainViewModel.retryQueueSync() {
    repo?.sync()
}
