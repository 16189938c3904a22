/*
 * Shows three order lists in a swipeable pager under a title, with a row of three radio-button
 * tabs whose text color and underline follow the selected page, and fills the tab texts with
 * per-status counts from the server. onCreateView inflates the layout once and reuses it. It then
 * calls bindViews to look up the widgets and setup to attach the adapter and listeners and to
 * start loadCounts. Page swipes and tab clicks both go through selectTab. The page fragments are
 * created once and kept in fragments, which the inner adapter reads by index.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.MapValues

/**
 * 订单界面
 * */
class ExpressTabFragment : Fragment() {
    //标题
    private lateinit var titleView: TextView
    /**
     * Right-hand icon of the title bar; bindViews hides it every time the view is bound.
     */
    private lateinit var filterIcon: ImageView

    //标签页
    private lateinit var viewPager: ViewPager
    /**
     * Tabs for indexes 0 to 2, each paired with the underline below it and with the pager page at
     * the same index; selectTab keeps their colors in step.
     */
    private lateinit var unAcceptTab: RadioButton
    private lateinit var overdueTab: RadioButton
    private lateinit var acceptTab: RadioButton
    private lateinit var unAcceptUnderline: View
    private lateinit var overdueUnderline: View
    private lateinit var acceptUnderline: View
    private lateinit var fragmentManager: FragmentManager
    private lateinit var fragments: List<Fragment>
    /**
     * Inflated on the first onCreateView and then kept, so later calls return the same widgets
     * instead of inflating again.
     */
    private var rootView: View? = null
    private lateinit var pagerAdapter: OrderPagerAdapter

