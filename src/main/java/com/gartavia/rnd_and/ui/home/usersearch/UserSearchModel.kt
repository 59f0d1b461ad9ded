/*
 * Holds a fixed text in LiveData, shown read-only as text. The fragment observes it but does not
 * use the value.
 */
package com.gartavia.rnd_and.ui.home.usersearch

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class UserSearchModel : ViewModel() {
    private val _text = MutableLiveData<String>().apply {
        value = "This is home Fragment"
    }
    val text: LiveData<String> = _text
}
