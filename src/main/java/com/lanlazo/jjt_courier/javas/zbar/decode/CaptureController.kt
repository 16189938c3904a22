package com.lanlazo.jjt_courier.javas.zbar.decode

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.javas.zbar.camera.CameraManager
import com.lanlazo.jjt_courier.kotlin.activity.ScanActivity

/**
 * Drives the scan loop on the main thread: preview frame → DecodeHandler → result. A decoded text
 * goes to ScanActivity.handleScanResult; a failed frame asks for the next one. R.id.restart_preview
 * (sent when the camera opens and, through DecodeHandler, by ScanActivity) starts the loop again.
 */
class CaptureController(private val activity: ScanActivity) : Handler(Looper.getMainLooper()) {

    private val messenger = Messenger(this)
    private var resumed = false
    /**
     * True while a frame is being fetched or decoded.
     */
    private var scanning = false

    init {
        CameraManager.getInstance().previewHandler = this
    }

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            R.id.restart_preview -> startScan()
            R.id.preview_frame -> {
                if (!resumed || !scanning) {
                    return
                }
                val decodeMessage = Message.obtain(activity.getDecodeHandler(), R.id.decode, msg.arg1, msg.arg2, msg.obj)
                decodeMessage.replyTo = messenger
                // A DecodeHandler that has quit takes nothing; the loop waits for the next restart.
                if (!decodeMessage.target.sendMessage(decodeMessage)) {
                    scanning = false
                }
            }
            R.id.decode_failed -> {
                if (resumed && scanning) {
                    CameraManager.getInstance().requestPreviewFrame(this, R.id.preview_frame)
                }
            }
            R.id.decode_succeeded -> {
                if (resumed && scanning) {
                    scanning = false
                    activity.handleScanResult(msg.obj as String)
                }
            }
        }
    }

    private fun startScan() {
        if (!resumed || scanning || !CameraManager.getInstance().isOpen()) {
            return
        }
        scanning = true
        CameraManager.getInstance().startPreview()
        activity.drawViewfinder()
        CameraManager.getInstance().requestPreviewFrame(this, R.id.preview_frame)
    }

    /**
     * Stops asking for frames until the next restart_preview.
     */
    fun pauseScan() {
        scanning = false
    }

    fun onResume() {
        resumed = true
        scanning = false
        startScan()
    }

    fun onPause() {
        resumed = false
        scanning = false
        removeCallbacksAndMessages(null)
    }

    fun onDestroy() {
        onPause()
        if (CameraManager.getInstance().previewHandler === this) {
            CameraManager.getInstance().previewHandler = null
        }
    }
}
