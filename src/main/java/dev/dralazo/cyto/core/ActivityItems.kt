package dev.dralazo.cyto.core

/**
 * Merges the two activity sources into the one list — the home list holds one
 * entry an activity, recorded on this phone gives way to its uploaded copy
 * (a recording carries the [ActivityItem.key] of its upload). Order is newest
 * first.
 */
object ActivityItems {
    fun merge(
        onThisPhone: List<ActivityItem>,
        inYourAccount: List<ActivityItem>,
    ): List<ActivityItem> {
        // Keys of uploaded copies, held in a set so each recording's lookup is constant time.
        val uploadedKeys = inYourAccount.mapTo(LinkedHashSet()) { it.key }
        // A recording stays when it has no upload key or its upload isn't in the fetched list yet,
        // so it never vanishes before its copy arrives.
        val visibleRecordings = onThisPhone.filter { recording ->
            recording.uploadedKey == null || recording.uploadedKey !in uploadedKeys
        }
        // The sort is stable, so on equal start times recordings stay ahead of account items.
        return (visibleRecordings + inYourAccount)
            .sortedByDescending { it.startedAtEpochMillis }
    }

    /**
     * The list's one screen state, folded from what the two live sources have
     * delivered so far. [onThisPhone] null means its first emission hasn't
     * arrived yet; [inYourAccount] null means the account fetch hasn't resolved
     * — either way an empty-looking list isn't trustworthy yet, so it stays
     * [ActivityListState.Loading] until [accountSettled] (first fetch resolved)
     * passes.
     */
    fun listState(
        onThisPhone: List<ActivityItem>?,
        inYourAccount: List<ActivityItem>?,
        accountSettled: Boolean,
    ): ActivityListState {
        if (onThisPhone == null) return ActivityListState.Loading
        // Before the account fetch resolves, phone recordings alone are shown.
        val merged = if (inYourAccount != null) merge(onThisPhone, inYourAccount) else onThisPhone
        return when {
            merged.isNotEmpty() -> ActivityListState.Ready(merged)
            // Empty only once the first fetch resolved; before that an empty list stays Loading.
            accountSettled -> ActivityListState.Empty
            else -> ActivityListState.Loading
        }
    }
}
