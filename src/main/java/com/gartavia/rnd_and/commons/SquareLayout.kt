package com.gartavia.rnd_and.commons

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * A LinearLayout whose height follows its width, for the square cells of the user grid.
 */
class SquareLayout(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Passing the width spec as the height spec makes the measured height equal the width, so
        // every cell is square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
