package dev.dralazo.cyto.core

/** Where an activity stands with regard to the user's account. */
enum class ActivitySync {
    /** In the user's account. */
    Synced,

    /** Being uploaded. */
    Uploading,

    /** Recorded here and not in the account. */
    OnThisPhone,
}
