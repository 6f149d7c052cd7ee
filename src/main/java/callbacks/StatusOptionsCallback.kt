/*
 * Receives the action picked from a single status's options menu.
 */
package callbacks

import com.galnovex.status.saver.model.Status

interface StatusOptionsCallback {
    fun onSave(status: Status)
    fun onDelete(status: Status)
    fun onShare(status: Status)
    fun onCopy(status: Status)
}
