/*
 * Stores the running Application and its context in static fields when onCreate runs, so other
 * code can reach them afterwards.
 */
package com.vt.vidcrabber

import android.app.Application
import android.content.Context

class AppApplication : Application() {
    companion object {
        lateinit var instance: AppApplication
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        context = applicationContext
    }
}
