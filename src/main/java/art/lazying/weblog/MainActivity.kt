package art.lazying.weblog

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.Login
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The start: the app's one activity. */
class MainActivity : ComponentActivity() {
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity gets its first intent again; it was handled then.
        if (savedInstanceState == null) redirect(intent)
        setContent { WeBlogTheme { WeBlogApp(vm, ::open, ::share) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        redirect(intent)
    }

    override fun onStart() {
        super.onStart()
        vm.foreground(true)
    }

    override fun onStop() {
        vm.foreground(false)
        super.onStop()
    }

    /** The browser sign-in comes back as art.lazying.weblog://auth?... */
    private fun redirect(intent: Intent?) {
        val uri = intent?.data?.toString() ?: return
        if (intent.action == Intent.ACTION_VIEW && uri.startsWith("art.lazying.weblog://auth")) vm.completeLogin(uri)
    }

    private fun open(url: String) {
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { vm.message("No app here can open this link.") }
    }

    private fun share(text: String) {
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
    }
}

@Composable
fun WeBlogApp(vm: MainViewModel, open: (String) -> Unit, share: (String) -> Unit) {
    val workspace by (vm.repo?.store?.state ?: vm.emptyState).collectAsState()
    val tab = rememberSaveable { mutableIntStateOf(0) }
    var showAccount by rememberSaveable { mutableStateOf(false) }
    val selectedPost = rememberSaveable { mutableStateOf<String?>(null) }
    val connect = remember { mutableStateOf(false) }
    val savedTabs = rememberSaveableStateHolder()
    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = { Text(vm.config?.app_name ?: "WeBlog") },
                    actions = { IconButton({ showAccount = true }) { Icon(Icons.Outlined.AccountCircle, "Account") } },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = paper),
                )
                // The sheets show the notice themselves.
                if (!showAccount && !connect.value) Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    ConnectionNotice(vm, detailed = true)
                    vm.notice?.let { notice ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(notice, Modifier.weight(1f).padding(vertical = 4.dp), color = ink)
                            TextButton(vm::dismissNotice) { Text("Dismiss") }
                        }
                    }
                }
            }
        },
        bottomBar = {
            NavigationBar(containerColor = paper) {
                listOf("Chat" to Icons.Outlined.ChatBubbleOutline, "Blog" to Icons.Outlined.Article, "Settings" to Icons.Outlined.Settings)
                    .forEachIndexed { index, (label, icon) ->
                        NavigationBarItem(tab.intValue == index, { tab.intValue = index }, { Icon(icon, null) }, label = { Text(label) })
                    }
            }
        },
        containerColor = paper,
    ) { padding ->
        ScaffoldContent(savedTabs, vm, tab, { showAccount = true }, workspace, selectedPost, connect, open, share)(padding)
    }
    if (showAccount) AccountSheet(vm, open) { showAccount = false }
    selectedPost.value?.let { id ->
        workspace.drafts.firstOrNull { it.post.id == id }?.let { DraftEditorDialog(vm, workspace, it) { selectedPost.value = null } }
    }
    if (connect.value) ConnectSheet(vm, null, open) { connect.value = false }
    vm.aiConsent?.let { config ->
        val cancel = remember(vm) { CancelAiConsentAction(vm) }
        AlertDialog(
            onDismissRequest = cancel,
            title = { Text("Share with ${config.model_provider}?") },
            text = { Text("Your message, and the posts it mentions, go through your WeBlog server to ${config.model_provider} to write the reply. You are asked again when these AI settings change.") },
            confirmButton = { TextButton(remember(vm) { AgreeAiConsentAction(vm) }) { Text("Agree") } },
            dismissButton = { TextButton(cancel) { Text("Cancel") } },
        )
    }
}

/** What a tab shows while signed out. */
@Composable
fun SignedOutTab(tab: Int, showAccount: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionTitle(
            when (tab) {
                0 -> "Write with your assistant"
                1 -> "Your drafts and blogs"
                else -> "Settings"
            },
        )
        Note("Sign in to your WeBlog server to chat, draft and publish to your own WordPress sites.")
        Primary("Open Account", Icons.Outlined.Login, action = showAccount)
    }
}
