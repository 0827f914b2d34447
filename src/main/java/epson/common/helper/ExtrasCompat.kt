/*
 * Reads typed Parcelable and Serializable values from Bundles and Intents. On API 33 (TIRAMISU)
 * and later it uses the getters that take the class, and on older versions it uses the deprecated
 * untyped getters. Unchecked casts turn the results into the generic type. Each method is a
 * stateless static call with no shared state, and each returns null when the key is absent.
 */
package epson.common.helper

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

object ExtrasCompat {
    // api33で インターフェース変更
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T : Parcelable> getParcelableArrayListCompat(bundle: Bundle, key: String, clazz: Class<T>): ArrayList<T?>? {
        var mediaMetadataListIntent: ArrayList<T?>?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mediaMetadataListIntent = bundle.getParcelableArrayList(
                key,
                clazz
            )
        } else {
            @Suppress("DEPRECATION")
            mediaMetadataListIntent = bundle.getParcelableArrayList<T>(key) as ArrayList<T?>?
        }
        return mediaMetadataListIntent
    }

    // api33で インターフェース変更
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T : Parcelable> getParcelableArrayExtraCompat(
        intent: Intent,
        key: String,
        clazz: Class<T>
    ): Array<T>? {
        var mediaMetadataListIntent: Array<out Parcelable?>?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mediaMetadataListIntent = intent.getParcelableArrayExtra(key, clazz)
        } else {
            @Suppress("DEPRECATION")
            mediaMetadataListIntent = intent.getParcelableArrayExtra(key)?.let { src ->
                (java.lang.reflect.Array.newInstance(clazz, src.size) as Array<T?>)
                    .also { System.arraycopy(src, 0, it, 0, src.size) }
            }
        }
        // Both branches meet in Array<out Parcelable?>; this unchecked cast hands callers
        // Array<T>.
        return mediaMetadataListIntent as Array<T>?
    }

    @JvmStatic
    fun <T : Parcelable> getParcelableCompat(bundle: Bundle, key: String, clazz: Class<T>): T? {
        val value: T?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            value = bundle.getParcelable(key, clazz)
        } else {
            // clazz is not used below API 33; T is inferred from the return type without a check.
            @Suppress("DEPRECATION")
            value = bundle.getParcelable(key)
        }
        return value
    }

    @JvmStatic
    fun <T : Parcelable> getParcelableArrayListExtraCompat(
        intent: Intent,
        key: String,
        clazz: Class<T>
    ): ArrayList<T>? {
        var value: ArrayList<T>?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            value = intent.getParcelableArrayListExtra(key, clazz)
        } else {
            // Like the Bundle getter above, this branch never looks at clazz, so the element type
            // is not verified.
            @Suppress("DEPRECATION")
            value = intent.getParcelableArrayListExtra(key)
        }
        return value
    }

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T : Serializable> getSerializableExtraCompat(intent: Intent, key: String, clazz: Class<T>): T? {
        val value: T?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            value = intent.getSerializableExtra(key, clazz)
        } else {
            @Suppress("DEPRECATION")
            value = intent.getSerializableExtra(key) as T?
        }
        return value
    }
}
