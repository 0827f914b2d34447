/*
 * Converts a string map to an Android Bundle and back, keeping entry order through a key list
 * stored under a reserved key.
 */
package com.epson.photopicker.data.helper

import android.os.Bundle

object Utils {
    @JvmStatic
    fun mapToBundle(map: Map<String, String>): Bundle {
        val bundle = Bundle()
        // Key order is stored so that bundleToMap can restore it.
        val keys = ArrayList<String>(map.size)
        keys.addAll(map.keys)
        bundle.putStringArrayList(KEY_ORDER, keys)
        map.forEach { entry ->
            bundle.putString(entry.key, entry.value)
        }
        return bundle
    }

    @JvmStatic
    fun bundleToMap(bundle: Bundle): LinkedHashMap<String, String> {
        val returnValue = LinkedHashMap<String, String>()
        val keys = bundle.getStringArrayList(KEY_ORDER)
        // A Bundle without the list falls back to the Bundle's own key order and skips the
        // reserved key.
        if (keys != null) {
            keys.forEach {
                // Keys whose value is missing or not a String are dropped, so the map can be
                // smaller than the list.
                bundle.getString(it)?.let { value -> returnValue[it] = value }
            }
        } else {
            bundle.keySet().forEach {
                if (it != KEY_ORDER) {
                    bundle.getString(it)?.let { value -> returnValue[it] = value }
                }
            }
        }
        return returnValue
    }

    private const val KEY_ORDER = "__order__"
}
