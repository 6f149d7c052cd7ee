package com.galnovex.status.saver

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.galnovex.status.saver.model.StatusType
import com.galnovex.status.saver.model.WaClient
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start (README): launches StatusesActivity on the stand-in device whose storage is the folder
 * -Ddevice.storage (default target/device), with the clients -Ddevice.clients (package names, comma separated)
 * installed and granted, waits until the statuses have answered and the thumbnails on screen have their pictures
 * (ten seconds at most), prints the texts on screen and saves target/screen.png. Not part of the test run.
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
        val activity = TestDevice.launch().get()
        val viewModel = activity.getViewModel<WhatSaveViewModel>()
        val root = activity.window.decorView
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end && !isSettled(viewModel, root)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        shownViews(root).filterIsInstance<TextView>().filter { it.text.isNotBlank() }.forEach { println(it.text) }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/screen.png")
    }

    /** The statuses' queries have answered and every thumbnail on screen has its picture. */
    private fun isSettled(viewModel: WhatSaveViewModel, root: View): Boolean {
        val answered = StatusType.entries.all { viewModel.getStatuses(it).value?.isLoading == false }
        val thumbnails = shownViews(root).filter { it.id == R.id.thumbnail }
        return answered && thumbnails.all { (it as ImageView).drawable != null }
    }

    /** The views that are shown and have a visible rectangle on the screen, so off-screen pages are left out. */
    private fun shownViews(view: View): List<View> {
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return emptyList()
        val children = if (view is ViewGroup) (0 until view.childCount).flatMap { shownViews(view.getChildAt(it)) } else emptyList()
        return listOf(view) + children
    }
}
