package dev.dralazo.cyto.core

/**
 * The home list's one screen state, derived from its two live sources combined
 * (on-this-phone recordings + the account fetch) so the view renders exactly
 * one of three things instead of branching on its own.
 */
sealed interface ActivityListState {
    /**
     * Either source may still add items, so nothing can be called empty yet.
     */
    data object Loading : ActivityListState
    data object Empty : ActivityListState
    data class Ready(val activities: List<ActivityItem>) : ActivityListState
}
