/*
 * A swipe-menu list with a pull-to-refresh header and a load-more callback. The header is measured
 * once and hidden above the list by a negative top padding. While the finger drags, onTouchEvent
 * moves the header by a third of the drag and steps the state through DONE, PULL and RELEASE.
 * Lifting the finger in RELEASE switches to REFRESHING, shows the whole header and calls the
 * refresh listener; the owner then calls reset to hide it. The scroll listener arms pulling only
 * at the top with a refresh listener set, and requests the next page when scrolling stops on the
 * last row.
 */
package com.lanlazo.jjt_courier.kotlin.view

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.baoyz.swipemenulistview.SwipeMenuListView
import com.lanlazo.jjt_courier.R

class RefreshListView : SwipeMenuListView {
    interface OnRefreshListener {
        fun onRefresh()
    }

    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    /**
     * The state codes are private, so these getters let callers read and compare the public state
     * field.
     */
    companion object RefreshState {
        private const val STATE_RELEASE = 0
        private const val STATE_PULL = 1
        private const val STATE_REFRESHING = 2
        private const val STATE_DONE = 3
        private const val STATE_LOADING = 4
        // The pull distance is divided by this before it moves the header.
        private const val DRAG_RATIO = 3

        fun getStateRelease(): Int = STATE_RELEASE
        fun getStatePull(): Int = STATE_PULL
        fun getStateRefreshing(): Int = STATE_REFRESHING
        fun getStateDone(): Int = STATE_DONE
        fun getStateLoading(): Int = STATE_LOADING
    }

