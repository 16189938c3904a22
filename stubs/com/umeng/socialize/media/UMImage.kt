// Stand-in for Umeng Share (com.umeng.umsdk:share-core, not served here): an image to share, here
// from a resource.
package com.umeng.socialize.media

import android.content.Context

class UMImage(context: Context, internal val resId: Int)
