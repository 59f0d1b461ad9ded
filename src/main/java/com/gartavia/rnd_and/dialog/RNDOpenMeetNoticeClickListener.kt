package com.gartavia.rnd_and.dialog

/**
 * Callback for a click in RNDOpenMeetNoticeRegDialog; the dialog argument may be null.
 */
interface RNDOpenMeetNoticeClickListener {
    fun onClick(dialog: RNDOpenMeetNoticeRegDialog?)

}
