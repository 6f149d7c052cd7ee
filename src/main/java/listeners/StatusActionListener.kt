package listeners

import com.galnovex.status.saver.model.Status

interface StatusActionListener {
    fun onPreviewClick(status: Status)
    fun onSaveClick(status: Status)
    fun onShareClick(status: Status)

    /**
     * Only pages that list deletable (saved) statuses act on this.
     */
    fun onDeleteClick(status: Status) {}

    fun onStatusesChanged(changed: Boolean)
}
