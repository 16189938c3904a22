/*
 * Wires two behaviours onto EditText fields and shows three kinds of full-screen popups: a confirm
 * dialog, a confirm dialog with custom button labels, and a chooser that opens the Amap or Baidu
 * map app for navigation. Each show method inflates its layout, creates a new focusable
 * PopupWindow that fills the screen, shows it centred, and then attaches small private listener
 * classes to its buttons. The confirm listeners call RequestListener.onStart or onFinish and then
 * dismiss the window. The map listeners build a URI, launch the chosen app or show a toast, and
 * dismiss the window either way. The object keeps no state between calls.
 */
package com.lanlazo.jjt_courier.kotlin.util

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.callback.RequestListener

/**
 * 弹窗工具类：统一管理多个弹窗的创建与事件处理
 */
object PopupHelper {
    /**
     * 清空EditText内容（带焦点变化逻辑）
     */
    fun bindClearIcon(editText: EditText, imageView: ImageView) {
        // Replaces any focus listener already on the field. The text watcher is added alongside
        // existing ones, so calling this twice on one field adds a second watcher.
        editText.onFocusChangeListener = FocusClearListener(editText, imageView)
        editText.addTextChangedListener(ClearIconTextWatcher(editText, imageView))
        // Clearing the text fires ClearIconTextWatcher, which then hides the icon again.
        imageView.setOnClickListener(ClearTextClickListener(editText))
    }

    /**
     * 处理输入数字（保留两位小数）
     */
    fun bindDecimalFilter(editText: EditText) {
        // The watcher rewrites the text from inside onTextChanged, so each correction re-enters
        // the watcher and its own checks run again on the new text.
        editText.addTextChangedListener(DecimalInputWatcher(editText))
    }

