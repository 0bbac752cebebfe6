/*
 * Lays out a sheet with a title, the workspace's chats and a button that starts a new chat. Each
 * row gets the whole list, the model, the current chat and the shared historyOpen flag. The button
 * calls model.newChat and then sets historyOpen to false.
 */
package art.lazying.weblog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ChatScreenSheetContent(
    private val workspace: Workspace,
    private val model: MainViewModel,
    private val chat: LocalChat?,
    private val historyOpen: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            Modifier.padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SectionTitle("Your conversations")
            Spacer(Modifier.height(16.dp))
        }
        // The count, the keys and the rows all read this one reference, so they index the same
        // list.
        val chats = workspace.chats
        // Capping the height at 450dp makes a long history scroll inside the list instead of
        // growing the column without bound.
        LazyColumn(Modifier.heightIn(max = 450.dp)) {
            items(
                count = chats.size,
                key = { chats[it].localId },
                contentType = { null },
            ) { index ->
                ChatScreenItem(
                    chats = chats,
                    model = model,
                    historyOpen = historyOpen,
                    chat = chat,
                    index = index,
                )
            }
        }
        TextButton(
            onClick = {
                model.newChat()
                historyOpen.value = false
            },
            modifier = Modifier.padding(20.dp),
        ) {
            ChatScreenNewChatLabel()
        }
    }
}
