/*
 * Binds WaClient entries to item_client rows in one of two modes set at construction. The
 * ClientPermissionHandler constructor shows each client's access state with no radio button. The
 * ClientSelectionListener constructor hides the subtitle and shows a radio button. The primary
 * constructor is private, so exactly one of the two callbacks is non-null. setClients replaces the
 * whole list and redraws every row, and a tap goes to whichever callback is set.
 */
package adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnovex.status.saver.R
import com.galnovex.status.saver.model.WaClient
import listeners.ClientPermissionHandler
import listeners.ClientSelectionListener

/**
 * Lists clients either with their access state (tap to grant or release) or as a choice (tap to select).
 */
class ClientListAdapter private constructor(
    private val context: Context,
    private val permissionHandler: ClientPermissionHandler?,
    private val selectionListener: ClientSelectionListener?
) : RecyclerView.Adapter<ClientListAdapter.ViewHolder>() {

    constructor(context: Context, handler: ClientPermissionHandler) : this(context, handler, null)

    constructor(context: Context, listener: ClientSelectionListener) : this(context, null, listener)

    private var clients: List<WaClient> = emptyList()

    @SuppressLint("NotifyDataSetChanged")
    fun setClients(clients: List<WaClient>) {
        this.clients = clients
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = clients.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_client, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val client = clients[position]
        holder.title.text = client.displayName
        // The icon is looked up by package name. If the package manager throws, as it does for a
        // package that is not installed, runCatching yields null and the image is cleared.
        holder.icon.setImageDrawable(
            runCatching { context.packageManager.getApplicationIcon(client.packageName) }.getOrNull()
        )
        if (permissionHandler != null) {
            // Only a checkPermission result of exactly 1 counts as granted; any other value shows
            // the missing-access text.
            val granted = permissionHandler.checkPermission(client) == 1
            holder.subtitle.setText(if (granted) R.string.client_access_granted else R.string.client_access_missing)
            holder.radio.visibility = View.GONE
        } else {
            holder.subtitle.visibility = View.GONE
            // The radio is set on every bind, checked only when selectionState returns 1, so a
            // recycled row never keeps an earlier check.
            holder.radio.isChecked = selectionListener?.selectionState(client) == 1
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val title: TextView = itemView.findViewById(R.id.title)
        val subtitle: TextView = itemView.findViewById(R.id.subtitle)
        val radio: RadioButton = itemView.findViewById(R.id.radio)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // The client is read when the tap happens, from the holder's current adapter position,
            // so it matches the row as it is now bound. Only one of the two calls below has a
            // non-null receiver.
            val client = clients[bindingAdapterPosition]
            permissionHandler?.showPermissionDialog(client)
            selectionListener?.onClientSelected(client)
        }
    }
}
