package listeners

import com.galnovex.status.saver.model.WaClient

interface ClientSelectionListener {
    fun onClientSelected(client: WaClient)

    /** 1 for the selected client, 2 for any other. */
    fun selectionState(client: WaClient): Int
}