    companion object {
        /**
         * Page titles by index for getPageTitle; the three entries line up with the three pages in
         * fragments.
         */
        private val statusLabels = arrayOf("未分配", "运输中", "已送达")
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            rootView = inflater?.inflate(R.layout.fragment_order, container, false)
        }
        // A view can have only one parent, so the cached view is detached from the container it
        // was last added to before it is returned again.
        val parent = rootView?.parent
        (parent as? ViewGroup)?.removeView(rootView)
        val view = rootView!!
        // Widgets and listeners are bound again on every onCreateView, even when the view is
        // reused, so the count request is also sent again each time.
        bindViews(view)
        setup()
        return rootView!!
    }

    private fun bindViews(view: View) {
        titleView = view.findViewById(R.id.action_function_tv_title) as TextView
        filterIcon = view.findViewById(R.id.action_function_iv_right) as ImageView
        filterIcon.visibility = View.GONE
        viewPager = view.findViewById(R.id.viewpager_order_data) as ViewPager
        unAcceptUnderline = view.findViewById(R.id.view_order_notaccept_tab_underline)
        overdueUnderline = view.findViewById(R.id.view_order_overdue_tab_underline)
        acceptUnderline = view.findViewById(R.id.view_order_accept_tab_underline)
        unAcceptTab = view.findViewById(R.id.radiobutton_order_notaccept_tab) as RadioButton
        overdueTab = view.findViewById(R.id.radiobutton_order_overdue_tab) as RadioButton
        acceptTab = view.findViewById(R.id.radiobutton_order_accept_tab) as RadioButton

        // The page fragments belong to this fragment, so each instance keeps its own pages.
        fragmentManager = childFragmentManager
    }
    /**
     * 对视图内控件进行装配
     * */
    fun setup() {
        //标题
        titleView.text = resources.getString(R.string.express)
        //标签页
        if (!this::fragments.isInitialized) {
            // Created only on the first setup, so later view recreations reuse the same page
            // fragments and the lists they have loaded.
            fragments = listOf(ExpressUnAcceptFragment(), ExpressOverdueFragment(), ExpressAcceptFragment())
        }
        // A new adapter is built on each setup but reads the shared fragments list;
        // FragmentPagerAdapter calls getItem only for pages the child manager does not already
        // hold.
        pagerAdapter = OrderPagerAdapter(fragmentManager)
        viewPager.adapter = pagerAdapter
        // Swipes update the tab highlight through onPageSelected; the other two callbacks do
        // nothing.
        viewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                selectTab(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        // A click moves the pager and highlights the tab directly; moving to a different page also
        // fires onPageSelected, so selectTab can run twice for one click with the same outcome.
        unAcceptTab.setOnClickListener {
            viewPager.currentItem = 0
            selectTab(0)
        }
        overdueTab.setOnClickListener {
            selectTab(1)
            viewPager.currentItem = 1
        }
        acceptTab.setOnClickListener {
            selectTab(2)
            viewPager.currentItem = 2
        }

        loadCounts()
    }

    /**
     * 獲取各状态数量
     * */
    fun loadCounts() {
        // Only page 1 with status 1 is requested, and this request is used only for the three
        // totals in rsMap.
        val params = mutableMapOf("pageNum" to "1", "pageSize" to "10", "status" to "1")

        val httpUtils = HttpUtils()
        httpUtils.executePostByStream(activity, AppConfig.ApiPaths.expressOrderListPath, params, object : ResultCallback {
            override fun onResult(result: ResultParams) {
                // Only a result equal to typeCodeOne updates the labels; otherwise the tabs keep
                // their previous text and no message is shown.
                if (AppConfig.AppSettings.typeCodeOne == result.result) {
                    val map = result.rsMap
                    // Example: a waitCount of 3 gives the text 未签收, two spaces, then 3.
                    unAcceptTab.text = "未签收  " + MapValues.getInt(map, "waitCount")
                    overdueTab.text = "已逾期  " + MapValues.getInt(map, "outTimeCount")
                    acceptTab.text = "已签收  " + MapValues.getInt(map, "signCount")
                }
            }
        })
    }

    /**
     * 将滑动到的标签设为高亮
     * @param pos 滑动到的页面索引
     * */
    fun selectTab(pos: Int) {//位置
        // Each branch colors one tab and its underline orange and sets the other two to grey text
        // and transparent underlines; any index outside 0 to 2 falls back to highlighting the
        // first tab.
        when (pos) {
            0 -> {
                unAcceptTab.setTextColor(resources.getColor(R.color.orange_FF8C3A))
                overdueTab.setTextColor(resources.getColor(R.color.grey_999999))
                acceptTab.setTextColor(resources.getColor(R.color.grey_999999))

                unAcceptUnderline.setBackgroundColor(resources.getColor(R.color.orange_FF8C3A))
                overdueUnderline.setBackgroundColor(resources.getColor(R.color.transparent))
                acceptUnderline.setBackgroundColor(resources.getColor(R.color.transparent))
            }

            1 -> {
                unAcceptTab.setTextColor(resources.getColor(R.color.grey_999999))
                overdueTab.setTextColor(resources.getColor(R.color.orange_FF8C3A))
                acceptTab.setTextColor(resources.getColor(R.color.grey_999999))

                unAcceptUnderline.setBackgroundColor(resources.getColor(R.color.transparent))
                overdueUnderline.setBackgroundColor(resources.getColor(R.color.orange_FF8C3A))
                acceptUnderline.setBackgroundColor(resources.getColor(R.color.transparent))
            }
            2 -> {
                unAcceptTab.setTextColor(resources.getColor(R.color.grey_999999))
                overdueTab.setTextColor(resources.getColor(R.color.grey_999999))
                acceptTab.setTextColor(resources.getColor(R.color.orange_FF8C3A))

                unAcceptUnderline.setBackgroundColor(resources.getColor(R.color.transparent))
                overdueUnderline.setBackgroundColor(resources.getColor(R.color.transparent))
                acceptUnderline.setBackgroundColor(resources.getColor(R.color.orange_FF8C3A))
            }
            else -> {
                unAcceptTab.setTextColor(resources.getColor(R.color.orange_FF8C3A))
                overdueTab.setTextColor(resources.getColor(R.color.grey_999999))
                acceptTab.setTextColor(resources.getColor(R.color.grey_999999))

                unAcceptUnderline.setBackgroundColor(resources.getColor(R.color.orange_FF8C3A))
                overdueUnderline.setBackgroundColor(resources.getColor(R.color.transparent))
                acceptUnderline.setBackgroundColor(resources.getColor(R.color.transparent))
            }
        }
    }

    /**
     * viewPager的适配器
     * */
    inner class OrderPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            // Returns the kept instance for that index; with three entries, positions 0 to 2 map
            // to ExpressUnAcceptFragment, ExpressOverdueFragment and ExpressAcceptFragment.
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return statusLabels[position]
        }
    }
}
