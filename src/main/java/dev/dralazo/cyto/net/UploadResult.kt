/*
 * Value holder pairing an id with its activity URL.
 */
package dev.dralazo.cyto.net

data class UploadResult(
    val id: String,
    val activityUrl: String,
)
