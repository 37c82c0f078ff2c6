package dev.dralazo.cyto.net

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The process-wide "this build is no longer supported" signal. Once
 * [refuse] has been called it stays set; there's no path back.
 */
object UpdateGate {
    private val refused = MutableStateFlow(false)
    val updateRequired: StateFlow<Boolean> = refused.asStateFlow()

    /**
     * Repeated calls don't re-emit: StateFlow skips equal values, so collectors see true once.
     */
    fun refuse() {
        refused.value = true
    }
}
