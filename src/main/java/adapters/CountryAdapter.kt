/*
 * Lists countries as checkable rows labelled with the name and dial code. The row whose isoCode
 * equals the stored selection is checked. setCountries and setSelectedIsoCode each redraw every
 * row. A tap only reports the country to the listener; the check mark moves only once
 * setSelectedIsoCode is called.
 */
package adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import com.galnovex.status.saver.R
import com.galnovex.status.saver.model.Country
import listeners.OnCountrySelectedListener

class CountryAdapter(
    private val context: Context,
    private var countries: List<Country>,
    private val listener: OnCountrySelectedListener
) : RecyclerView.Adapter<CountryAdapter.ViewHolder>() {

    private var selectedIsoCode: String? = null

    @SuppressLint("NotifyDataSetChanged")
    fun setCountries(list: List<Country>) {
        countries = list
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setSelectedIsoCode(isoCode: String?) {
        selectedIsoCode = isoCode
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = countries.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_country, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val country = countries[position]
        // country_item is a format string filled with the name first and the dial code second.
        holder.name.text = context.getString(R.string.country_item, country.name, country.dialCode)
        // This is plain equality, so case matters. A null selection checks a row only if that
        // country's isoCode is null as well.
        holder.name.isChecked = country.isoCode == selectedIsoCode
        holder.itemView.setOnClickListener { listener.onCountrySelected(country) }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: CheckedTextView = itemView.findViewById(R.id.country_name)
    }
}
