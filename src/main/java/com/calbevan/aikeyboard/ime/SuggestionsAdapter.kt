/*
 * Shows reply suggestions in a RecyclerView and hands taps back to its owner through two
 * callbacks: a tap on a row reports that suggestion as picked, and a tap on its copy button
 * reports it for copying. The owner sets the callbacks and then replaces the whole list with
 * updateSuggestions, or empties it with clearSuggestions.
 */
package com.calbevan.aikeyboard.ime

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.calbevan.aikeyboard.R
import com.calbevan.aikeyboard.data.model.ReplySuggestion

/**
 * 回复建议列表适配器
 * 点击条目上屏，点击"复制"复制到剪贴板
 */
class SuggestionsAdapter : RecyclerView.Adapter<SuggestionsAdapter.ViewHolder>() {

    private val suggestions = mutableListOf<ReplySuggestion>()
    /**
     * Until a listener is set, taps do nothing because both calls are null-safe.
     */
    private var onItemClick: ((ReplySuggestion) -> Unit)? = null
    private var onCopyClick: ((ReplySuggestion) -> Unit)? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val contentView: TextView = view.findViewById(R.id.tv_suggestion_content)
        val typeView: TextView = view.findViewById(R.id.tv_suggestion_type)
        val copyButton: Button = view.findViewById(R.id.btn_copy)
    }

    fun setOnItemClick(listener: (ReplySuggestion) -> Unit) {
        onItemClick = listener
    }

    fun setOnCopyClick(listener: (ReplySuggestion) -> Unit) {
        onCopyClick = listener
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list do not
     * show until the next update. Every row is redrawn.
     */
    fun updateSuggestions(newSuggestions: List<ReplySuggestion>) {
        suggestions.clear()
        suggestions.addAll(newSuggestions)
        notifyDataSetChanged()
    }

    fun clearSuggestions() {
        updateSuggestions(emptyList())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_suggestion, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val suggestion = suggestions[position]
        holder.contentView.text = suggestion.content
        // 有类型时才显示类型
        holder.typeView.text = suggestion.type
        holder.typeView.visibility = if (suggestion.type.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Listeners are set again on every bind because holders are reused for other positions.
        // Each closure captures the suggestion at this position.
        holder.itemView.setOnClickListener { onItemClick?.invoke(suggestion) }
        holder.copyButton.setOnClickListener { onCopyClick?.invoke(suggestion) }
    }

    override fun getItemCount(): Int = suggestions.size
}
