package dev.dralazo.cyto.ui

import dev.dralazo.cyto.core.ActivityItem

/** Looks up the content type of the item at a list position. */
class ItemContentTypeLookup(
    private val contentType: (ActivityItem) -> Any?,
    private val items: List<ActivityItem>,
) : (@ParameterName(name = "index") Int) -> Any? {
    /**
     * No bounds check here; index must lie within 0 until items.size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
