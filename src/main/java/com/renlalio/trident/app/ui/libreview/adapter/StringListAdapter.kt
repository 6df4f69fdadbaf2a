/*
 * Lists StringItem names as plain text rows and reports a tapped item to the listener. The full
 * list stays in items; shown is the subset the filter last published, and counting and binding
 * read only shown. Filtering keeps names that contain the typed text, ignoring case.
 */
package com.renlalio.trident.app.ui.libreview.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.trident.app.ui.libreview.data.StringItem

/** Shows the items in the given order; the filter keeps those whose name holds the typed text. A tap reports the item. */
open class StringListAdapter(
    private val items: List<StringItem>,
    private val onStringSetListener: OnStringSetListener,
) : RecyclerView.Adapter<StringListAdapter.ViewHolder>(), Filterable {

    fun interface OnStringSetListener {
        fun onStringSet(item: StringItem)
    }

    class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    /**
     * Starts as the full list, so every item shows until a filter publishes.
     */
    private var shown: List<StringItem> = items

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = shown[position]
        holder.textView.text = item.name
        // The row's item is captured here, so a tap after filtering reports the item on screen.
        holder.textView.setOnClickListener { onStringSetListener.onStringSet(item) }
    }

    override fun getItemCount() = shown.size

    override fun getFilter() = object : Filter() {
        override fun performFiltering(constraint: CharSequence?) = FilterResults().apply {
            // A null or empty constraint keeps every name; "an" keeps both "Canada" and "Japan".
            values = items.filter { it.name.contains(constraint ?: "", ignoreCase = true) }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            shown = results.values as List<StringItem>
            notifyDataSetChanged()
        }
    }
}
