package dev.dralazo.cyto.ui

import android.content.Context

import dev.dralazo.cyto.net.Network

/**
 * Sign-out: log out on the server, clear the local cookie jar, then hand
 * back to navigation.
 */
internal suspend fun logOut(context: Context, onSignedOut: () -> Unit) {
    // If the server call throws, cookies stay and navigation never runs.
    Network.api(context).logout()
    Network.cookieJar(context).clear()
    onSignedOut()
}
