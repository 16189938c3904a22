// Stand-in for Tiny (com.zxy.android:tiny, not served here): Tiny.getInstance().source(Uri).asFile()
// .withOptions(FileCompressOptions).compress(FileCallback) decodes the image behind the Uri, scales
// it down and writes it as JPEG to options.outfile (a cache file when none), off the main thread.
package com.zxy.tiny

import android.app.Application
import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.zxy.tiny.callback.FileCallback
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

class Tiny private constructor() {

    /**
     * Only outfile is read here; Tiny's FileCompressOptions also carries settings such as quality
     * and size. This stub has neither: it always writes JPEG at QUALITY and shrinks by powers of
     * two until the longer side fits MAX_SIDE.
     */
    class FileCompressOptions {
        var outfile: String? = null
    }

    fun source(uri: Uri): CompressEngine = CompressEngine(uri)

    companion object {
        private val instance = Tiny()

        @JvmStatic
        fun getInstance(): Tiny = instance
    }
}

class CompressEngine internal constructor(private val uri: Uri) {
    fun asFile(): FileCompressEngine = FileCompressEngine(uri)
}

class FileCompressEngine internal constructor(private val uri: Uri) {

    private var options = Tiny.FileCompressOptions()

    fun withOptions(options: Tiny.FileCompressOptions): FileCompressEngine {
        this.options = options
        return this
    }

    fun compress(callback: FileCallback) {
        val outfile = options.outfile
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            val result = try {
                compressTo(outfile)
            } catch (e: Exception) {
                null
            }
            mainHandler.post { callback.callback(result != null, result) }
        }.start()
    }

    private fun compressTo(outfile: String?): String? {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        open().use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null
        }
        // Halves the size until the longer side fits MAX_SIDE.
        var sampleSize = 1
        while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2
        }
        val decode = BitmapFactory.Options()
        decode.inSampleSize = sampleSize
        val bitmap = open().use { BitmapFactory.decodeStream(it, null, decode) } ?: return null
        val file = if (outfile != null) File(outfile) else File.createTempFile("tiny", ".jpg", application()?.cacheDir)
        file.parentFile?.mkdirs()
        val written = FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        bitmap.recycle()
        return if (written) file.absolutePath else null
    }

    private fun open(): InputStream {
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) {
            return FileInputStream(uri.path)
        }
        return application()!!.contentResolver.openInputStream(uri)!!
    }

    /**
     * The app never calls Tiny's init(Application), so the application is taken from the running
     * process for content:// sources.
     */
    private fun application(): Application? =
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?

    companion object {
        private const val MAX_SIDE = 1280
        private const val QUALITY = 76
    }
}
