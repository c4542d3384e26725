package com.syvonix.lib.applet.recycler.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.syvonix.lib.applet.base.adapter.BaseAdapter

/**
 * A RecyclerView adapter of several item types: each item is created and bound by the binder
 * registered for its class (the first registered class the item is an instance of).
 */
class ItemTypeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val types = ArrayList<Class<*>>()
    private val binders = ArrayList<BaseAdapter<*, *>>()
    private var items: List<Any> = emptyList()

    fun <T> registerBinder(cls: Class<T>, binder: BaseAdapter<T, *>) {
        types.add(cls)
        binders.add(binder)
    }

    fun setItems(items: List<Any>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        val type = types.indexOfFirst { it.isInstance(item) }
        check(type >= 0) { "no binder registered for ${item.javaClass.name}" }
        return type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        binders[viewType].onCreateViewHolder(LayoutInflater.from(parent.context), parent)

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val binder = binders[getItemViewType(position)] as BaseAdapter<Any, RecyclerView.ViewHolder>
        binder.onBindViewHolder(holder, items[position])
    }

    override fun getItemCount(): Int = items.size
}
