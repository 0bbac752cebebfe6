package art.lazying.weblog

// Content type for lazy list items: always null.
internal object NullItemType : (Any?) -> Nothing? {
    /**
     * Returning null puts every item in the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
