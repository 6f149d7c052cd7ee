/*
 * Fetches the app's update description over HTTP. provideOkHttp builds a client with a disk cache.
 * provideUpdateService wraps that client in an UpdateService that requests the configured URL on
 * the IO dispatcher, and parseAppUpdateInfo turns the response body into AppUpdateInfo.
 */
package com.galnovex.status.saver.update

import android.content.Context
import com.galnovex.status.saver.R
import com.galnovex.status.saver.StatusSaverApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.IOException

interface UpdateService {
    /**
     * Throws when the server cannot be reached, answers an error or sends incomplete JSON.
     */
    suspend fun fetchLatestUpdate(): AppUpdateInfo
}

fun provideOkHttp(context: Context): OkHttpClient = OkHttpClient.Builder()
    .cache(Cache(File(context.cacheDir, "http_cache"), 1024L * 1024L))
    .build()

fun provideUpdateService(
    client: OkHttpClient,
    url: String = StatusSaverApp.appContext().getString(R.string.update_url)
): UpdateService = object : UpdateService {
    override suspend fun fetchLatestUpdate(): AppUpdateInfo = withContext(Dispatchers.IO) {
        // use closes the response, even when a throw leaves the block.
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Update check failed: HTTP ${response.code}")
            parseAppUpdateInfo(response.body!!.string())
        }
    }
}

/**
 * Each get call throws JSONException when a key is missing or has the wrong type, so a partial
 * document fails instead of filling in defaults.
 */
private fun parseAppUpdateInfo(json: String): AppUpdateInfo {
    val info = JSONObject(json)
    val features = info.getJSONArray("new_features")
    return AppUpdateInfo(
        info.getInt("revisions"),
        info.getInt("minimum_app_version"),
        info.getInt("current_app_version"),
        List(features.length()) { features.getString(it) },
        info.getString("force_update_msg"),
        info.getString("privacy_policy_url")
    )
}
