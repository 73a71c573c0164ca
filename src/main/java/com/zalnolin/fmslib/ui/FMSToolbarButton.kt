/*
 * An FMSImageView used as a toolbar icon. Setting an image also stores a color string in the tag,
 * applies the image through the parent's SRC_IN overload, and gives the view fixed-height layout
 * params with equal side margins that match its container type.
 */
package com.zalnolin.fmslib.ui

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.zalnolin.fmslib.R

import kotlin.math.roundToInt

class FMSToolbarButton : FMSImageView {

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}

    constructor(context: Context) : super(context) {}

    override fun setImageResource(resId: Int) {
        tag = context.resources.getString(R.string.fmsButtonColor)
        super.setImageResource(resId, PorterDuff.Mode.SRC_IN)

        // Both dimensions are rounded from pixels, for example 44.6px becomes 45.
        val buttonHeightPx = context.resources.getDimension(R.dimen.fmsToolbarButtonHeight).roundToInt()
        val marginPx = context.resources.getDimension(R.dimen.fmsToolbarButtonMargin).roundToInt()
        // The params class must match the parent: RelativeLayout params inside an
        // FMSBarButtonItem, and LinearLayout params anywhere else, including when there is no
        // parent yet.
        if (parent is FMSBarButtonItem) {
            val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, buttonHeightPx)
            layoutParams.marginStart = marginPx
            layoutParams.marginEnd = marginPx

            this.layoutParams = layoutParams
        } else {
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, buttonHeightPx)
            layoutParams.marginStart = marginPx
            layoutParams.marginEnd = marginPx

            this.layoutParams = layoutParams
        }

        // Set on every image change, so the view stays clickable whatever its XML says.
        isClickable = true
    }

}
