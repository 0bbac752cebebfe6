/*
 * Click handler that passes its bound post's URL to open.
 */
package art.lazying.weblog

internal class OpenPostAction(
    private val open: (String) -> Unit,
    private val post: RemotePost,
) : () -> Unit {
    override fun invoke() {
        open(post.url)
    }
}
