/*
 * Maps any item, including null, to null, ignoring its argument.
 */
package art.lazying.weblog

object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
