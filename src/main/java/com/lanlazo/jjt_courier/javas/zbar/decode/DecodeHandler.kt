package com.lanlazo.jjt_courier.javas.zbar.decode

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.os.Messenger
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.activity.ScanActivity
import java.util.EnumMap

/**
 * Runs on its own thread. R.id.decode carries a preview frame (arg1 width, arg2 height, obj the
 * NV21 bytes, replyTo the CaptureController); the text found goes back as R.id.decode_succeeded,
 * or R.id.decode_failed. R.id.restart_preview is passed on to the CaptureController.
 */
class DecodeHandler private constructor(thread: HandlerThread) : Handler(thread.looper) {

    constructor(activity: ScanActivity) : this(HandlerThread("decode").apply { start() })

    private val reader = MultiFormatReader()
    private var controller: Messenger? = null
    @Volatile
    private var quitting = false

    init {
        val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java)
        hints[DecodeHintType.POSSIBLE_FORMATS] = listOf(
                BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
                BarcodeFormat.CODABAR, BarcodeFormat.ITF, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.QR_CODE)
        reader.setHints(hints)
    }

    override fun handleMessage(msg: Message) {
        if (quitting) {
            return
        }
        when (msg.what) {
            R.id.decode -> {
                controller = msg.replyTo
                val text = decode(msg.obj as ByteArray, msg.arg1, msg.arg2)
                if (!quitting) {
                    if (text != null) {
                        controller?.send(Message.obtain(null, R.id.decode_succeeded, text))
                    } else {
                        controller?.send(Message.obtain(null, R.id.decode_failed))
                    }
                }
            }
            R.id.restart_preview -> controller?.send(Message.obtain(null, R.id.restart_preview))
        }
    }

    /**
     * The frame is turned a quarter clockwise first, so that it reads as the portrait screen shows
     * it and a bar code lying across the screen lies across the image.
     */
    private fun decode(data: ByteArray, width: Int, height: Int): String? {
        val rotated = ByteArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                rotated[x * height + height - y - 1] = data[x + y * width]
            }
        }
        val source = PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false)
        return try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            null
        } finally {
            reader.reset()
        }
    }

    /**
     * Stops decoding: nothing more is sent back, and the thread ends.
     */
    fun quit() {
        quitting = true
        looper.quit()
    }
}
