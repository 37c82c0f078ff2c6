/*
 * Defines five sync states, each with a fixed English label; inList maps Synced to null and
 * returns every other state unchanged.
 */
package dev.dralazo.cyto.ui.components

enum class SyncState {
    OnThisPhone,
    Uploading,
    Synced,
    UploadFailed,
    AddedByHand;

    /**
     * The when covers every state, so adding a state won't compile until it gets a label.
     */
    val label: String
        get() = when (this) {
            OnThisPhone -> "On this phone"
            Uploading -> "Uploading"
            Synced -> "Synced"
            UploadFailed -> "Upload failed"
            AddedByHand -> "Added by hand"
        }

    /**
     * Returns null for [Synced]; any other state is returned unchanged.
     */
    fun inList(): SyncState? = when (this) {
        Synced -> null
        else -> this
    }
}
