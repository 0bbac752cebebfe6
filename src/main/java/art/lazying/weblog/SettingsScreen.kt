package art.lazying.weblog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun SettingsScreen(
    vm: MainViewModel,
    workspace: Workspace,
    share: (String) -> Unit,
    open: (String) -> Unit,
    connect: () -> Unit,
    showAccount: () -> Unit,
) {
    val reconnect = remember { mutableStateOf<Blog?>(null) }
    val disconnect = remember { mutableStateOf<Blog?>(null) }
    val redeem = remember { mutableStateOf("") }
    val deleting = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val repo = vm.repo
    val play = remember(repo) { repo?.let { PlayBilling(context, it) { vm.loadAccount() } } }
    DisposableEffect(play) { PlayBillingDisposable(play) }
    val products = vm.config?.tiers.orEmpty().mapNotNull { it.product_id }
    LaunchedEffect(play, products) { play?.catalog(products) }
    val refresh = remember(vm) { SettingsScreenRefresh(vm) }
    val clearInvite = remember(vm) { ClearInviteReference(vm) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Settings", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                IconButton({ refresh() }, enabled = !vm.busy) { Icon(Icons.Outlined.Refresh, "Refresh") }
            }
        }
        item { PaperCardItem(vm, workspace)(this) }
        item { ConnectionItem(workspace, connect, vm, reconnect, disconnect)(this) }
        item { PlanTiersItem(vm, play, open)(this) }
        item { InviteItem(vm, redeem)(this) }
        vm.createdInvite?.let { invite ->
            item {
                PaperCard {
                    Text("Invitation created", style = MaterialTheme.typography.titleMedium)
                    Text(invite.code, color = ink, style = MaterialTheme.typography.bodyLarge)
                    Note("Single use · expires ${invite.expires_at.take(10)}")
                    Row {
                        TextButton({ share("Your WeBlog invitation code: ${invite.code}\n${invite.url}") }) { Text("Share") }
                        TextButton({ clearInvite() }) { Text("Clear") }
                    }
                }
            }
        }
        item {
            PaperCard {
                SettingsActionRow("Account", Icons.Outlined.AccountCircle, detail = vm.session?.user?.display_name, action = showAccount)
            }
        }
        item { DeleteAccountItem(vm, deleting)(this) }
    }
    reconnect.value?.let { ConnectSheet(vm, it, open) { reconnect.value = null } }
    disconnect.value?.let { blog ->
        AlertDialog(
            onDismissRequest = { disconnect.value = null },
            title = { Text("Disconnect ${blog.title.ifBlank { "WordPress" }}?") },
            text = { Text("Posts on WordPress stay. Drafts stay saved in WeBlog.") },
            confirmButton = { TextButton({ vm.disconnect(blog); disconnect.value = null }) { Text("Disconnect") } },
            dismissButton = { TextButton({ disconnect.value = null }) { Text("Cancel") } },
        )
    }
    if (deleting.value) AlertDialog(
        onDismissRequest = { deleting.value = false },
        title = { Text("Delete your WeBlog account?") },
        text = { Text("Your chats and drafts on your WeBlog server are deleted. WordPress posts stay unchanged.") },
        confirmButton = { TextButton({ vm.deleteAccount(); deleting.value = false }) { Text("Delete account") } },
        dismissButton = { TextButton({ deleting.value = false }) { Text("Cancel") } },
    )
}

/** The agent that answers chats and writes drafts, among the server's agent types. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WorkspaceSettingsCard(vm: MainViewModel, state: Workspace) {
    Text("Workspace", style = MaterialTheme.typography.titleLarge)
    Note("The agent answers your chats and writes your drafts.")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        (vm.config ?: Config()).agent_types.forEach { agent ->
            FilterChip(state.agent == agent, { vm.setAgent(agent) }, label = { Text(agent) })
        }
    }
}
