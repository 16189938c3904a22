package com.lanlazo.jjt_courier.javas.zbar.camera

import android.content.Context
import android.hardware.Camera
import android.os.Handler
import android.view.SurfaceHolder
import com.lanlazo.jjt_courier.R
import java.io.IOException

/**
 * Owns the one android.hardware.Camera of the scan screen: opens it into the preview surface,
 * hands single preview frames to a Handler, and switches the torch.
 */
class CameraManager private constructor() {

    companion object {
        private var cameraManager: CameraManager? = null

        fun init(context: Context) {
            if (cameraManager == null) {
                cameraManager = CameraManager()
            }
        }

        fun getInstance(): CameraManager {
            return cameraManager!!
        }
    }

    private var camera: Camera? = null
    private var previewing = false

    /**
     * Told with R.id.restart_preview each time the camera opens, so scanning can start.
     */
    var previewHandler: Handler? = null

    /**
     * Opens the camera (once) and starts the preview into the holder's surface.
     */
    @Throws(IOException::class)
    fun openDriver(holder: SurfaceHolder?) {
        if (camera != null) {
            return
        }
        val theCamera = Camera.open() ?: throw IOException("no camera")
        camera = theCamera
        try {
            theCamera.setPreviewDisplay(holder)
            // The scan screen is portrait; the sensor is landscape.
            theCamera.setDisplayOrientation(90)
            val parameters = theCamera.parameters
            if (parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                theCamera.parameters = parameters
            }
        } catch (e: IOException) {
            closeDriver()
            throw e
        }
        startPreview()
        previewHandler?.sendEmptyMessage(R.id.restart_preview)
    }

    fun closeDriver() {
        stopPreview()
        camera?.release()
        camera = null
    }

    fun isOpen(): Boolean {
        return camera != null
    }

    fun startPreview() {
        if (camera != null && !previewing) {
            camera!!.startPreview()
            previewing = true
        }
    }

    fun stopPreview() {
        if (camera != null && previewing) {
            camera!!.setOneShotPreviewCallback(null)
            camera!!.stopPreview()
            previewing = false
        }
    }

    /**
     * The next preview frame reaches handler as message what: arg1 width, arg2 height, obj the
     * NV21 bytes.
     */
    fun requestPreviewFrame(handler: Handler, what: Int) {
        if (camera != null && previewing) {
            camera!!.setOneShotPreviewCallback { data, theCamera ->
                val size = theCamera.parameters.previewSize
                handler.obtainMessage(what, size.width, size.height, data).sendToTarget()
            }
        }
    }

    fun turnOnFlash() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH)
    }

    fun turnOffFlash() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF)
    }

    private fun setFlashMode(mode: String) {
        val theCamera = camera ?: return
        val parameters = theCamera.parameters
        if (parameters.supportedFlashModes?.contains(mode) == true) {
            parameters.flashMode = mode
            theCamera.parameters = parameters
        }
    }
}
