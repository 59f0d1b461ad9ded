package com.gartavia.rnd_and.dialog

/**
 * Callers receive the RNDUserDetailDialog whose button was clicked.
 */
interface RNDUserDetailClickListener {
    /**
     * Gets the dialog itself, so the listener can read its state or dismiss it.
     */
    fun onClick(dialog: RNDUserDetailDialog)
}
