/*
 * Binds the locally stored rides to one account email held in private shared preferences, and
 * clears every Room table on the IO dispatcher before saving a different owner.
 */
package dev.dralazo.cyto.data

import android.content.Context
import androidx.core.content.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LocalRideOwner {

    private const val PREFERENCES = "cyto-account"
    private const val OWNER = "local-ride-owner"

    /** Records [email] as owner of the local rides, wiping the database when the owner changes. */
    suspend fun claim(context: Context, email: String) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val previous = preferences.getString(OWNER, null)
        // A first claim with no stored owner also wipes, while emails differing only in letter
        // case keep the data.
        if (previous == null || !previous.equals(email, ignoreCase = true)) {
            withContext(Dispatchers.IO) { CytoDatabase.get(context).clearAllTables() }
        }
        preferences.edit { putString(OWNER, email) }
    }
}
