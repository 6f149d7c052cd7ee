/*
 * Shows conversations as item_conversation rows with the sender, the last message and a
 * date-and-time stamp. Row taps and delete taps go to the ConversationListener. submitList clears
 * and refills the ArrayList passed to the constructor, so the caller's list changes with each
 * submit.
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
import com.galnovex.status.saver.database.Conversation
import listeners.ConversationListener

class ConversationAdapter(
    private val context: Context,
    private val items: ArrayList<Conversation>,
    private val listener: ConversationListener
) : RecyclerView.Adapter<ConversationAdapter.ViewHolder>() {

    fun submitList(list: List<Conversation>) {
        items.clear()
        items.addAll(list)
        // Every row is redrawn, since no diff against the old entries is made.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_conversation, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val conversation = items[position]
        holder.sender.text = conversation.displayName
        holder.lastMessage.text = conversation.lastMessage
        // formatDateTime reads conversation.time as milliseconds since the epoch. The two flags
        // print both the date and the time of day in the device's locale.
        holder.time.text = DateUtils.formatDateTime(context, conversation.time,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
        // Both listeners are set again on every bind and capture this position's conversation, so
        // a recycled row always reports the item it now shows.
        holder.itemView.setOnClickListener { listener.onConversationClick(conversation) }
        holder.delete.setOnClickListener { listener.onConversationDelete(conversation) }
    }

    override fun getItemCount() = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val sender: TextView = view.findViewById(R.id.conversation_sender)
        val lastMessage: TextView = view.findViewById(R.id.conversation_last_message)
        val time: TextView = view.findViewById(R.id.conversation_time)
        val delete: View = view.findViewById(R.id.conversation_delete)
    }
}
