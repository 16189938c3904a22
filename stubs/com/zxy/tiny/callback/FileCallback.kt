// Stand-in for Tiny (com.zxy.android:tiny, not served here): the answer of a compression to a file.
package com.zxy.tiny.callback

fun interface FileCallback {
    fun callback(isSuccess: Boolean, outfile: String?)
}
