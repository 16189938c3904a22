// Stand-in for RollViewPager (com.jude:rollviewpager, not served here): a ViewPager that moves to the
// next page by itself every few seconds (paused while touched), with a hint view of dots at the
// bottom and a listener for taps on a page.
package com.jude.rollviewpager

import android.content.Context
import android.database.DataSetObserver
import android.os.Handler
import android.os.Looper
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.RelativeLayout
import com.jude.rollviewpager.hintview.ColorPointHintView

class RollPagerView : RelativeLayout {

    private val viewPager = ViewPager(context)
    private var adapter: PagerAdapter? = null
    private var hintView: ColorPointHintView? = null
    private var itemClickListener: OnItemClickListener? = null
    private val playHandler = Handler(Looper.getMainLooper())
    private val playNext = Runnable {
        val count = adapter?.count ?: 0
        if (count > 1) {
            viewPager.currentItem = (viewPager.currentItem + 1) % count
        }
        startPlay()
    }
    private val dataObserver = object : DataSetObserver() {
        override fun onChanged() {
            resetHint()
            startPlay()
        }
    }
    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val count = adapter?.count ?: 0
            if (count > 0) {
                itemClickListener?.onItemClick(viewPager.currentItem)
            }
            return false
        }
    })

    constructor(context: Context) : super(context)

    /**
     * XML attributes go only to RelativeLayout here, unlike the library, which also reads its own
     * attributes from them, such as the play delay and the hint's gravity.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                hintView?.setCurrent(position)
            }
        })
    }

    fun setAdapter(adapter: PagerAdapter?) {
        this.adapter?.unregisterDataSetObserver(dataObserver)
        this.adapter = adapter
        viewPager.adapter = adapter
        adapter?.registerDataSetObserver(dataObserver)
        resetHint()
        startPlay()
    }

    fun setHintView(hintView: ColorPointHintView) {
        this.hintView?.let { removeView(it) }
        this.hintView = hintView
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(ALIGN_PARENT_BOTTOM)
        params.addRule(CENTER_HORIZONTAL)
        params.bottomMargin = (HINT_MARGIN_DP * resources.displayMetrics.density).toInt()
        addView(hintView, params)
        resetHint()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.itemClickListener = listener
    }

    private fun resetHint() {
        val hint = hintView ?: return
        hint.initView(adapter?.count ?: 0)
        hint.setCurrent(viewPager.currentItem)
    }

    private fun startPlay() {
        playHandler.removeCallbacks(playNext)
        if ((adapter?.count ?: 0) > 1 && isAttachedToWindow) {
            playHandler.postDelayed(playNext, PLAY_DELAY_MS)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        tapDetector.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> playHandler.removeCallbacks(playNext)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> startPlay()
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startPlay()
    }

    override fun onDetachedFromWindow() {
        playHandler.removeCallbacks(playNext)
        super.onDetachedFromWindow()
    }

    companion object {
        private const val PLAY_DELAY_MS = 3000L
        private const val HINT_MARGIN_DP = 8
    }
}
