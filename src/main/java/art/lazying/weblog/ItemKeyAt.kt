/*
 * Turns a per-item key function into an index-based lookup over items; an index outside items
 * throws.
 */
package art.lazying.weblog

class ItemKeyAt<T>(
    val key: (T) -> Any?,
    val items: List<T>,
): (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
