/*
 * Lists section names and tracks a single selected position, shown through each row's TextView
 * selected state. Tapping a row sets selected, and the setter calls notifyDataSetChanged, so every
 * row is rebound and only the tapped row ends up selected.
 */
package com.selrodor.live.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrodor.live.R

class CUESectionsSelectorAdapter(
    context: Context,
    private val sections: Array<String>
) : RecyclerView.Adapter<CUESectionsSelectorAdapter.CUESectionViewHolder>() {
    private val inflater = LayoutInflater.from(context)

    /**
     * A value of -1 means nothing is selected, and any value outside 0 until sections.size matches
     * no row.
     */
    var selected = -1
        set(value) {
            field = value
            notifyDataSetChanged()
        }


    fun getItem(position: Int): String {
        return sections[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CUESectionViewHolder {
        return CUESectionViewHolder(inflater.inflate(R.layout.cue_li_section, parent, false))
    }

    override fun getItemCount(): Int {
        return sections.size
    }

    override fun onBindViewHolder(holder: CUESectionViewHolder, position: Int) {
        holder.text.text = sections[position]
        holder.text.isSelected = selected == position
        // The listener captures position at bind time, which stays correct because every selection
        // change rebinds all rows.
        holder.itemView.setOnClickListener { this.selected = position }
    }

    class CUESectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(android.R.id.text1)
    }
}
