package listeners

import com.galnovex.status.saver.model.WaClient

interface ClientPermissionHandler {
    /** 1 when the client's statuses can be read, 0 otherwise. */
    fun checkPermission(client: WaClient): Int

    fun showPermissionDialog(client: WaClient)
}
