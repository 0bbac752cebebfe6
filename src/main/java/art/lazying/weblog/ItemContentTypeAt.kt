/*
 * Turns a per-item content-type function into an index-based lookup over items; an index outside
 * items throws.
 */
package art.lazying.weblog

class ItemContentTypeAt<T>(
    val contentType: (T) -> Any?,
    val items: List<T>,
): (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
