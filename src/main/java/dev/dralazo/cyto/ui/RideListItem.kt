package dev.dralazo.cyto.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import dev.dralazo.cyto.core.ActivityItem
import dev.dralazo.cyto.ui.components.ActivityCard

/** One ride row; tapping it hands the ride to [onOpen]. */
@Composable
private fun LazyItemScope.RideListItem(
    item: ActivityItem,
    onOpen: (ActivityItem) -> Unit,
) {
    // The lambda captures this row's item, so onOpen receives exactly the tapped ride.
    ActivityCard(
        model = cardModel(item),
        onClick = { onOpen(item) },
    )
}
