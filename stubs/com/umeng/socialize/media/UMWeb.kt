// Stand-in for Umeng Share (com.umeng.umsdk:share-core, not served here): a web link to share with
// its title, description and thumbnail.
package com.umeng.socialize.media

class UMWeb(val url: String) {

    var title: String? = null
    var description: String? = null
    internal var thumbImage: UMImage? = null
        private set

    fun setThumb(thumb: UMImage) {
        this.thumbImage = thumb
    }
}
