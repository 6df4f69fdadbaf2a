/*
 * Caches allowed event and trait names parsed from a JSON config stored in shared preferences
 * under braze_json_config. Each getter reparses the stored JSON whenever its list is empty.
 * updateList parses new JSON and saves it together with the session timeout, and clearWhiteList
 * wipes both the stored JSON and the in-memory lists. The getters return the cached lists
 * themselves, not copies.
 */
package com.renlalio.trident.app.services.labeling

import android.content.SharedPreferences
import com.renlalio.trident.app.startup.Bootstrapper
import org.json.JSONObject

object BrazeConfigList {
    private val TAG = BrazeConfigList::class.java.name

    private var brazeAllowedEventsList = ArrayList<String>()
    private var brazeAllowedTraitsList = ArrayList<String>()

    fun clearWhiteList() {
        val shp = Bootstrapper.sharedPreferences()
        val editor = shp.edit()
        editor.putString("braze_json_config", "")
        // commit writes synchronously, so the blank config is stored before the lists are emptied.
        editor.commit()

        // Clear current events and traits lists
        brazeAllowedEventsList.clear()
        brazeAllowedTraitsList.clear()
    }

    fun getAllowedEventsList(): ArrayList<String> {
        // A non-empty cache is returned as it is. An empty one, including one from a config whose
        // allowedEvents array was empty, triggers a reparse and a save on every call.
        if (brazeAllowedEventsList.isNotEmpty()) return brazeAllowedEventsList

        val shp = Bootstrapper.sharedPreferences()
        val json = shp.getString("braze_json_config", "")
        json?.let {
            if (it.isNotEmpty()) {
                updateList(json)
            }
        }
        return brazeAllowedEventsList
    }

    fun getAllowedTraitsList(): ArrayList<String> {
        if (brazeAllowedTraitsList.isNotEmpty()) return brazeAllowedTraitsList
        val shp = Bootstrapper.sharedPreferences()
        val json = shp.getString("braze_json_config", "")
        json?.let {
            if (it.isNotEmpty()) {
                updateList(json)
            }
        }
        return brazeAllowedTraitsList
    }

    fun getSessionTimeout(): Int {
        val shp = Bootstrapper.sharedPreferences()
        // Returns 0 until a config carrying sessionTimeoutMinutes has been saved.
        val timeout = shp.getInt("braze_timeout", 0)
        return timeout
    }

    fun init() {
        val shp: SharedPreferences = Bootstrapper.sharedPreferences()
        val json = shp.getString("braze_json_config", "")

        json?.let {
            if (it.isNotEmpty()) {
                updateList(json)
            }
        }
    }

    fun updateList(jsonString: String) {
        // Any failure, such as malformed JSON or a non-integer timeout, is swallowed. List entries
        // added before the failure remain, and nothing is saved.
        try {
            val obj = JSONObject(jsonString)

            // Without sessionTimeoutMinutes nothing is parsed or saved, so a config lacking it
            // leaves both the lists and the preferences untouched.
            if (obj.has("sessionTimeoutMinutes")) {
                val shp: SharedPreferences = Bootstrapper.sharedPreferences()

                val debugTimeout = shp.getInt("debug_braze_timeout", 0)

                // A positive debug override wins. With debug_braze_timeout 5 and
                // sessionTimeoutMinutes 30, braze_timeout becomes 5 while
                // braze_labeling_session_timeout stays 30.
                val timeout = if (debugTimeout > 0 ) {
                    debugTimeout
                } else {
                    obj.getInt("sessionTimeoutMinutes")
                }

                // A missing array keeps the previous list, and a present one replaces it entirely.
                if (obj.has("allowedEvents")) {
                    val arr =  obj.getJSONArray("allowedEvents")
                    // Clear current lists if any
                    brazeAllowedEventsList.clear()

                    for (i in 0 until arr.length()) {
                        brazeAllowedEventsList.add(arr.getString(i))
                    }
                }

                if (obj.has("allowedTraits")) {
                    val arrTraits =  obj.getJSONArray("allowedTraits")
                    // Clear current lists if any
                    brazeAllowedTraitsList.clear()

                    for (i in 0 until arrTraits.length()) {
                        brazeAllowedTraitsList.add(arrTraits.getString(i))
                    }
                }

                val editor = shp.edit()
                editor.putString("braze_json_config", jsonString)
                    .putInt("braze_timeout", timeout)
                    .putInt("braze_labeling_session_timeout", obj.getInt("sessionTimeoutMinutes"))
                // apply saves asynchronously, unlike the commit in clearWhiteList.
                editor.apply()
            }

        } catch (e: Throwable) {
            // Parsing errors are ignored
        }
    }
}
