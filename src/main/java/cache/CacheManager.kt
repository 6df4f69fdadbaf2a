/*
 * Empties the app's cache directory, deleting each entry with its subfolders; a null listing
 * deletes nothing.
 */
package cache

import com.renlalio.trident.app.TridentMainApplication

/** The app's cached files. */
object CacheManager {
    fun clearCache() {
        TridentMainApplication.appContext().cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
