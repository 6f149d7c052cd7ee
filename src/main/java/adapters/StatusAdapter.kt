/*
 * Shows statuses as checkable cards with a thumbnail, a saved badge and a save button. It runs
 * multi-selection by acting as its own ActionMode callback. A long press selects the status and
 * starts the mode. While the mode runs, taps and long presses toggle statuses. The mode ends when
 * the selection empties, when clearSelection runs or when a new list is submitted. Every way out
 * passes through onDestroyActionMode, which is the only place that clears the whole selection.
 */
package adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import callbacks.StatusOptionsCallback
import com.bumptech.glide.Glide
import com.galnovex.status.saver.R
import com.galnovex.status.saver.extensions.copyToClipboard
import com.galnovex.status.saver.extensions.getStatusUri
import com.galnovex.status.saver.extensions.showStatusOptions
import com.galnovex.status.saver.model.SavedStatus
import com.galnovex.status.saver.model.Status
import com.google.android.material.card.MaterialCardView
import listeners.SelectionListener
import listeners.StatusActionListener

/**
 * A tap previews a status; a long press starts selection mode, an action mode on the activity
 * with the selection menu, where taps toggle statuses.
 */
class StatusAdapter(
    private val activity: AppCompatActivity,
    private val listener: StatusActionListener,
    private val selectionListener: SelectionListener,
) : RecyclerView.Adapter<StatusAdapter.ViewHolder>(), ActionMode.Callback, StatusOptionsCallback {

    private var statuses: List<Status> = emptyList()
    /**
     * The set is insertion-ordered, so onActionItemClicked hands statuses over in the order they
     * were picked. Membership also decides each card's checked state.
     */
    private val selection = LinkedHashSet<Status>()
    /**
     * This is non-null exactly while selection mode runs, and the click handlers branch on it.
     */
    private var actionMode: ActionMode? = null

    /**
     * Replaces the list; a running selection ends, as its statuses are gone.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun submitStatuses(list: List<Status>) {
        // Finishing the mode first clears the old selection and redraws, before the list is
        // swapped.
        clearSelection()
        statuses = list
        notifyDataSetChanged()
    }

    fun clearSelection() {
        // ActionMode.finish calls onDestroyActionMode, which does the clearing. With no running
        // mode this does nothing.
        actionMode?.finish()
    }

    /**
     * A save that saved every status it was given ends the selection.
     */
    fun setAllSaved(allSaved: Boolean) {
        if (allSaved) clearSelection()
    }

    override fun getItemCount(): Int = statuses.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_status, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val status = statuses[position]
        Glide.with(holder.thumbnail).load(status.fileUri).centerCrop().into(holder.thumbnail)
        holder.card.isChecked = status in selection
        holder.savedBadge.isVisible = status.isSaved
        // A SavedStatus never shows the save button, while the badge follows isSaved alone.
        holder.saveButton.isVisible = status !is SavedStatus
    }

    private fun toggle(position: Int) {
        val status = statuses[position]
        // remove returns false when the status was absent, so one call both removes and detects.
        // For example, tapping a third card makes the size 3, and tapping it again brings it back
        // to 2.
        if (!selection.remove(status)) selection.add(status)
        notifyItemChanged(position)
        // An empty selection ends the mode. Otherwise invalidate reruns onPrepareActionMode to
        // refresh the count title and the menu.
        if (selection.isEmpty()) actionMode?.finish() else actionMode?.invalidate()
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.menuInflater.inflate(R.menu.selection, menu)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.title = activity.getString(R.string.statuses_selected_count, selection.size)
        // Saved statuses can be deleted but not saved again; others the other way round.
        menu.findItem(R.id.action_save).isVisible = selection.none { it is SavedStatus }
        // A mixed selection hides both items: one saved and one unsaved status fails both none and
        // all.
        menu.findItem(R.id.action_delete).isVisible = selection.all { it is SavedStatus }
        return true
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        // toList hands over a new list, so later toggles do not change what the listener received.
        selectionListener.onMultiSelectionItemClick(item, selection.toList())
        return true
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onDestroyActionMode(mode: ActionMode) {
        // This also runs when the system back action dismisses the mode. The reference is dropped
        // and all cards are unchecked.
        actionMode = null
        selection.clear()
        notifyDataSetChanged()
    }

    override fun onSave(status: Status) = listener.onSaveClick(status)

    override fun onDelete(status: Status) = listener.onDeleteClick(status)

    override fun onShare(status: Status) = listener.onShareClick(status)

    override fun onCopy(status: Status) {
        activity.copyToClipboard(status.getStatusUri().toString())
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card = itemView as MaterialCardView
        val thumbnail: ImageView = itemView.findViewById(R.id.thumbnail)
        val savedBadge: ImageView = itemView.findViewById(R.id.saved_badge)
        val saveButton: View = itemView.findViewById(R.id.save_button)
        private val optionsButton: View = itemView.findViewById(R.id.options_button)

        private val status get() = statuses[bindingAdapterPosition]

        init {
            itemView.setOnClickListener {
                if (actionMode != null) toggle(bindingAdapterPosition) else listener.onPreviewClick(status)
            }
            itemView.setOnLongClickListener {
                if (actionMode == null) {
                    // The status is added before startSupportActionMode, so the first
                    // onPrepareActionMode already counts one selected.
                    selection.add(status)
                    notifyItemChanged(bindingAdapterPosition)
                    actionMode = activity.startSupportActionMode(this@StatusAdapter)
                } else {
                    toggle(bindingAdapterPosition)
                }
                true
            }
            saveButton.setOnClickListener { listener.onSaveClick(status) }
            optionsButton.setOnClickListener {
                // The options offer save only for statuses not yet saved, and delete only for
                // SavedStatus entries.
                activity.showStatusOptions(
                    status, canSave = !status.isSaved, canDelete = status is SavedStatus,
                    callback = this@StatusAdapter
                )
            }
        }
    }
}
