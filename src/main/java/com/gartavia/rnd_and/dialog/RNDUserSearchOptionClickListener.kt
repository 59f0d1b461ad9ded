/*
 * Declares a single-method click callback handed the RNDUserSearchOptionDialog instance.
 */
package com.gartavia.rnd_and.dialog

interface RNDUserSearchOptionClickListener {
    fun onClick(dialog: RNDUserSearchOptionDialog)
}
