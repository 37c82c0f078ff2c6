/*
 * Chooses retry text for a transient outcome: null status blames the connection, any status blames
 * the server.
 */
package dev.dralazo.cyto.ui

import dev.dralazo.cyto.net.ApiOutcome

fun transientMessage(outcome: ApiOutcome.Transient): String =
    if (outcome.status == null) {
        "Could not reach Cyto. Check your connection and try again."
    } else {
        "Cyto is having trouble right now. Please try again in a moment."
    }
