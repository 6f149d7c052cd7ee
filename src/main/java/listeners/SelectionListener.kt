/*
 * Receives a multi-selection menu item click together with the selected statuses.
 */
package listeners

import android.view.MenuItem
import com.galnovex.status.saver.model.Status

interface SelectionListener {
    fun onMultiSelectionItemClick(item: MenuItem, selection: List<Status>)
}
