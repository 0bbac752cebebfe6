/*
 * Shows a sheet form that either links a new WordPress site or re-verifies an already linked blog,
 * depending on whether an existing blog is given. Every field reads and writes a MutableState
 * holder owned by the caller, so this class keeps no form state of its own. The button hands the
 * values to connect, which calls the view model and then empties the password holder. The view
 * model's busy flag and notice text decide whether the button is enabled and which error appears
 * below it.
 */
package art.lazying.weblog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * A null existing blog means a new connection; a non-null one switches the heading, locks the URL
 * field, hides the name field and routes submission to reconnect.
 */
internal class ConnectSheetContent(private val existing: Blog?, private val open: (String) -> Unit, private val url: MutableState<String>, private val title: MutableState<String>, private val vm: MainViewModel, private val dismiss: () -> Unit, private val username: MutableState<String>, private val password: MutableState<String>) {
  @Composable
  operator fun invoke(
    scope: ColumnScope,
  ) {
    // With imePadding and verticalScroll, the lower fields and the button can still be scrolled
    // into view while the keyboard is open.
    Column(
      modifier = Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 30.dp),
      verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
    SectionTitle(if (existing == null) "Connect your WordPress" else "Verify your WordPress")
    Note("1. Install and activate WeBlog Connector on your own site.\n2. In WordPress → Users → Profile, create an application password.\n3. Enter your WordPress account below to verify access.")
    TextButton(onClick = { open("https://plugin-site.example/connector") }) {
      Text("Get WeBlog Connector")
    }
    // The site address can only be edited when connecting a new blog.
    OutlinedTextField(
      value = url.value,
      onValueChange = { url.value = it },
      modifier = Modifier.fillMaxWidth(),
      enabled = existing == null,
      label = { Text("WordPress site URL") },
      placeholder = { Text("https://yoursite.example") },
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
      singleLine = true,
    )
    // Only a new connection asks for a blog name, because reconnect is never given the title.
    if (existing == null)  {
        OutlinedTextField(
          value = title.value,
          onValueChange = { title.value = it },
          modifier = Modifier.fillMaxWidth(),
          label = { Text("Blog name") },
          singleLine = true,
        )
    }
    OutlinedTextField(
      value = username.value,
      onValueChange = { username.value = it },
      modifier = Modifier.fillMaxWidth(),
      label = { Text("WordPress username") },
      singleLine = true,
    )
    // The password is masked on screen, and unlike the other fields it is later passed on without
    // trimming.
    OutlinedTextField(
      value = password.value,
      onValueChange = { password.value = it },
      modifier = Modifier.fillMaxWidth(),
      label = { Text("Application password") },
      visualTransformation = PasswordVisualTransformation(),
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
      singleLine = true,
    )
    Note("These are your WordPress credentials, separate from your WeBlog login. The application password is sent securely to your WeBlog server and is not saved on this device.")
    if (existing != null)  {
        Note("This verifies the same site and keeps its post links. Resolve any pending publication before reconnecting.")
    }
    // The button is enabled only when the view model is idle and URL, username and password are
    // non-blank; the name is not checked. For example, a URL of "   " leaves it disabled, while an
    // empty name still allows submission.
    Primary("Verify connection", Icons.Outlined.Link, !vm.busy && url.value.isNotBlank() && username.value.isNotBlank() && password.value.isNotBlank(), { connect(existing, vm, dismiss, url, username, password, title) })
    // When the view model holds no notice, no error text is shown.
    vm.notice?.let { notice ->
      Text(notice, color = MaterialTheme.colorScheme.error)
    }
    }
  }

  // Connects a new blog or re-verifies an existing one, then clears the entered password.
  private fun connect(existing: Blog?, vm: MainViewModel, dismiss: () -> Unit, url: MutableState<String>, username: MutableState<String>, password: MutableState<String>, title: MutableState<String>) {
    if (existing == null)  {
        // URL, username and name are trimmed, but the password is sent exactly as typed.
        vm.connect(url.value.trim(), username.value.trim(), password.value, title.value.trim(), dismiss)
    } else  {
        vm.reconnect(existing, username.value.trim(), password.value, dismiss)
    }
    // The password is cleared once either call returns, whatever the outcome, so a retry needs it
    // typed again.
    password.value = ""
  }
}
