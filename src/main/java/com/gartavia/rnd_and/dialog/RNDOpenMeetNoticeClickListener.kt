package com.gartavia.rnd_and.dialog

/**
 * Callback for a click in RNDOpenMeetNoticeRegDialog; it receives the dialog itself.
 */
interface RNDOpenMeetNoticeClickListener {
    fun onClick(dialog: RNDOpenMeetNoticeRegDialog)

}
