package dev.dralazo.cyto.net

import android.content.Context
import dev.dralazo.cyto.BuildConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** Lazily created, process-wide network singletons. */
object Network {
    // A run or a test may point the app at another server before the first [api] call.
    @Volatile
    var apiBaseUrl = "https://api.app.example"
    val webBaseUrl = "https://app.example"

    @Volatile
    private var jar: PersistentCookieJar? = null

    @Volatile
    private var api: CytoApi? = null

    fun cookieJar(context: Context): PersistentCookieJar =
        jar ?: synchronized(this) {
            // Keeps only the application context, so an Activity is never retained.
            jar ?: PersistentCookieJar(context.applicationContext).also { jar = it }
        }

    fun api(context: Context): CytoApi =
        api ?: synchronized(this) {
            api ?: CytoApi(
                client = OkHttpClient.Builder()
                    .cookieJar(cookieJar(context))
                    .addInterceptor(ClientVersionInterceptor(BuildConfig.VERSION_NAME))
                    .callTimeout(120, TimeUnit.SECONDS)
                    .build(),
                baseUrl = apiBaseUrl,
            ).also { api = it }
        }
}
