/*
 * Application class that keeps a static reference to itself and starts Koin with the app context
 * and the modules list. It also reads its own version name and code from the package info.
 */
package com.galnovex.status.saver

import android.app.Application
import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.galnovex.status.saver.extensions.getPackageInfoOrThrow
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class StatusSaverApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // This is set before Koin starts, so code run during startup can already call getInstance.
        // Any access before onCreate throws, because the field is lateinit.
        instance = this
        startKoin {
            androidContext(this@StatusSaverApp)
            modules(modules)
        }
    }

    fun getVersionName(): String? = packageManager.getPackageInfoOrThrow().versionName

    /**
     * The long version code is narrowed to Int, keeping only its low 32 bits.
     */
    fun getVersionCode(): Int = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfoOrThrow()).toInt()

    companion object {
        private lateinit var instance: StatusSaverApp

        @JvmStatic
        fun getInstance(): StatusSaverApp = instance

        @JvmStatic
        fun appContext(): Context = instance.applicationContext
    }
}
