/*
 * Renders the account bottom sheet, which switches between a sign-in form, an invited-account
 * form, a list of browser sign-in providers, an advanced server page and a signed-in view, all
 * keyed on one saved page string. Every page reads and drives the shared MainViewModel: its busy
 * flag disables controls, its session picks the signed-in view, and notice and connectionIssue
 * carry errors. Page changes go through navigateAccount, which clears focus, hides the keyboard
 * and dismisses the current notice before switching. The system back gesture and the header button
 * both return to "main" first and close the sheet only from there.
 */
package art.lazying.weblog

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Login
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Pages are "main", "register", "providers" and "server"; any other value falls through to the
 * sign-in form. The sheet is closed through onDismissRequest, the header close button or back from
 * "main", and open is only handed on to vm.startLogin.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountSheet(vm: MainViewModel, open: (String) -> Unit, close: () -> Unit) {
    // rememberSaveable keeps the current page across configuration changes, while the sign-out
    // dialog flag below uses plain remember and is not saved.
    val pageState = rememberSaveable { mutableStateOf("main") }
    var page by pageState
    val confirmLogoutState = remember { mutableStateOf(false) }
    var confirmLogout by confirmLogoutState
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current

    // Keyed on page so the lambda always sees the current page; without that key, back would keep
    // acting on the page it was first built with.
    val navigateBack = remember(close, page, focus, keyboard, vm) {
        {
            if (page == "main") {
                close()
            } else {
                navigateAccount(focus, keyboard, vm, page = "main") { page = it }.invoke()
            }
        }
    }
    // Intercepts the system back gesture so it steps back to "main" before dismissing the sheet,
    // matching the header button.
    BackHandler(onBack = navigateBack)

    // For example, a 640dp-tall screen, or a font scale of 1.5 on any screen, skips the half-open
    // state; an 800dp screen at font scale 1.3 does not.
    val configuration = LocalConfiguration.current
    // Small screens and large fonts open the sheet fully.
    val state = rememberModalBottomSheetState(
        skipPartiallyExpanded = configuration.screenHeightDp < 700 || configuration.fontScale >= 1.5f,
    )

    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = state,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // The keyboard's bottom inset in pixels is 0 while it is hidden, so it changes each time
        // the keyboard opens or closes.
        val imeBottomPx = WindowInsets.ime.getBottom(LocalDensity.current)
        val fontScale = configuration.fontScale
        // Restarts whenever the keyboard inset or the font scale changes, so the sheet state is
        // re-checked on each keyboard show or hide.
        LaunchedEffect(imeBottomPx, fontScale) {
            // Keep the form visible above the keyboard and with large text.
            expandSheetIfNeeded(imeBottomPx, fontScale, state)
        }
        // Capped at 92% of the available height; the inner Column takes the remaining space with
        // weight(1f) and scrolls.
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
                .testTag("account-screen"),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The leading icon runs the same back logic as the system gesture; what it shows
                // is chosen from pageState.
                IconButton(onClick = navigateBack) {
                    AccountSheetPageIcon(pageState)
                }
                Text(
                    text = accountTitle(page),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                )
                // On "main" the leading button already closes the sheet, so a separate close
                // button appears only on the other pages.
                if (page != "main") IconButton(close) {
                    Icon(Icons.Outlined.Close, "Close")
                }
            }
            // While busy a progress bar runs across the top; otherwise a 4dp spacer holds that
            // slot.
            if (vm.busy) LinearProgressIndicator(
                Modifier.fillMaxWidth(),
                color = blue,
                trackColor = line,
            ) else Spacer(Modifier.height(4.dp))
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Order matters: "server" is checked before the session, so it is reachable signed
                // in or not, while any other page shows the signed-in view once a session exists.
                if (page == "server") {
                    AdvancedServer(vm)
                } else if (vm.session != null) {
                    SectionTitle("Your WeBlog account")
                    PaperCard {
                        Text("Signed in", style = MaterialTheme.typography.titleMedium)
                        // Receives the dialog flag state itself, so setting it there opens the
                        // sign-out dialog at the end of this function.
                        AccountSheetActions(vm, confirmLogoutState)
                    }
                    LegacyAddressCard(vm)
                    ConnectionNotice(vm, detailed = true)
                    vm.notice?.let { Note(it) }
                    TextButton(
                        onClick = navigateAccount(
                            focus = focus,
                            keyboard = keyboard,
                            model = vm,
                            page = "server",
                        ) { page = it },
                    ) {
                        Text("Advanced server settings")
                    }
                } else if (page == "register") {
                    SectionTitle("Create an account")
                    LocalAccountForm(
                        model = vm,
                        register = true,
                    )
                    ConnectionNotice(vm, detailed = true)
                    vm.notice?.let {
                        Text(
                            text = it,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.testTag("account-error"),
                        )
                    }
                    TextButton(
                        onClick = navigateAccount(
                            focus = focus,
                            keyboard = keyboard,
                            model = vm,
                            page = "main",
                        ) { page = it },
                    ) {
                        Text("Back to sign in")
                    }
                    TextButton(
                        onClick = navigateAccount(
                            focus = focus,
                            keyboard = keyboard,
                            model = vm,
                            page = "server",
                        ) { page = it },
                    ) {
                        Text("Advanced server settings")
                    }
                } else if (page == "providers") {
                    SectionTitle("Other ways to sign in")
                    Note("Continue securely in your system browser.")
                    // A null config or login_enabled false gives an empty list. Only the four
                    // listed ids survive the filter, so a server that offers only other ids ends
                    // up showing the empty-list note.
                    val providers = vm.config
                        ?.takeIf { it.login_enabled }
                        ?.providers
                        .orEmpty()
                        .filter { it in setOf("lazyingart", "google", "apple", "github") }
                    providers.forEach { provider ->
                        val label = when {
                            provider == "lazyingart" -> "Sample Studio"
                            provider == "github" -> "GitHub"
                            else -> provider.replaceFirstChar { character ->
                                character.uppercase()
                            }
                        }
                        OutlinedButton(
                            onClick = { vm.startLogin(provider, open) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 52.dp),
                            enabled = !vm.busy,
                            shape = RoundedCornerShape(14.dp),
                        ) {
                            AccountSheetContinueLabel(label)
                        }
                    }
                    if (providers.isEmpty()) Note(
                        "No shared sign-in providers are enabled on this server.",
                    )
                    // The two buttons below show only after a browser sign-in has been started.
                    if (vm.loginPending) {
                        Note("Finish signing in in your browser, then return here.")
                        // Remembered per view model so the click lambda stays the same object
                        // across recompositions.
                        TextButton(
                            onClick = remember(vm) { vm::checkLogin },
                            enabled = !vm.busy,
                        ) { Text("I finished signing in") }
                        TextButton(
                            onClick = remember(vm) { AccountSheetCancelLogin(vm) },
                            enabled = !vm.busy,
                        ) { Text("Cancel sign-in") }
                    }
                    ConnectionNotice(vm, detailed = true)
                    vm.notice?.let {
                        Text(it, color = MaterialTheme.colorScheme.error)
                    }
                } else {
                    // The default sign-in page, used for "main" and for any page value that no
                    // branch above matches.
                    Note("Sign in to WeBlog. Connect your own WordPress site separately in Blog.")
                    LocalAccountForm(
                        model = vm,
                        register = false,
                        hideIntro = true,
                    )
                    ConnectionNotice(vm, detailed = true)
                    vm.notice?.let {
                        Text(
                            text = it,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    TextButton(
                        onClick = navigateAccount(
                            focus = focus,
                            keyboard = keyboard,
                            model = vm,
                            page = "register",
                        ) { page = it },
                    ) {
                        Text("Have an invitation code?")
                    }
                    val config = vm.config
                    // Checks the unfiltered provider list, so this link can appear even when the
                    // providers page ends up showing its empty-list note.
                    if (config?.login_enabled == true && config.providers.isNotEmpty()) TextButton(
                        onClick = navigateAccount(
                            focus = focus,
                            keyboard = keyboard,
                            model = vm,
                            page = "providers",
                        ) { page = it },
                    ) {
                        Text("Other ways to sign in")
                    }
                    TextButton(
                        onClick = navigateAccount(
                            focus = focus,
                            keyboard = keyboard,
                            model = vm,
                            page = "server",
                        ) { page = it },
                    ) {
                        Text("Advanced server settings")
                    }
                }
            }
        }
    }
    // The dialog is drawn outside the sheet and only while the flag is set.
    if (confirmLogout) {
        // Keyed on the flag, which is always true inside this branch, so the dismiss lambda is
        // built once each time the dialog opens.
        val dismissLogout = remember(confirmLogout) { { confirmLogout = false } }
        AlertDialog(
            onDismissRequest = dismissLogout,
            title = { Text("Sign out?") },
            text = { Text("You can sign in again at any time.") },
            confirmButton = {
                TextButton(onClick = {
                    vm.logout()
                    confirmLogout = false
                    page = "main"
                }) { Text("Sign out") }
            },
            dismissButton = {
                TextButton({ confirmLogout = false }) {
                    Text("Cancel")
                }
            },
        )
    }
}

