package com.gartavia.rnd_and.dialog

/**
 * Callback for a click in RNDMemoDialog; the dialog argument may be null.
 */
interface RNDMemoClickListener {
    fun onClick(dialog: RNDMemoDialog?)

}
