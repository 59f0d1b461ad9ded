/*
 * Callback that receives the clicked RNDAlertDialog; because it is a fun interface, a lambda can
 * be passed.
 */
package com.gartavia.rnd_and.dialog

fun interface RNDAlertClickListener {
    fun onClick(dialog: RNDAlertDialog)
}
