/*
 * Shows a two-page ViewPager of delivery-record fragments with a pair of radio-button tabs and a
 * search icon in the title bar. onCreate sets the layout and header and stores the support
 * fragment manager, then calls setupViews, which builds the fragment list and the adapter that
 * reads from it. Page swipes and tab clicks both go through setTabState, which recolours the tab
 * texts and underline views for the chosen position. The search icon opens
 * DeliverRecordSearchActivity.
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
import kotlinx.android.synthetic.main.activity_deliver_record.*
import org.jetbrains.anko.startActivity

class DeliverRecordActivity : BaseActivity() {

    /**
     * Built once in setupViews and read by index in OrderPagerAdapter, so its order (unaccept page
     * first, accept page second) must match statusTitles and tab positions 0 and 1.
     */
    private var fragments: MutableList<Fragment>? = null
    private var pagerAdapter: OrderPagerAdapter? = null

    /**
     * Set in onCreate before setupViews runs, because setupViews force-unwraps it when it creates
     * the adapter.
     */
    private var fragmentManager: FragmentManager? = null
    private val activity: Activity = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deliver_record)
        // Runs before setupViews, which reads titleText and force-unwraps rightIcon.
        initHeadView(findViewById(R.id.title_action_bar))
        fragmentManager = supportFragmentManager
        setupViews()
    }

    fun setupViews() {
        titleText?.text = resources.getString(R.string.deliver_record)
        rightIcon!!.visibility = View.VISIBLE
        rightIcon!!.setImageResource(R.mipmap.list_icon_black_search)
        // The null check keeps an existing list, so a second call to setupViews reuses the same
        // fragment instances.
        if (fragments == null) {
            fragments = mutableListOf(
                    DeliverUnAcceptFragment(),
                    DeliverAcceptFragment()
            )
        }
        pagerAdapter = OrderPagerAdapter(fragmentManager!!)
        viewpager_deliver_tab.setAdapter(pagerAdapter)

        // Swipes report only through onPageSelected, and the other two callbacks do nothing.
        viewpager_deliver_tab.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {
                setTabState(position)
            }

        })

        // A tab click moves the pager and sets the colours directly. Changing the page also fires
        // onPageSelected, so setTabState can run twice with the same position, which only
        // reapplies the same colours.
        radiobutton_deliver_unaccept.setOnClickListener {
            viewpager_deliver_tab.currentItem = 0
            setTabState(0)
        }
        radiobutton_deliver_accept.setOnClickListener {
            setTabState(1)
            viewpager_deliver_tab.currentItem = 1
        }
        rightIcon!!.setOnClickListener { startActivity<DeliverRecordSearchActivity>() }
    }

    /**
     * Position 0 colours the unaccept text and view_deliver_undo orange and greys the other tab.
     * Position 1 is the mirror image, and any other value falls back to the position 0 look. For
     * example, setTabState(1) makes radiobutton_deliver_accept orange,
     * radiobutton_deliver_unaccept grey and colours only view_deliver_complete.
     */
    fun setTabState(position: Int) {
        when (position) {
            0 -> {
                radiobutton_deliver_unaccept.setTextColor(resources.getColor(R.color.orange_FF8C3A))
                radiobutton_deliver_accept.setTextColor(resources.getColor(R.color.grey_999999))
                view_deliver_undo.setBackgroundColor(resources.getColor(R.color.orange_FF8C3A))
                view_deliver_complete.setBackgroundColor(resources.getColor(R.color.transparent))
            }
            1 -> {
                radiobutton_deliver_unaccept.setTextColor(resources.getColor(R.color.grey_999999))
                radiobutton_deliver_accept.setTextColor(resources.getColor(R.color.orange_FF8C3A))
                view_deliver_undo.setBackgroundColor(resources.getColor(R.color.transparent))
                view_deliver_complete.setBackgroundColor(resources.getColor(R.color.orange_FF8C3A))
            }
            else -> {
                radiobutton_deliver_unaccept.setTextColor(resources.getColor(R.color.orange_FF8C3A))
                radiobutton_deliver_accept.setTextColor(resources.getColor(R.color.grey_999999))
                view_deliver_undo.setBackgroundColor(resources.getColor(R.color.orange_FF8C3A))
                view_deliver_complete.setBackgroundColor(resources.getColor(R.color.transparent))
            }
        }
    }

    /**
     * This is an inner class so it can read the activity's fragments list. Both getItem and
     * getCount force-unwrap that list, so the adapter must be attached only after the list exists,
     * as setupViews does.
     */
    inner class OrderPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return fragments!!.get(position)
        }

        override fun getCount(): Int {
            return fragments!!.size
        }

        /**
         * Indexes statusTitles directly, so a position past its two entries throws.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return DeliverRecordActivity.statusTitles[position]
        }
    }

    companion object {
        /**
         * Holds one title per page, in the same order as fragments.
         */
        private val statusTitles = arrayOf("未接收", "已处理")
    }
}
