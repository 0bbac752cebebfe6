/*
 * Key function that returns null for every item, so no item gets an explicit key.
 */
package art.lazying.weblog

object NoItemKey: (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
