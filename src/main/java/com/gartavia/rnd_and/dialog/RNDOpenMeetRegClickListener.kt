/*
 * Callback that receives the RNDOpenMeetRegDialog whose button was clicked.
 */
package com.gartavia.rnd_and.dialog

interface RNDOpenMeetRegClickListener {

    fun onClick(dialog: RNDOpenMeetRegDialog)

}
