/*
 * Makes sure a layout manager exists from construction, so an adapter can be attached with no
 * further setup.
 */
package com.common.module.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView that lays its rows out in a vertical list by itself.
 */
class CustomRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    init {
        // A layout manager named in XML is set by the superclass constructor, which runs first, so
        // it is kept; only without one is a vertical LinearLayoutManager installed.
        if (layoutManager == null) {
            layoutManager = LinearLayoutManager(context)
        }
    }
}
