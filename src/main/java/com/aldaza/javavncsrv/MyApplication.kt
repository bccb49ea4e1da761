/*
 * Keeps the application context in a static field. Because appContext is lateinit, calling
 * getContext before onCreate throws.
 */
package com.aldaza.javavncsrv

import android.app.Application
import android.content.Context

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }

    companion object {
        lateinit var appContext: Context

        @JvmStatic
        fun getContext(): Context = appContext
    }
}
