/*
 * Lists cached personas by name, showing the default marker only on rows whose isDefault is true.
 * A tap on a row's set-default button passes that row's persona to a callback. The adapter never
 * changes isDefault itself; a new default appears only after the owner calls updatePersonas with
 * fresh data.
 */
package com.calbevan.aikeyboard.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.calbevan.aikeyboard.R
import com.calbevan.aikeyboard.data.local.PersonaEntity

/**
 * 角色列表适配器
 * 显示角色名并标出默认角色，"设为默认"按钮回调给界面
 */
class PersonaAdapter : RecyclerView.Adapter<PersonaAdapter.ViewHolder>() {

    private val personas = mutableListOf<PersonaEntity>()
    private var onSetDefaultClick: ((PersonaEntity) -> Unit)? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameView: TextView = view.findViewById(R.id.tv_persona_name)
        val defaultView: TextView = view.findViewById(R.id.tv_persona_default)
        val setDefaultButton: Button = view.findViewById(R.id.btn_set_default)
    }

    fun setOnSetDefaultClick(listener: (PersonaEntity) -> Unit) {
        onSetDefaultClick = listener
    }

    fun updatePersonas(newPersonas: List<PersonaEntity>) {
        personas.clear()
        personas.addAll(newPersonas)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_persona, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val persona = personas[position]
        holder.nameView.text = persona.name
        holder.defaultView.visibility = if (persona.isDefault) View.VISIBLE else View.GONE
        // Rebinding replaces the previous listener, so a reused row never reports the persona it
        // showed before.
        holder.setDefaultButton.setOnClickListener { onSetDefaultClick?.invoke(persona) }
    }

    override fun getItemCount(): Int = personas.size
}
