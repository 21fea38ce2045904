/*
 * Hosts the main map screen: two drawers, a bottom sheet container for per-device fragments, and a
 * bottom navigation bar. onCreate wires these up in a fixed order once the layout exists, because
 * every helper reaches views through synthetic accessors. An activity-scoped shared view model
 * links the screen's fragments to this activity. Its LiveData streams close drawers, move the
 * navigation pager, run FAB actions and show or hide the bottom bar, and the activity writes back
 * to it on back press. Bottom bar items swap the fragment in the sheet and expand it, and a
 * collapsed sheet selects the map item again. At start the activity also caches route marker
 * bitmaps and sends the push token to the server.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.gpswox.com.gpswoxclientv3.base.BaseActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceEvents.DeviceEventsFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.DeviceInfoFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.map.MapTypeFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.views.DevicesFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices_groups.views.DevicesGroupsFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.NavigationFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.notifications.ui.NotificationsFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.gpswox.com.gpswoxclientv3.models.notifications.Event
import android.gpswox.com.gpswoxclientv3.utils.MarkerImageConstant
import android.gpswox.com.gpswoxclientv3.utils.adapters.ViewPagerAdapter
import android.gpswox.com.gpswoxclientv3.utils.helpers.LanguageHelper
import android.gpswox.com.gpswoxclientv3.utils.networking.FreeRequestCallers
import android.gpswox.com.gpswoxclientv3.utils.viewpager_transformers.AccordionTransformer
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.dalpcorp.ubicar.wox1.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.iid.FirebaseInstanceId
import kotlinx.android.synthetic.main.activity_main_map.*

class MainMapActivity : BaseActivity() {

    // Lazy, so flContainer is looked up only after setContentView; an earlier lookup in onCreate
    // would find no view to attach the behavior to.
    private val bottomSheetBehavior: BottomSheetBehavior<FrameLayout> by lazy {
        BottomSheetBehavior.from<FrameLayout>(flContainer)
    }

    // Scoped to this activity, so fragments that request the same class from their activity get
    // this instance and share its state.
    val sharedViewModel: MainFragmentsSharedViewModel by lazy {
        ViewModelProviders.of(this).get(MainFragmentsSharedViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run first, because each step after it reaches views through synthetic
        // properties that need the inflated layout.
        setContentView(R.layout.activity_main_map)
        setupNavigation()
        setDrawersAndNavControls()
        setupObservers()
        checkFcmTokenStatus()
        getAllMapMarkerImage()
    }

    // Preloads the route marker bitmaps, keyed by route status
    private fun getAllMapMarkerImage() {
        // Each pair maps a route status code, 1 to 5, to an icon, and that code becomes the key in
        // MarkerImageConstant.mapMarkerImages.
        val urls = mutableListOf<Pair<Int,String>>().apply {
            add(Pair(1, "http://203.0.113.10/assets/images/route_drive.png"))
            add(Pair(2, "http://203.0.113.10/assets/images/route_stop.png"))
            add(Pair(3, "http://203.0.113.10/assets/images/route_start.png"))
            add(Pair(4, "http://203.0.113.10/assets/images/route_end.png"))
            add(Pair(5, "http://203.0.113.10/assets/images/route_event.png"))
        }

        // The loads run at the same time and can finish in any order, so a status may be absent
        // from the cache until its own load completes.
        for (item in urls) {
            loadGlideImage(item.first, item.second)
        }
    }

    private fun loadGlideImage(status: Int, url: String) {
        // Bitmaps are scaled to 70 by 70 pixels; on failure Glide passes the error drawable to
        // onLoadFailed, which this target does not override, so no bitmap is stored for that
        // status.
        Glide.with(this).asBitmap().override(70, 70).load(url).error(R.drawable.ic_location_pin).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(
                resource: Bitmap,
                transition: Transition<in Bitmap>?
            ) {
                // Keyed by status code, so a later load for the same code replaces the earlier
                // bitmap.
                MarkerImageConstant.mapMarkerImages[status] = resource
            }

            override fun onLoadCleared(drawable: Drawable?) {

            }

        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onCreate, so the updater starts
        // again each time the screen returns to the foreground.
        sharedViewModel.startDevicesUpdater()
    }

    override fun onPause() {
        super.onPause()
    }

    public override fun onBackPressed() {
        // Each press closes one layer, in this order: START drawer, END drawer, expanded sheet,
        // visible bottom bar; only when none of these is open does the default back handling run.
        when {
            drawer.isDrawerOpen(Gravity.START) -> drawer.closeDrawer(Gravity.START)
            drawer.isDrawerOpen(Gravity.END) -> drawer.closeDrawer(Gravity.END)
            bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED -> closeBottomSheet()
            bottom_navigation.visibility == View.VISIBLE -> {
                hideBottomNav()
                // Resetting the flag and the selection keeps the view model in step with the
                // hidden bar, and DeviceSelectedObserver also reacts to false by collapsing the
                // sheet and hiding the bar.
                sharedViewModel.showBottomNavigation(false)
                sharedViewModel.setSelectedDevice(null)
            }
            else -> super.onBackPressed()
        }
    }

    fun hideBottomNav() {
        // Slides the bar down by its own height, then sets it INVISIBLE rather than GONE, so it
        // keeps its space and measured height for the slide back up.
        bottom_navigation.animate().translationY(bottom_navigation.height.toFloat()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animator: Animator) {
                super.onAnimationEnd(animator)
                bottom_navigation.visibility = View.INVISIBLE
            }
        })
    }

    private fun setupObservers() {
        sharedViewModel.observeBottomNavigationStatus().observe(this, DeviceSelectedObserver(this))
        // Selecting an event closes the END drawer if it is open, and a null event is ignored.
        sharedViewModel.getSelectedEvent().observe(this, Observer<Event> { event ->
            if (event != null && drawer.isDrawerOpen(Gravity.END)) {
                drawer.closeDrawer(Gravity.END)
            }
        })
        sharedViewModel.shouldNavigateToDevices.observe(this, Observer <Boolean>{ shouldNavigate ->
            if(shouldNavigate){
                vpNavigation.setCurrentItem(3, true)
                // Resetting to false consumes the one-shot request, so a later delivery of the
                // stored value, such as on re-subscription after a configuration change, does not
                // move the pager again.
                sharedViewModel.setShouldNavigateToDevices(false)
            }
        })
        sharedViewModel.observeDrawersStatus().observe(this, Observer <Boolean>{ shouldClose ->
            if(shouldClose){
                // A true value closes only one drawer; if both are open, the START drawer closes
                // first.
                when {
                    drawer.isDrawerOpen(Gravity.START) ->  drawer.closeDrawer(Gravity.START)
                    drawer.isDrawerOpen(Gravity.END) -> drawer.closeDrawer(Gravity.END)
                }
            }
        })
        sharedViewModel.observeNavigationFabsClicks().observe(this, Observer<Int> { id ->
            val fabId = id ?: 0
            when(fabId){
                fabNavigationDrawer.id ->  toggleNavigationDrawer()
                fabNotificationsDrawer.id -> toggleNotificationsDrawer()
                fabMapType.id -> MapTypeFragment.newInstance().show(supportFragmentManager, "map_type_dialog_fragment")
            }
        })
    }

    private fun setupNavigation() {
        fabExitNotifications.setOnClickListener { toggleNotificationsDrawer() }
        setBottomBehaviorListener()
        // Every branch returns true, so the tapped item always shows as selected, even for ids
        // that are not handled.
        bottom_navigation.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {

                R.id.deviceEventsFragment -> {
                    setFragment(DeviceEventsFragment.newInstance())
                    // The sheet expands only from the collapsed state, so switching tabs while the
                    // sheet is open keeps it open and shows the new fragment.
                    peekBottomSheet()
                    return@setOnNavigationItemSelectedListener true
                }

                R.id.deviceInfoFragment -> {
                    setFragment(DeviceInfoFragment.newInstance())
                    peekBottomSheet()
                    return@setOnNavigationItemSelectedListener true
                }

                R.id.mapFragment -> {
                    closeBottomSheet()
                    return@setOnNavigationItemSelectedListener true
                }
                else -> return@setOnNavigationItemSelectedListener true
            }
        }
    }

    private fun setBottomBehaviorListener() {
        bottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Whether the sheet collapses from a swipe or from closeBottomSheet, the map item
                // is highlighted again, so the bar stays in step with the sheet.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottom_navigation.selectedItemId = R.id.mapFragment
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
    }

    fun setFragment(fragment: Fragment) {
        val transaction: FragmentTransaction = this.supportFragmentManager.beginTransaction()
        // Custom animations apply only to operations added after them, so they must be set before
        // replace.
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        transaction.replace(R.id.flContainer, fragment)
        // Allowing state loss lets this run after onSaveInstanceState without throwing, at the
        // cost that the change may not survive a restore.
        transaction.commitAllowingStateLoss()
    }


    fun peekBottomSheet() {
        // Any state other than collapsed, such as hidden, expanded or settling, is left as it is.
        if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    fun closeBottomSheet() {
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    private fun setDrawersAndNavControls() {
        setupNavigationViewPager()
        setupNotificationsDrawer()
    }


    fun toggleNotificationsDrawer() {
        when (drawer.isDrawerOpen(Gravity.END)) {
            true -> drawer.closeDrawer(Gravity.END)
            false -> drawer.openDrawer(Gravity.END)
        }
    }

    fun toggleNavigationDrawer() {
        when (drawer.isDrawerOpen(Gravity.START)) {
            true -> drawer.closeDrawer(Gravity.START)
            false -> drawer.openDrawer(Gravity.START)
        }
    }

    private fun setupNotificationsDrawer() {
        supportFragmentManager.beginTransaction().add(R.id.flNotificationsContainer, NotificationsFragment.newInstance()).commitAllowingStateLoss()
    }

    private fun setupNavigationViewPager() {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        val context = LanguageHelper.changeLang(this)
        // Pages keep the order in which they are added, so the index is 0 for NavigationFragment,
        // 1 for groups and 2 for devices.
        adapter.addFragment(NavigationFragment.newInstance(), context.resources.getString(R.string.navigation))
        adapter.addFragment(DevicesGroupsFragment.newInstance(), context.resources.getString(R.string.text_groups))
        adapter.addFragment(DevicesFragment.newInstance(), context.resources.getString(R.string.devices))
        vpNavigation.adapter = adapter
        vpNavigation.setPageTransformer(false, AccordionTransformer())
        tabLayout.setupWithViewPager(vpNavigation)
    }

    private fun checkFcmTokenStatus() {
        // The token is fetched asynchronously; a failed task is dropped, and only a successful one
        // sends the token on.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // The result or its token may be null, and a null value is passed to updateToken
                // unchanged.
                updateToken(task.result?.token)
            }
        }
    }

    fun updateToken(token: String?) {
        FreeRequestCallers.updateTokenServerRequest(token)
    }
}
