package utils

import android.content.Context
import com.galnovex.status.saver.extensions.getPackageInfoOrThrow
import com.galnovex.status.saver.model.WaClient

object ClientLoader {

    fun getInstalledClients(context: Context): List<WaClient> = WaClient.entries.filter {
        runCatching { context.packageManager.getPackageInfoOrThrow(it.packageName) }.isSuccess
    }

    /** The given clients whose statuses can be read now. */
    fun resolveClients(clients: List<WaClient>, context: Context): List<WaClient> =
        clients.filter { it.hasPermissions(context) }

    /** The default client, stored by package name; null when none is set. */
    fun loadClient(context: Context): WaClient? {
        val packageName = context.prefs.getString(PreferencesHelper.DEFAULT_CLIENT, null)
        return WaClient.entries.firstOrNull { it.packageName == packageName }
    }

    fun saveClient(context: Context, client: WaClient?) {
        context.prefs.edit().putString(PreferencesHelper.DEFAULT_CLIENT, client?.packageName).apply()
    }
}

/** The default client if it is installed, else the first installed one. */
fun Context.findClient(): WaClient? {
    val installed = ClientLoader.getInstalledClients(this)
    return ClientLoader.loadClient(this)?.takeIf { it in installed } ?: installed.firstOrNull()
}
