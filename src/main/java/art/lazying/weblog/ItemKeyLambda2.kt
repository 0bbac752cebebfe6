package art.lazying.weblog

class ItemKeyLambda2(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    /**
     * Key of the item at position p1; an out-of-range p1 throws.
     */
    override fun invoke(p1: Int): Any {
        return key.invoke(items.get(p1))
    }
}
