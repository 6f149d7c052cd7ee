/*
 * Shows one conversation's stored messages as item_message rows with the text and a date-and-time
 * stamp. The share and delete buttons go to MessageActions. submitList refills the list passed to
 * the constructor in place and redraws all rows.
 */
package adapters

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnovex.status.saver.R
import com.galnovex.status.saver.database.MessageEntity
import listeners.MessageActions

class MessageAdapter(
    private val context: Context,
    private val items: MutableList<MessageEntity>,
    private val actions: MessageActions
) : RecyclerView.Adapter<MessageAdapter.ViewHolder>() {

    fun submitList(list: List<MessageEntity>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_message, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val message = items[position]
        holder.text.text = message.text
        holder.time.text = DateUtils.formatDateTime(context, message.time,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
        // Delete goes through confirmDelete rather than removing the message. Both handlers are
        // bound again on every bind, so a recycled row acts on the message it now shows.
        holder.share.setOnClickListener { actions.shareMessage(message) }
        holder.delete.setOnClickListener { actions.confirmDelete(message) }
    }

    override fun getItemCount() = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.message_text)
        val time: TextView = view.findViewById(R.id.message_time)
        val share: View = view.findViewById(R.id.share_button)
        val delete: View = view.findViewById(R.id.delete_button)
    }
}
