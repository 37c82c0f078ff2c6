package dev.dralazo.cyto.ui

import dev.dralazo.cyto.core.ActivityItem

/** Looks up the key of the item at a list position. */
class ItemKeyLookup(
    private val key: (ActivityItem) -> Any?,
    private val items: List<ActivityItem>,
) : (@ParameterName(name = "index") Int) -> Any? {
    /**
     * Index must lie in 0 until items.size, or the list throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
