/*
 * Shows the current CUE instructions as a vertical list, driven by the CUEData LiveData held in
 * the activity-scoped CUEDataViewModel. On attach it finds the list, gives it a layout manager and
 * registers the observer with the activity as lifecycle owner. On detach it removes that observer.
 * Each CUEData update formats the instructions and replaces the list's adapter with a new
 * InstructionsAdapter. The context must be an AppCompatActivity, or the casts throw
 * ClassCastException.
 */
package com.selrodor.live.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selrodor.live.R
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUEInstruction
import com.selrodor.live.utils.LiveDataUtils
import com.selrodor.live.utils.cue.CUEDataUtils
import com.selrodor.live.viewmodel.CUEDataViewModel

class CUEInstructionsView(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {

    /**
     * Assigned only in onAttachedToWindow, so reading it before the first attach throws
     * UninitializedPropertyAccessException.
     */
    lateinit var list: RecyclerView

    companion object {
        const val DEBUG = false
        const val TAG = "CUEInstructionsView"
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        this.list = findViewById(R.id.cue_instructions_list);
        // The layout manager must be set before the observer can deliver data, or the list has no
        // way to lay out the adapter's rows.
        this.list.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false);

        (context as AppCompatActivity).let { act ->
            LiveDataUtils.reObserve(getLiveData(), act, cueDataObserver)
        }
    }

    override fun onDetachedFromWindow() {
        // Removes the same observer instance that was passed to reObserve on attach, so the
        // LiveData no longer holds a reference to this view.
        this.getLiveData().removeObserver(cueDataObserver)
        super.onDetachedFromWindow()
    }

    private val cueDataObserver = Observer<CUEData> { cueData: CUEData ->
        onCUEDataUpdate(cueData)
    }

    fun onCUEDataUpdate(cueData: CUEData) {
        val instructions = CUEDataUtils.formatInstructions(context, cueData.instructions)
        // Each update builds a fresh adapter, so every row is rebound and no diffing or
        // scroll-position handling takes place.
        this.list.adapter = InstructionsAdapter(context, instructions)
    }

    /**
     * ViewModelProviders keyed on the same activity returns the same CUEDataViewModel each time,
     * so attach and detach work on the same LiveData.
     */
    private fun getLiveData(): LiveData<CUEData> {
        return ViewModelProviders
            .of(context as AppCompatActivity)
            .get(CUEDataViewModel::class.java)
            .cueData
    }

    class InstructionsAdapter(
        context: Context,
        val items: Array<CUEInstruction>
    ) : RecyclerView.Adapter<InstructionsAdapter.InstructionsViewHolder>() {
        private val inflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): InstructionsViewHolder {
            return InstructionsViewHolder(inflater.inflate(R.layout.cue_li_instruction, viewGroup, false))
        }

        override fun onBindViewHolder(viewHolder: InstructionsViewHolder, i: Int) {
            val item = items[i]
            viewHolder.apply {
                title.text = item.title
                subtitle.text = item.subtitle
                image.setImageResource(item.image)
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        inner class InstructionsViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.cue_li_instruction_title)
            val subtitle: TextView = v.findViewById(R.id.cue_li_instruction_subtitle)
            val image: ImageView = v.findViewById(R.id.cue_li_instruction_image)
        }
    }

}
