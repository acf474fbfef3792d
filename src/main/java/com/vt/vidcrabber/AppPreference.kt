/*
 * Wraps a private SharedPreferences file named after this class, with string and boolean read and
 * write helpers. Each write commits in the background through apply().
 */
package com.vt.vidcrabber

import android.content.Context
import android.content.SharedPreferences

class AppPreference {
    /**
     * Set in the constructor body, which runs after TAG is initialized, so the file name is
     * already available.
     */
    private var mPreference: SharedPreferences
    private val TAG = AppPreference::class.java.simpleName

    constructor(mContext: Context) {
        mPreference = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE)
    }

    fun writeString(tag: String, data: String?) {
        mPreference.edit().putString(tag, data).apply()
    }

    /**
     * Returns null when the key was never written or has been cleared.
     */
    fun readString(tag: String): String? {
        return mPreference.getString(tag, null)
    }

    fun writeBoolean(tag: String, data: Boolean) {
        mPreference.edit().putBoolean(tag, data).apply()
    }

    /**
     * A missing key reads as false. The overload below lets the caller choose the default instead.
     */
    fun readBoolean(tag: String): Boolean {
        return mPreference.getBoolean(tag, false)
    }

    fun readBoolean(tag: String, defaultValue: Boolean): Boolean {
        return mPreference.getBoolean(tag, defaultValue)
    }

    fun clear(tag: String) {
        mPreference.edit().remove(tag).apply()
    }
}
