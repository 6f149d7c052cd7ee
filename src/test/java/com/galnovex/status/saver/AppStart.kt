package com.galnovex.status.saver

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galnovex.status.saver.activities.StatusesActivity
import com.galnovex.status.saver.model.WaClient
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (README): launches StatusesActivity on the stand-in device whose storage is the folder
 * -Ddevice.storage (default target/device), with the clients -Ddevice.clients (package names, comma separated)
 * installed and granted, prints the visible texts and saves target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @After fun tearDown() = stopKoin()

    @Test fun start() {
        TestDevice.setUp(File(System.getProperty("device.storage", "target/device")).absoluteFile.apply { mkdirs() })
        System.getProperty("device.clients", "").split(',').filter { it.isNotBlank() }.forEach { name ->
            val client = WaClient.entries.first { it.packageName == name.trim() }
            TestDevice.install(client)
            TestDevice.grantStorage()
            TestDevice.grantTree(client)
        }
        val activity = Robolectric.buildActivity(StatusesActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/screen.png")
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