    /**
     * 显示简单确认弹窗（默认按钮文本）
     * @param context 上下文
     * @param con 弹窗提示内容
     * @param iListener 按钮点击回调（确定回调onStart，取消回调onFinish）
     */
    fun showConfirmPopup(context: Context, con: String, iListener: RequestListener) {
        // 绑定弹窗布局
        val popupView = LayoutInflater.from(context).inflate(R.layout.popupwindow_base, null, true)
        // The unchecked casts throw if the layout lacks an id or the view is not a TextView.
        val tvCon = popupView.findViewById<View>(R.id.base_popupwindow_tv_con) as TextView
        val tvSure = popupView.findViewById<View>(R.id.base_popupwindow_tv_sure) as TextView
        val tvCancel = popupView.findViewById<View>(R.id.base_popupwindow_tv_cancel) as TextView

        // 初始化内容
        tvCon.text = con

        // 创建PopupWindow
        val popupWindow = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            true
        )
        // 背景设置
        popupWindow.setBackgroundDrawable(BitmapDrawable())
        // 显示弹窗
        if (!popupWindow.isShowing) {
            // The window was created just above and is not showing yet, so this branch runs on
            // every call. A background drawable together with focusable=true lets outside touches
            // and the back key dismiss it.
            popupWindow.isOutsideTouchable = true // 外部可点击
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0)
        }

        // 按钮事件
        tvSure.setOnClickListener(ConfirmPopupClickListener(iListener, popupWindow))
        // Dismissing the window any way other than these two buttons calls neither onStart nor
        // onFinish, because no dismiss listener is set.
        tvCancel.setOnClickListener(CancelPopupClickListener(iListener, popupWindow))
    }

    /**
     * 显示自定义按钮文本的确认弹窗
     * @param context 上下文
     * @param con 提示内容
     * @param sureCon 确定按钮文本
     * @param cancelCon 取消按钮文本
     * @param iListener 按钮回调
     */
    fun showConfirmPopupWithButtons(
        context: Context,
        con: String,
        sureCon: String,
        cancelCon: String,
        iListener: RequestListener
    ) {
        val popupView = LayoutInflater.from(context).inflate(R.layout.popupwindow_base, null, true)
        val tvCon = popupView.findViewById<View>(R.id.base_popupwindow_tv_con) as TextView
        val tvSure = popupView.findViewById<View>(R.id.base_popupwindow_tv_sure) as TextView
        val tvCancel = popupView.findViewById<View>(R.id.base_popupwindow_tv_cancel) as TextView

        // 绑定自定义文本
        tvCon.text = con
        tvSure.text = sureCon
        tvCancel.text = cancelCon

        // Built and shown exactly like showConfirmPopup; the custom listener classes attached
        // below behave the same as the default ones.
        val popupWindow = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            true
        )
        popupWindow.setBackgroundDrawable(BitmapDrawable())
        if (!popupWindow.isShowing) {
            popupWindow.isOutsideTouchable = true
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0)
        }

        tvSure.setOnClickListener(ConfirmCustomClickListener(iListener, popupWindow))
        tvCancel.setOnClickListener(CancelCustomClickListener(iListener, popupWindow))
    }

    /**
     * 显示地图导航选择弹窗（百度/高德）
     * @param context 上下文
     * @param lat 目标纬度
     * @param lng 目标经度
     * @param name 目标地点名称
     */
    fun showMapPopup(context: Context, lat: Double, lng: Double, name: String) {
        // lat and lng are passed as given to Amap, and are converted from GCJ-02 to BD-09 only on
        // the Baidu path.
        val popupView = LayoutInflater.from(context).inflate(R.layout.popupwindow_goto_map, null, true)
        val tvGaode = popupView.findViewById<View>(R.id.popupwindow_map_tv_gaode) as TextView
        val tvBaidu = popupView.findViewById<View>(R.id.popupwindow_map_tv_baidu) as TextView
        val tvCancel = popupView.findViewById<View>(R.id.popupwindow_map_tv_cancel) as TextView

        // 创建弹窗
        val popupWindow = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            true
        )
        popupWindow.setBackgroundDrawable(BitmapDrawable()) // 背景设置
        if (!popupWindow.isShowing) {
            popupWindow.isOutsideTouchable = true
            // Tap-to-dismiss is attached only when the window is actually shown, which is every
            // call because the window is new.
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0)
            // 触屏关闭
            popupView.setOnTouchListener(DismissOnTouchListener(popupWindow))
        }

        // 导航按钮事件
        tvGaode.setOnClickListener(AmapNavigateClickListener(name, lat, lng, context, popupWindow))
        tvBaidu.setOnClickListener(BaiduNavigateClickListener(lat, lng, name, context, popupWindow))
        // Cancel only dismisses the window; it starts no app and calls no callback.
        tvCancel.setOnClickListener(DismissClickListener(popupWindow))
    }

    // -------------------------- 事件类 --------------------------
    /**
     * 清空图标+焦点变化监听
     */
    private class FocusClearListener(
        private val editText: EditText,
        private val imageView: ImageView
    ) : View.OnFocusChangeListener {
        /**
         * The icon is visible only while the field has focus and holds text, and leaving the field
         * always hides it.
         */
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            if (hasFocus) {
                // 有焦点：检查文本是否为空，控制图标显示
                if (editText.text.toString() == "") {
                    imageView.visibility = View.GONE
                } else {
                    imageView.visibility = View.VISIBLE
                }
            } else {
                // 失去焦点：隐藏图标
                imageView.visibility = View.GONE
            }
        }
    }

    /**
     * 文本变化监听（控制清空图标显示）
     */
    private class ClearIconTextWatcher(
        private val editText: EditText,
        private val imageView: ImageView
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        /**
         * Reads the field's current text rather than s. Focus is not checked, so text set on an
         * unfocused field also shows the icon.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (editText.text.toString() == "") {
                imageView.visibility = View.GONE
            } else {
                imageView.visibility = View.VISIBLE
            }
        }
        override fun afterTextChanged(s: Editable) {}
    }

    /**
     * 清空图标点击事件
     */
    private class ClearTextClickListener(private val editText: EditText) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Clearing runs every text watcher on the field, including DecimalInputWatcher if it
            // is bound, and all of them accept the empty string.
            editText.setText("")
        }
    }

    /**
     * 小数输入过滤监听
     */
    private class DecimalInputWatcher(private val editText: EditText) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        /**
         * For empty input nothing changes, because it contains no '.', does not trim to ".", and
         * does not start with "0".
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            var s = s
            // 最多保留两位小数
            if (s.toString().contains(".")) {
                // Counts the characters after the first dot. For "12.345" the dot is at 2, and
                // 6-1-2 = 3 > 2, so the text is cut to index 2+3 = 5, giving "12.34".
                if (s.length - 1 - s.toString().indexOf(".") > 2) {
                    // s is reassigned so the checks below test the cut text. The nested setText
                    // call has already run them once on that text.
                    s = s.toString().subSequence(0, s.toString().indexOf(".") + 3)
                    editText.setText(s)
                    // Puts the cursor at the end, because setText moves it to the start.
                    editText.setSelection(s.length)
                }
            }
            // 首位是"."时补"0"
            if (s.toString().trim { it <= ' ' }.substring(0) == ".") {
                // Runs only when the whole trimmed text is exactly ".". It becomes "0.", and the
                // cursor goes after the dot at index 2.
                s = "0$s"
                editText.setText(s)
                editText.setSelection(2)
            }
            // 开头是"0"时处理
            if (s.toString().startsWith("0")) {
                // Trimming removes every character up to and including the space. A lone "0"
                // passes unchanged.
                if (s.toString().trim { it <= ' ' }.length > 1) {
                    // For "05", the second character is "5", so the text drops back to "0" with
                    // the cursor at 1. For "0.5", the second character is ".", so the text is
                    // kept.
                    if (s.toString().substring(1, 2) != ".") {
                        editText.setText(s.subSequence(0, 1))
                        editText.setSelection(1)
                        // Returning here skips any further work on text that setText has already
                        // replaced.
                        return
                    }
                }
            }
        }
        override fun afterTextChanged(s: Editable) {}
    }

    /**
     * 触摸弹窗时关闭
     */
    private class DismissOnTouchListener(private val popupWindow: PopupWindow) : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            popupWindow.dismiss()
            // Returning false leaves the touch unconsumed. Taps on the clickable buttons are
            // handled by those buttons, so only taps on the rest of the view reach this listener.
            return false
        }
    }

    /**
     * 高德导航点击事件
     */
    private class AmapNavigateClickListener(
        private val name: String,
        private val lat: Double,
        private val lon: Double,
        private val context: Context,
        private val popupWindow: PopupWindow
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            try {
                // The package check runs first, so the toast covers a missing app. Any other
                // exception during the launch is caught and printed.
                if (CommonUtil.isAppInstalled("com.autonavi.minimap")) {
                    // Only the place name is encoded. The coordinates are added as the Double's
                    // toString, so the name cannot break the query string.
                    val uri = "androidamap://navi?sourceApplication=amap" +
                            "&poiname=${Uri.encode(name)}" +
                            "&lat=$lat" +
                            "&lon=$lon" +
                            "&dev=0" +
                            "&style=0"
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse(uri)
                        // Limits the intent to the Amap package, so no other app can handle this
                        // URI.
                        setPackage("com.autonavi.minimap")
                    }
                    context.startActivity(intent)
                } else {
                    CommonUtil.showToast(context, "没有安装高德地图客户端，请先下载该地图应用")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Runs after the try, so the window is dismissed whether the launch worked, the app
            // was missing, or an exception was thrown.
            popupWindow.dismiss()
        }
    }

    /**
     * 百度导航点击事件
     */
    private class BaiduNavigateClickListener(
        private val lat: Double,
        private val lng: Double,
        private val name: String,
        private val context: Context,
        private val popupWindow: PopupWindow
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            try {
                if (CommonUtil.isAppInstalled("com.baidu.BaiduMap")) {
                    val intent = Intent().apply {
                        // 坐标转换后通过协议调用百度地图
                        val bdData = CommonUtil.gcj02ToBd09(lng, lat)
                        val latBd = MapValues.getString(bdData, "lat")
                        val lngBd = MapValues.getString(bdData, "lng")
                        // This is appended straight after the destination coordinates, so it must
                        // start with "|name:". The name is encoded so that '&', '#' or '?' in it stay
                        // part of it.
                        val pram = "|name:${Uri.encode(name)}&mode=driving&sy=0&index=0&target=1"
                        // The destination takes the form latlng:lat,lng, followed directly by the
                        // |name: segment and the extra query parameters from pram.
                        data = Uri.parse("baidumap://map/direction?origin=我的位置&destination=latlng:$latBd,$lngBd$pram")
                        setPackage("com.baidu.BaiduMap")
                    }
                    context.startActivity(intent)
                } else {
                    CommonUtil.showToast(context, "没有安装百度地图客户端，请先下载该地图应用")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // As on the Amap path, the window is dismissed on every path through onClick.
            popupWindow.dismiss()
        }
    }

    /**
     * 关闭弹窗点击事件
     */
    private class DismissClickListener(private val popupWindow: PopupWindow) : View.OnClickListener {
        override fun onClick(v: View?) {
            popupWindow.dismiss()
        }
    }

    /**
     * 确认弹窗-确定按钮事件
     */
    private class ConfirmPopupClickListener(
        private val iListener: RequestListener,
        private val popupWindow: PopupWindow
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // The confirm button maps to onStart. The callback runs before dismiss, so it still
            // sees the window on screen.
            iListener.onStart() // 确定触发onStart
            popupWindow.dismiss()
        }
    }

    /**
     * 确认弹窗-取消按钮事件
     */
    private class CancelPopupClickListener(
        private val iListener: RequestListener,
        private val popupWindow: PopupWindow
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // The cancel button maps to onFinish, which is also called before the window is
            // dismissed.
            iListener.onFinish() // 取消触发onFinish
            popupWindow.dismiss()
        }
    }

    /**
     * 自定义按钮弹窗-确定按钮事件
     */
    private class ConfirmCustomClickListener(
        private val iListener: RequestListener,
        private val popupWindow: PopupWindow
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            iListener.onStart()
            popupWindow.dismiss()
        }
    }

    /**
     * 自定义按钮弹窗-取消按钮事件
     */
    private class CancelCustomClickListener(
        private val iListener: RequestListener,
        private val popupWindow: PopupWindow
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            iListener.onFinish()
            popupWindow.dismiss()
        }
    }
}
