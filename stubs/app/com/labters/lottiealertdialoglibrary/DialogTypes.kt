// Stand-in for the dialog types of com.labters:lottiealertdialoglibrary, which Maven Central does not
// serve: only the constants the app passes to its own dialogs to pick their Lottie animation.
package com.labters.lottiealertdialoglibrary

object DialogTypes {
    const val TYPE_LOADING = 1
    const val TYPE_SUCCESS = 2
    const val TYPE_ERROR = 3
    const val TYPE_WARNING = 4
    const val TYPE_QUESTION = 5
}
