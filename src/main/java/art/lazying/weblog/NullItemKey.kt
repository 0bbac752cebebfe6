package art.lazying.weblog

object NullItemKey : Function1<Any?, Any?> {
    /**
     * Always returns null, whichever item is passed in.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
