/*
 * Shows three order-list fragments in a swipeable pager, with three radio-button tabs above it
 * that highlight the current page. Swipes reach selectTab through the page-change listener, and
 * tab clicks call selectTab while also moving the pager, so both paths leave the same tab
 * highlighted. The fragments list is shared with OrderPagerAdapter and must be filled before the
 * adapter is attached. loadCounts sends one POST request and writes the returned counts into the
 * three tab labels.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import kotlinx.android.synthetic.main.fragment_order.*
import org.jetbrains.anko.startActivity

class ExpressTabActivity : BaseActivity() {

    /**
     * Filled once in setupViews; the adapter reads it with !!, so it must be assigned before the
     * pager asks for pages.
     */
    private var fragments: List<Fragment>? = null

    private var pagerAdapter: OrderPagerAdapter? = null

    /**
     * Kept so the anonymous ResultCallback in loadCounts can pass the activity as context, since
     * inside that object `this` means the callback.
     */
    private val activity: Activity = this

    private var fragmentManager: FragmentManager? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.fragment_order)

        val titleBar = findViewById<View>(R.id.title_action_bar)

        initHeadView(titleBar)

        // Assigned before setupViews because setupViews builds the adapter from fragmentManager!!
        // and would throw if it were still null.
        fragmentManager = supportFragmentManager
        setupViews()

    }

    fun setupViews() {
        titleText?.text = resources.getString(R.string.express_list)

        // rightIcon and titleText are set up by initHeadView in onCreate, which runs before this
        // method; the !! here relies on that order.
        rightIcon!!.visibility = View.VISIBLE
        rightIcon!!.setImageResource(R.mipmap.list_icon_black_search)

        // The guard keeps the existing fragment instances if setupViews runs again, instead of
        // building a second set.
        if (fragments == null)
        fragments = listOf(ExpressUnAcceptFragment(), ExpressOverdueFragment(), ExpressAcceptFragment())


        pagerAdapter = OrderPagerAdapter(fragmentManager!!)
        viewpager_tab.adapter = pagerAdapter


        // onPageSelected is the only hook used; it keeps the tab colours in step when the user
        // swipes rather than taps.
        viewpager_tab.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                selectTab(position)

            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        rightIcon!!.setOnClickListener {
            startActivity<ExpressSearchActivity>()
        }

        // Setting currentItem to a different page also fires onPageSelected, so selectTab may run
        // twice here; it only sets colours, so a repeat gives the same result.
        radiobutton_order_unaccept.setOnClickListener {
            viewpager_tab.currentItem = 0
            selectTab(0)

        }
        radiobutton_order_overdue.setOnClickListener {
            selectTab(1)
            viewpager_tab.currentItem = 1
        }

        radiobutton_order_accept.setOnClickListener {
            selectTab(2)
            viewpager_tab.currentItem = 2
        }

        loadCounts()
    }


    fun loadCounts() {
        // Requests page 1 of size 10 with status "1"; only the count fields of the reply are read
        // here, not the order list itself.
        val params = mapOf("pageNum" to "1",
                "pageSize" to "10",
                "status" to "1")

        HttpUtils().executePostByStream(activity, AppConfig.ApiPaths.expressOrderListPath, params, object : ResultCallback {
            override fun onResult(result: ResultParams) {
                // Labels change only when the result code equals typeCodeOne; on any other code
                // the tabs keep their existing text.
                if(AppConfig.AppSettings.typeCodeOne.equals(result.result)){
                    val rsMap = result.rsMap
                    radiobutton_order_unaccept.text = "未签收  ${MapValues.getInt(rsMap,"waitCount")}"
                    radiobutton_order_overdue.text = "已逾期  ${MapValues.getInt(rsMap,"outTimeCount")}"
                    radiobutton_order_accept.text = "已完成  ${MapValues.getInt(rsMap,"signCount")}"

                }

            }
        })

    }

    /**
     * Colours the chosen tab's text and underline orange and the other two grey and transparent.
     * For index 1, the overdue label and view_order_tran turn orange. Any index other than 0 to 2
     * falls to else, which gives the same look as index 0.
     */
    fun selectTab(index: Int) {
        when (index) {
            0 -> {
                radiobutton_order_unaccept.setTextColor(resources.getColor(R.color.orange_FF8C3A))
                radiobutton_order_overdue.setTextColor(resources.getColor(R.color.grey_999999))
                radiobutton_order_accept.setTextColor(resources.getColor(R.color.grey_999999))

                view_order_undo.setBackgroundColor(resources.getColor(R.color.orange_FF8C3A))
                view_order_tran.setBackgroundColor(resources.getColor(R.color.transparent))
                view_order_complete.setBackgroundColor(resources.getColor(R.color.transparent))
            }
            1 -> {
                radiobutton_order_unaccept.setTextColor(resources.getColor(R.color.grey_999999))

                radiobutton_order_overdue.setTextColor(resources.getColor(R.color.orange_FF8C3A))

                radiobutton_order_accept.setTextColor(resources.getColor(R.color.grey_999999))

                view_order_undo.setBackgroundColor(resources.getColor(R.color.transparent))
                view_order_tran.setBackgroundColor(resources.getColor(R.color.orange_FF8C3A))
                view_order_complete.setBackgroundColor(resources.getColor(R.color.transparent))
            }
            2 -> {
                radiobutton_order_unaccept.setTextColor(resources.getColor(R.color.grey_999999))

                radiobutton_order_overdue.setTextColor(resources.getColor(R.color.grey_999999))

                radiobutton_order_accept.setTextColor(resources.getColor(R.color.orange_FF8C3A))

                view_order_undo.setBackgroundColor(resources.getColor(R.color.transparent))
                view_order_tran.setBackgroundColor(resources.getColor(R.color.transparent))
                view_order_complete.setBackgroundColor(resources.getColor(R.color.orange_FF8C3A))
            }
            else -> {

                radiobutton_order_unaccept.setTextColor(resources.getColor(R.color.orange_FF8C3A))
                radiobutton_order_overdue.setTextColor(resources.getColor(R.color.grey_999999))
                radiobutton_order_accept.setTextColor(resources.getColor(R.color.grey_999999))

                view_order_undo.setBackgroundColor(resources.getColor(R.color.orange_FF8C3A))
                view_order_tran.setBackgroundColor(resources.getColor(R.color.transparent))
                view_order_complete.setBackgroundColor(resources.getColor(R.color.transparent))
            }
        }
    }

    /**
     * Declared inner so it can read the activity's fragments list; positions index both fragments
     * and TAB_TITLES.
     */
    inner class OrderPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return fragments!![position]
        }

        override fun getCount(): Int {
            return fragments!!.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // TAB_TITLES has three entries, so adding a fragment without adding a title makes this
            // throw for the new position.
            return TAB_TITLES[position]
        }
    }

    companion object {
        // Page titles, in the same order as the fragments
        private val TAB_TITLES = arrayOf("未签收", "已逾期", "已完成")
    }


}
