/*
 * Forwards a draft request to repo when present; scheduling a sync and setting the notice happen
 * regardless.
 */
package art.lazying.weblog

suspend fun MainViewModel.generateDraftRequest(chatId: String, instruction: String, updateId: String, binding: String) {
    repo?.generateDraft(chatId, instruction, updateId, binding)
    app.scheduleSync()
    notice = "Draft request saved by your server."
}
