/*
 * Data for one gallery cell; GalleryImageAdapter binds all fields except age and userSeq.
 */
package com.gartavia.rnd_and.ui.home.adapter

data class GalleryItem(
	val imageUrl : String,
	val nickName : String,
	val distance : String,
	val pushToken : Int,
	val updTime : String,
	val gender : String,
	val age:String,
	val userSeq:Int
)