/**
 * "main" and "providers" both fall to the generic title.
 */
private fun accountTitle(page: String) = when (page) {
    "server" -> "Advanced server"
    "register" -> "Invited account"
    else -> "Account"
}

/**
 * Returns a click handler instead of acting at once. Focus is cleared and the keyboard hidden so
 * no field of the old page keeps input, and the notice is dismissed so an error from one page does
 * not appear on the next, before the page setter runs.
 */
private fun navigateAccount(
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    model: MainViewModel,
    page: String,
    update: (String) -> Unit,
): () -> Unit = {
    focus.clearFocus()
    keyboard?.hide()
    model.dismissNotice()
    update(page)
}

@Composable
private fun LocalAccountForm(
    model: MainViewModel,
    register: Boolean,
    hideIntro: Boolean = false,
) {
    // All four fields are keyed on the server and the register flag, so changing either one resets
    // every field to empty.
    var username by remember(model.server, register) { mutableStateOf("") }
    var password by remember(model.server, register) { mutableStateOf("") }
    var email by remember(model.server, register) { mutableStateOf("") }
    var invite by remember(model.server, register) { mutableStateOf("") }
    val focus = LocalFocusManager.current
    // Sign-in needs a non-blank username and a non-empty password. Registering also needs a
    // non-blank email, an invitation code of at least 20 characters after trimming and a password
    // of at least 12 characters. For example, a 20-character code with a trailing space still
    // passes, but 19 characters do not.
    val enabled = !model.busy &&
        username.isNotBlank() &&
        password.isNotEmpty() &&
        (!register || (
            email.isNotBlank() &&
                invite.trim().length >= 20 &&
                password.length >= 12
            ))
    // Keyed on every input so the lambda captures current values; a stale key would submit old
    // text.
    val submit = remember(
        enabled,
        register,
        model,
        username,
        password,
        email,
        invite,
    ) {
        {
            // Checked again here because the keyboard Done action calls submit even when the
            // button is disabled.
            if (enabled) {
                // The username, email and code are trimmed, but the password is passed exactly as
                // typed.
                val name = username.trim()
                val secret = password
                if (register) {
                    model.register(
                        name,
                        secret,
                        email.trim(),
                        invite.trim(),
                    )
                } else {
                    model.login(name, secret)
                }
                // The password field is emptied straight after the call returns, whether or not
                // the request succeeds.
                password = ""
            }
        }
    }
    // Next moves focus in field order: email, invitation code, username, then password, whose Done
    // action submits.
    val nextField = remember<KeyboardActionScope.() -> Unit>(focus) {
        { focus.moveFocus(FocusDirection.Next) }
    }
    val nextAction = KeyboardActions(onNext = nextField)
    if (!hideIntro) {
        Note(
            if (register) {
                "Use your invitation code and a password of at least 12 characters."
            } else {
                "Sign in with your local owner or invited account."
            },
        )
    }
    if (register) {
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Recovery email") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            keyboardActions = nextAction,
        )
        OutlinedTextField(
            value = invite,
            onValueChange = { invite = it },
            label = { Text("Invitation code") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            keyboardActions = nextAction,
        )
    }
    OutlinedTextField(
        value = username,
        onValueChange = { username = it },
        label = { Text("Username or email") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        keyboardActions = nextAction,
    )
    OutlinedTextField(
        value = password,
        onValueChange = { password = it },
        label = { Text("Password") },
        singleLine = true,
        visualTransformation = remember { PasswordVisualTransformation() },
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(
            onDone = remember<KeyboardActionScope.() -> Unit>(submit) { { submit() } },
        ),
    )
    Primary(
        if (register) "Create invited account" else "Sign in",
        Icons.Outlined.Login,
        enabled,
        submit,
    )
}

@Composable
private fun AdvancedServer(model: MainViewModel) {
    // Keyed on the current server, so the edit box resets to it whenever the model switches
    // servers, and its text survives configuration changes.
    var host by rememberSaveable(model.server) { mutableStateOf(model.server) }
    SectionTitle("WeBlog service")
    Note("This is the WeBlog app server, not your WordPress website.")
    // Editing is locked while signed in or busy; the untrimmed host is passed to configure, and
    // only a blank host blocks the button.
    OutlinedTextField(
        host,
        { host = it },
        label = { Text("Server") },
        enabled = model.session == null && !model.busy,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
    )
    if (model.session == null) Primary(
        "Connect to WeBlog",
        Icons.Outlined.Link,
        !model.busy && host.isNotBlank(),
    ) { model.configure(host) }
    else Note("Sign out before changing servers. Each account’s saved writing stays in its own workspace.")
    LegacyAddressCard(model)
    ConnectionNotice(model, detailed = true)
    model.notice?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // Shown only when a config has loaded and no connection problem is pending.
    if (model.config != null && model.connectionIssue == null)
        Note("WeBlog API connected. Return to Account to continue.")
}

@Composable
private fun LegacyAddressCard(vm: MainViewModel) {
    // Draws nothing unless OriginMigration.offered accepts the current session.
    if (!OriginMigration.offered(vm.session)) return
    // Local to this card, so the confirmation dialog is not saved and closes if the card leaves
    // the composition.
    val confirm = remember { mutableStateOf(false) }
    PaperCard {
        Text(
            "WeBlog has its own address",
            style = MaterialTheme.typography.titleMedium,
        )
        Note(
            "Move this account to new-address.example while keeping your saved writing. " +
                "Your WordPress connections stay separate.",
        )
        OutlinedButton(
            onClick = remember(confirm) { { confirm.value = true } },
            enabled = !vm.busy,
        ) { Text("Move WeBlog account") }
    }
    if (confirm.value) AlertDialog(
        onDismissRequest = remember(confirm) { { confirm.value = false } },
        confirmButton = {
            TextButton(
                onClick = remember(vm, confirm) {
                    {
                        // The dialog is closed before the move starts, so it does not stay open
                        // while the model is busy.
                        confirm.value = false
                        vm.moveToCanonical()
                    }
                },
                enabled = !vm.busy,
            ) { Text("Move account") }
        },
        dismissButton = {
            TextButton(
                onClick = remember(confirm) { { confirm.value = false } },
            ) { Text("Cancel") }
        },
        title = { Text("Move to WeBlog?") },
        text = {
            Text(
                "Writing is not converted and your WordPress connections remain unchanged. " +
                    "The old completed-work ledger starts fresh for a small number of items.",
            )
        },
    )
}

/**
 * Draws nothing while connectionIssue is null. The compact form shows only a summary and a retry
 * button; detailed adds a toggle that reveals the raw issue text.
 */
@Composable
fun ConnectionNotice(vm: MainViewModel, detailed: Boolean = false) {
    // Open or closed state belongs to each call site and resets when the notice leaves the
    // composition.
    val expanded = remember { mutableStateOf(false) }
    vm.connectionIssue?.let { issue ->
        Surface(
            modifier = Modifier.testTag("connection-status"),
            shape = RoundedCornerShape(14.dp),
            color = softBlue.copy(alpha = 0.2f),
        ) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ConnectionNoticeIcon(expanded)
                    // Any issue text containing "404" gets the route wording: "HTTP 404" gives
                    // "Service route unavailable (404)", while "timeout" gives the generic
                    // message.
                    Text(
                        if (issue.contains("404"))
                            "Service route unavailable (404)"
                        else
                            "Service temporarily unavailable",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Disabled while busy so a retry cannot start while another request is
                    // running.
                    IconButton(
                        onClick = remember(vm) { ConnectionNoticeRefresh(vm) },
                        enabled = !vm.busy,
                    ) {
                        Icon(
                            Icons.Outlined.Refresh,
                            contentDescription = "Retry connection",
                        )
                    }
                    if (detailed) {
                        IconButton(
                            onClick = remember(expanded) { { expanded.value = !expanded.value } },
                        ) {
                            Icon(
                                if (expanded.value) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown,
                                contentDescription = if (expanded.value) {
                                    "Hide connection details"
                                } else {
                                    "Show connection details"
                                },
                            )
                        }
                    }
                }
                // Both conditions are needed: in compact form the expanded flag can never be
                // toggled, so the raw text stays hidden.
                if (detailed && expanded.value) {
                    Text(
                        issue,
                        modifier = Modifier.padding(bottom = 12.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
