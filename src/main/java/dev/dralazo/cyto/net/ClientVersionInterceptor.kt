package dev.dralazo.cyto.net

import okhttp3.Interceptor
import okhttp3.Response

/** Request header carrying the client version. */
const val CLIENT_VERSION_HEADER = "x-cyto-client-version"

/** Sends [version] with every request, so the server can answer 426 to a build it no longer supports. */
class ClientVersionInterceptor(private val version: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header(CLIENT_VERSION_HEADER, version).build())
}
