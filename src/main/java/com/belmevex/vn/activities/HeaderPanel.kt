/*
 * A header bar inflated from a layout that shows a title and passes taps on its back image to one
 * registered listener.
 */
package com.belmevex.vn.activities

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.belmevex.vn.R

class HeaderPanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null):ConstraintLayout(context, attrs) {
    /**
     * Only one listener is held, and setOnEventListener replaces it; while it is null, back taps
     * do nothing.
     */
    private var listener:IHeaderPanelBackClickListener? = null
    private var back_btn:ImageView? = null
    private var textView: TextView? = null

    var title: String? = null
    set(value) {
        field = value
        textView?.text = value
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.header_panel, this, true)
        back_btn = findViewById(R.id.back_btn)
        textView = findViewById(R.id.title)

        // The lambda reads listener when the tap happens, so a listener set after construction
        // still receives taps.
        back_btn?.setOnClickListener {
            listener?.onBackClickListener()
        }

    }

    fun setOnEventListener(listener:IHeaderPanelBackClickListener?) {
        this.listener = listener
    }
}
