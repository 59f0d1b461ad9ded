package com.gartavia.rnd_and.dialog

/**
 * Callback for a click in RNDMemoDialog; it receives the dialog itself.
 */
interface RNDMemoClickListener {
    fun onClick(dialog: RNDMemoDialog)

}