    private lateinit var headerView: LinearLayout
    /**
     * Measured header height in pixels; its negative is the top padding that hides the header.
     */
    private var headerHeight: Int = 0
    /**
     * Y at which the current pull began; all drag distances below are measured from it.
     */
    private var touchStartY: Int = 0
    /**
     * Raised on entering RELEASE and cleared on falling back to PULL or on lifting the finger.
     */
    private var refreshPending = false
    private var touching = false
    private lateinit var footerView: LinearLayout
    private lateinit var arrowUpAnimation: RotateAnimation
    private lateinit var arrowDownAnimation: RotateAnimation
    var state: Int = 0
    private var inflater: LayoutInflater? = null
    private var pullEnabled = false
    private var loadMoreEnabled = false
    private var refreshListener: OnRefreshListener? = null
    private var queryPageListener: OnLoadMoreListener? = null
    private var downX: Int = 0
    private var downY: Int = 0
    private var moveX: Int = 0
    private var moveY: Int = 0

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    private fun initView(context: Context) {
        cacheColorHint = context.resources.getColor(R.color.transparent)
        inflater = LayoutInflater.from(context)

        // Inflated without a parent, so measureView falls back to default layout params.
        headerView = inflater!!.inflate(R.layout.list_head, null) as LinearLayout
        val img = headerView.findViewById<ImageView>(R.id.headerImg)
        img.setBackgroundResource(R.drawable.refresh_animation)
        val animationDrawable = img.background as AnimationDrawable
        animationDrawable.isOneShot = false
        if (!animationDrawable.isRunning) {
            animationDrawable.start()
        }
        // Measured before any layout so the hiding padding is known at once; a 60 px header gets a
        // top padding of -60.
        measureView(headerView)
        headerHeight = headerView.measuredHeight
        headerView.setPadding(0, headerHeight * -1, 0, 0)
        addHeaderView(headerView, null, false)

        footerView = inflater!!.inflate(R.layout.list_foot, null) as LinearLayout
        footerView.visibility = View.GONE
        loadMoreEnabled = false
        addFooterView(footerView, null, true)

        // Half-turn rotations about the view's own centre; fillAfter keeps the end angle once the
        // animation stops.
        arrowUpAnimation = RotateAnimation(0f, -180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            interpolator = LinearInterpolator()
            duration = 250L
            fillAfter = true
        }

        arrowDownAnimation = RotateAnimation(-180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            interpolator = LinearInterpolator()
            duration = 200L
            fillAfter = true
        }

        state = STATE_DONE
        pullEnabled = false
        setOnScrollListener(object : OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // Load-more fires only when pulling is not armed, so with a refresh listener set,
                // a list whose first row stays visible never requests more.
                if (!pullEnabled && loadMoreEnabled && view.lastVisiblePosition == view.count - 1 && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    if (queryPageListener != null) {
                        queryPageListener!!.onLoadMore()
                    }
                }
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Re-evaluated on every scroll callback, so pulling is armed only while the first
                // row is visible.
                pullEnabled = firstVisibleItem == 0 && refreshListener != null
            }
        })
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // The end of a gesture is taken even when pulling was disarmed meanwhile, so the next
        // gesture starts afresh.
        if (pullEnabled || ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL) {
            val eventX = ev.x.toInt()
            val eventY = ev.y.toInt()
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!touching) {
                        downX = eventX
                        downY = eventY
                        touching = true
                        touchStartY = ev.y.toInt()
                    }
                }
                // A gesture cancelled by a parent ends as a release does.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    Log.d("info", "ACTION_UP======state=$state")
                    // A release during REFRESHING or LOADING only ends the gesture.
                    if (state != STATE_REFRESHING && state != STATE_LOADING) {
                        // An unfinished pull snaps back to hidden; a pull past the threshold
                        // starts the refresh.
                        if (state == STATE_PULL) {
                            state = STATE_DONE
                            updateHeaderPadding()
                        }
                        if (state == STATE_RELEASE) {
                            state = STATE_REFRESHING
                            updateHeaderPadding()
                            triggerRefresh()
                        }
                    }
                    touching = false
                    refreshPending = false
                    return super.onTouchEvent(ev)
                }
                MotionEvent.ACTION_MOVE -> {
                    moveX = eventX
                    moveY = eventY
                    Log.d("myinfo", "xMove======" + (moveX - downX) + "yMove======" + (moveY - downY))
                    val currentY = ev.y.toInt()
                    // If pulling was armed after the down event, that event was not tracked, so
                    // the first move here becomes the start point.
                    if (!touching) {
                        touching = true
                        touchStartY = currentY
                    }
                    // The checks below run in sequence, so one move can change state and then set
                    // the padding for the new state, e.g. DONE to PULL with the header following
                    // in the same event.
                    if (state != STATE_REFRESHING && touching && state != STATE_LOADING) {
                        if (state == STATE_RELEASE) {
                            // Keeps the list pinned to its first row while the header is dragged.
                            setSelection(0)
                            // Falls back to PULL when the scaled drag drops below the header
                            // height, or hides the header once the finger is back at or above the
                            // start.
                            if ((currentY - touchStartY) / DRAG_RATIO < headerHeight && currentY - touchStartY > 0) {
                                state = STATE_PULL
                                updateHeaderPadding()
                            } else if (currentY - touchStartY <= 0) {
                                state = STATE_DONE
                                updateHeaderPadding()
                            }
                        }
                        if (state == STATE_PULL) {
                            setSelection(0)
                            // Entering RELEASE needs a drag of three header heights; with a 60 px
                            // header, a 180 px drag gives 180 / 3 = 60.
                            if ((currentY - touchStartY) / DRAG_RATIO >= headerHeight) {
                                state = STATE_RELEASE
                                refreshPending = true
                                updateHeaderPadding()
                            } else if (currentY - touchStartY <= 0) {
                                state = STATE_DONE
                                updateHeaderPadding()
                            }
                        }
                        if (state == STATE_DONE) {
                            if (currentY - touchStartY > 0) {
                                state = STATE_PULL
                                updateHeaderPadding()
                            }
                        }
                        if (state == STATE_PULL) {
                            Log.d("info", "PULL_To_REFRESH======headerContentHeight=$headerHeight;top:" + (headerHeight * -1 + (currentY - touchStartY) / DRAG_RATIO))
                            // The header top follows the scaled drag; with a 60 px header and a 90
                            // px drag the padding is -60 + 30 = -30, so half the header shows.
                            headerView.setPadding(0, headerHeight * -1 + (currentY - touchStartY) / DRAG_RATIO, 0, 0)
                        }
                        if (state == STATE_RELEASE) {
                            Log.d("info", "RELEASE_To_REFRESH======headerContentHeight=$headerHeight;top:" + ((currentY - touchStartY) / DRAG_RATIO - headerHeight))
                            // Same formula as in PULL, but the padding is now zero or more, so the
                            // header drops below its resting place; a 240 px drag with a 60 px
                            // header gives 80 - 60 = 20.
                            headerView.setPadding(0, (currentY - touchStartY) / DRAG_RATIO - headerHeight, 0, 0)
                        }
                    }
                }
            }
        }
        return super.onTouchEvent(ev)
    }

    private fun updateHeaderPadding() {
        // Only REFRESHING and DONE set the padding here; in PULL and RELEASE the move handler sets
        // it from the drag.
        when (state) {
            STATE_RELEASE -> {
            }
            STATE_PULL -> if (refreshPending) {
                refreshPending = false
            }
            STATE_REFRESHING -> headerView.setPadding(0, 0, 0, 0)
            // Hides ten pixels more than the header height, so a 60 px header gets -70.
            STATE_DONE -> headerView.setPadding(0, headerHeight * -1 - 10, 0, 0)
        }
    }

    private fun measureView(view: View) {
        var p = view.layoutParams
        if (p == null) {
            p = ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val childwidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width)
        val lpHeight = p.height
        // A fixed positive height is measured exactly; otherwise the view takes its natural height
        // with no limit.
        val childHeightSpec = if (lpHeight > 0) {
            View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY)
        } else {
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        }
        view.measure(childwidthSpec, childHeightSpec)
    }

    /**
     * Without a listener the header is hidden again at once instead of staying in REFRESHING.
     */
    private fun triggerRefresh() {
        if (refreshListener != null) {
            refreshListener!!.onRefresh()
        } else {
            reset()
        }
    }

    /**
     * Called by the owner when a refresh ends, to go back to DONE and hide the header.
     */
    fun reset() {
        state = STATE_DONE
        updateHeaderPadding()
    }

    fun setOnRefreshListener(refreshListener: OnRefreshListener) {
        this.refreshListener = refreshListener
    }

    fun setQueryPageListener(queryPageListener: OnLoadMoreListener) {
        this.queryPageListener = queryPageListener
    }

    fun enableLoadMore() {
        loadMoreEnabled = true
    }

    fun disableLoadMore() {
        footerView.visibility = View.GONE
        loadMoreEnabled = false
    }

    fun setEmptyViewText(str: String) {
        val emptyLayout: View
        // The empty view is built only on the first call; later calls show the existing one
        // without changing its text.
        if (emptyView == null) {
            // Needs the list attached to a ViewGroup parent, since the empty layout is added
            // beside the list.
            val p = parent as ViewGroup
            emptyLayout = inflater!!.inflate(R.layout.list_empty_view, p, false)
            val text = emptyLayout.findViewById<TextView>(R.id.tv_empty_text)
            text.text = str
            val tip = emptyLayout.findViewById<TextView>(R.id.tv_empty_tip)
            tip.text = "点击重新加载"
            p.addView(emptyLayout)
            emptyLayout.visibility = View.VISIBLE
            // Tapping the empty view hides it and asks the refresh listener, if any, to reload.
            emptyLayout.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View) {
                    emptyLayout.visibility = View.GONE
                    if (refreshListener != null) {
                        refreshListener!!.onRefresh()
                    }
                }
            })
            setEmptyView(emptyLayout)
        } else {
            emptyView.visibility = View.VISIBLE
        }
    }
}
