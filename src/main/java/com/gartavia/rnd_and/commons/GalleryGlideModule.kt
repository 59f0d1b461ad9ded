/*
 * Registers an empty AppGlideModule so Glide generates its app API.
 */
package com.gartavia.rnd_and.commons

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class GalleryGlideModule : AppGlideModule() {
}
