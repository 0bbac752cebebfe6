package art.lazying.weblog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

val ink = Color(0xFF1C1B1F)
val muted = Color(0xFF5F5D66)
val line = Color(0xFFDAD6CC)
val mist = Color(0xFFEDE9E0)
val paper = Color(0xFFF7F4EC)
val blue = Color(0xFF2F5ED8)
val softBlue = Color(0xFF9DB7F5)
private val danger = Color(0xFFB3261E)

@Composable
fun WeBlogTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = blue,
            onPrimary = Color.White,
            secondaryContainer = softBlue,
            background = paper,
            surface = paper,
            onSurface = ink,
            onSurfaceVariant = muted,
            outline = line,
            error = danger,
        ),
        content = content,
    )
}

@Composable
fun PaperCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = Color.White,
        border = BorderStroke(1.dp, line),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
fun Note(text: String) = Text(text, color = muted, style = MaterialTheme.typography.bodyMedium)

@Composable
fun SectionTitle(text: String) = Text(text, color = ink, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)

@Composable
fun Primary(label: String, icon: ImageVector, enabled: Boolean = true, action: () -> Unit) {
    Button(
        action,
        Modifier.fillMaxWidth().heightIn(min = 52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = blue, disabledContainerColor = line, disabledContentColor = muted),
    ) {
        Icon(icon, null)
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}

@Composable
fun Badge(text: String, colour: Color = mist) {
    Surface(shape = RoundedCornerShape(8.dp), color = colour) {
        Text(text, Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = ink, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
fun SettingsActionRow(
    label: String,
    icon: ImageVector,
    enabled: Boolean = true,
    detail: String? = null,
    destructive: Boolean = false,
    action: () -> Unit,
) {
    Surface(Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = action), color = Color.Transparent) {
        SettingsActionRowContent(icon, if (destructive) danger else blue, enabled, destructive, label, detail)()
    }
}

@Composable
fun EmptyState(title: String, detail: String) {
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = ink, style = MaterialTheme.typography.titleMedium)
        Note(detail)
    }
}

/** Markdown shown as text: headings larger, list items with a bullet, blank lines as gaps. */
@Composable
fun MarkdownPreview(markdown: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        markdown.lines().forEach { raw ->
            val text = raw.trim()
            when {
                text.isEmpty() -> Unit
                text.startsWith("#") -> Text(text.trimStart('#').trim(), color = ink, style = MaterialTheme.typography.titleLarge)
                text.startsWith("- ") || text.startsWith("* ") -> Text("• " + text.drop(2), color = ink, style = MaterialTheme.typography.bodyLarge)
                else -> Text(text, color = ink, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}

/** Labels the blog and settings screens hand to buttons and fields. */
object Labels {
    val recoverPublication: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("Recover publication") }
    val invitationCode: @Composable () -> Unit = { Text("Invitation code") }
}
