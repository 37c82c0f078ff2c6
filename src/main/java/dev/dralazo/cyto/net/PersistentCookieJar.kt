package dev.dralazo.cyto.net

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

const val FLUX_SESSION_COOKIE_NAME = "dralazo_flux_session"

/**
 * Keeps the session cookie in shared preferences so the user stays signed in
 * across cold starts. Only the cookie named [FLUX_SESSION_COOKIE_NAME] is
 * persisted; it is sent back with every request.
 */
class PersistentCookieJar(context: Context) : CookieJar {
    private val preferences: SharedPreferences = context.getSharedPreferences("cyto-session", Context.MODE_PRIVATE)

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Every other cookie is dropped, and a response without this one leaves the stored session
        // untouched.
        val cookie = cookies.firstOrNull {
            it.name == FLUX_SESSION_COOKIE_NAME
        } ?: return
        preferences.edit().putString(STORED_COOKIE, cookie.toString()).apply()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val value = preferences.getString(STORED_COOKIE, null) ?: return emptyList()
        // Cookie.parse returns null when the stored domain doesn't match this URL, so nothing is
        // sent.
        return listOfNotNull(Cookie.parse(url, value))
    }

    /**
     * Only checks that a cookie is stored, not that the server still accepts it.
     */
    fun hasSession(): Boolean = preferences.contains(STORED_COOKIE)

    fun clear() {
        preferences.edit().remove(STORED_COOKIE).apply()
    }

    private companion object {
        const val STORED_COOKIE = "session"
    }
}
