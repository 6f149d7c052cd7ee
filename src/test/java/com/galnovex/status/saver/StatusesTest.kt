package com.galnovex.status.saver

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.galnovex.status.saver.activities.StatusesActivity
import com.galnovex.status.saver.model.StatusQueryResult.ResultCode
import com.galnovex.status.saver.model.StatusType
import com.galnovex.status.saver.model.StatusType.IMAGE
import com.galnovex.status.saver.model.StatusType.VIDEO
import com.galnovex.status.saver.model.WaClient
import com.galnovex.status.saver.stubs.MediaStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StatusesTest {
    @After fun tearDown() = stopKoin()
    private lateinit var ms: MediaStoreProvider
    private lateinit var a: StatusesActivity
    private val vm get() = ViewModelProvider(a)[WhatSaveViewModel::class.java]

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun until(c: () -> Boolean) { val end = System.currentTimeMillis() + 5000
        while (!c()) { check(System.currentTimeMillis() < end) { "timeout" }; idle(); Thread.sleep(20) } }
    private fun file(n: String, b: String, t: Long) =
        File(TestDevice.statusFolder(WaClient.WHATSAPP), n).apply { writeText(b); setLastModified(t) }

    private fun start(install: Boolean = true, grant: Boolean = true, files: Boolean = true) {
        ms = TestDevice.setUp()
        if (install) TestDevice.install(WaClient.WHATSAPP)
        if (grant) { TestDevice.grantStorage(); TestDevice.grantTree(WaClient.WHATSAPP) }
        if (files) { file("a.jpg", "img-a", 1_000_000); file("b.jpg", "img-bb", 3_000_000)
            file("v.mp4", "video", 2_000_000); file(".h.jpg", "hidden", 4_000_000) }
        a = Robolectric.buildActivity(StatusesActivity::class.java).setup().get(); idle()
    }
    private fun tab(): Fragment = a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.first()
    private fun page(t: StatusType) = tab().childFragmentManager.findFragmentByTag("f${t.ordinal}")!!
    private fun names(t: StatusType) = vm.getStatuses(t).value?.statuses?.map { it.name }
    private fun grid(t: StatusType) = page(t).requireView().findViewById<RecyclerView>(R.id.recycler_view)

    @Test fun browse() {
        start()
        until { vm.getStatuses(VIDEO).value?.code == ResultCode.Success && vm.getStatuses(IMAGE).value?.code == ResultCode.Success }
        assertEquals(listOf("b.jpg", "a.jpg"), names(IMAGE))
        assertEquals(listOf("v.mp4"), names(VIDEO))
        assertEquals(2, grid(IMAGE).adapter!!.itemCount)
        println(vm.getStatuses(IMAGE).value!!.statuses.map { it.fileUri })
    }
}
