package dev.dralazo.cyto.ui

/** Yields no value for any item. */
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument entirely, so even a null item yields null.
     */
    override fun invoke(item: Any?): Any? = null
}
