/*
 * Shows the blog's title as text, or "WordPress" when the title is blank or whitespace-only.
 */
package art.lazying.weblog

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class BlogTitleText(
    val blog: Blog,
): @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(text = blog.title.ifBlank { "WordPress" })
    }
}
