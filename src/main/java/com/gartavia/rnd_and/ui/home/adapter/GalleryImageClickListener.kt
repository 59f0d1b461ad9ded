/*
 * Callback for a tapped gallery cell, given its adapter position.
 */
package com.gartavia.rnd_and.ui.home.adapter

interface GalleryImageClickListener {
    fun onClick(position: Int)
}
