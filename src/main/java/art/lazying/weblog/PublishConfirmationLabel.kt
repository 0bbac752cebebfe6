/*
 * Renders the confirm label in a button row: "Confirm new post" when the post has no wordpress_id,
 * otherwise "Confirm update".
 */
package art.lazying.weblog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
internal class PublishConfirmationLabel(private val post: Post) {
    @Suppress("ParameterName", "FunctionName")
    @Composable
    operator fun RowScope.invoke() {
        Text(if (post.wordpress_id == null) "Confirm new post" else "Confirm update")
    }
}
