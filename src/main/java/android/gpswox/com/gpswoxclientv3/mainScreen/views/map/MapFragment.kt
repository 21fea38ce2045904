/*
 * Draws the devices on a Google map through a ClusterManager and follows the shared view model.
 * Each device list redraws every marker, and the camera follows a selected device. A selected
 * event gets its own marker, and the map type, traffic and POI markers follow the chosen
 * utilities. All observers are registered in onMapReady, so nothing draws before the map exists.
 * Icons are loaded once per URL and cached, and each arrival redraws the list.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.map

import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.notifications.Event
import android.gpswox.com.gpswoxclientv3.utils.map.MarkerObjectRender
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.dalpcorp.ubicar.wox1.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.ClusterManager
import net.alexandroid.shpref.ShPref

/** The devices on the map, clustered, with the map type, traffic and POIs chosen in MapTypeFragment. */
class MapFragment : Fragment(), OnMapReadyCallback {

    val sharedViewModel: MainFragmentsSharedViewModel by activityViewModels()

    /**
     * Both are set in onMapReady, the only place the observers that use them are registered.
     */
    private lateinit var googleMap: GoogleMap
    private lateinit var clusterManager: ClusterManager<Device>
    // Device icons by URL; null while loading or when the image could not be loaded
    private val icons = HashMap<String, BitmapDescriptor?>()
    /**
     * POI markers on the map, kept so that showUtilities can remove them before drawing again.
     */
    private val poiMarkers = ArrayList<Marker>()
    private var eventMarker: Marker? = null
    /**
     * The id last passed to followDevice; it decides between zooming and only panning.
     */
    private var followedDeviceId: Int? = null
    /**
     * Set by the first non-empty list, so later lists leave the user's camera alone.
     */
    private var devicesShown = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_map, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Reuses a map fragment already in childFragmentManager, as after recreation, and adds one
        // only when none is there.
        val mapFragment = childFragmentManager.findFragmentById(R.id.mapContainer) as SupportMapFragment?
            ?: SupportMapFragment().also { childFragmentManager.beginTransaction().replace(R.id.mapContainer, it).commit() }
        mapFragment.getMapAsync(this)
    }

    // The FABs belong to the activity's layout, complete only once the activity is created.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        for (fabId in listOf(R.id.fabNavigationDrawer, R.id.fabNotificationsDrawer, R.id.fabMapType)) {
            requireActivity().findViewById<View>(fabId).setOnClickListener { sharedViewModel.setNavigationFabClick(fabId) }
        }
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        clusterManager = ClusterManager<Device>(requireContext(), map)
        clusterManager.renderer = MarkerObjectRender(requireContext(), map, clusterManager)
        // Returning true marks the click as handled, so the default marker behaviour is skipped.
        clusterManager.setOnClusterItemClickListener { device ->
            sharedViewModel.setSelectedDevice(device)
            sharedViewModel.showBottomNavigation(true)
            true
        }
        // The cluster manager needs camera-idle and marker-click events to recluster and to run
        // its item click listener.
        map.setOnCameraIdleListener(clusterManager)
        map.setOnMarkerClickListener(clusterManager)

        with(sharedViewModel) {
            observeDevicesListForMarkers().observe(viewLifecycleOwner, Observer { showDevices(it) })
            observeUpdatedDevice().observe(viewLifecycleOwner, OnDeviceUpdateStatus(this@MapFragment))
            observeSelectedDevice().observe(viewLifecycleOwner, Observer { followDevice(it) })
            getSelectedEvent().observe(viewLifecycleOwner, Observer { it?.let { showEvent(it) } })
            observeMapType().observe(viewLifecycleOwner, Observer { googleMap.mapType = it })
            // Both the utility choice and the POI list redraw through showUtilities, which reads
            // the current values of both.
            mapUtilitiesList.observe(viewLifecycleOwner, Observer { showUtilities() })
            observeUserPois().observe(viewLifecycleOwner, Observer { showUtilities() })
            observeErrorMessage().observe(viewLifecycleOwner, Observer { message ->
                message?.let { Toast.makeText(requireContext(), NetworkingHelper.getRightErrorMessage(it), Toast.LENGTH_SHORT).show() }
            })
        }
    }

    private fun showDevices(devices: List<Device>) {
        // Icons are set before the items are added; an icon still loading is null here and arrives
        // with the redraw from icon().
        devices.forEach { it.iconBitmapDescriptor = icon(it) }
        clusterManager.clearItems()
        clusterManager.addItems(devices)
        clusterManager.cluster()
        // The first list frames all devices; a lone device gets a street-level zoom
        if (!devicesShown && devices.isNotEmpty()) {
            devicesShown = true
            val bounds = LatLngBounds.Builder().apply { devices.forEach { include(it.position) } }.build()
            // 100 is the padding in pixels between the devices' bounds and the map edges.
            googleMap.moveCamera(
                if (devices.size == 1) CameraUpdateFactory.newLatLngZoom(devices[0].position, 16f)
                else CameraUpdateFactory.newLatLngBounds(bounds, 100)
            )
        }
    }

    private fun icon(device: Device): BitmapDescriptor? {
        // A stored base ending in /api/ loses that part, then a slash and the icon path are
        // appended.
        val url = ShPref.getString("base_app_url")?.replace("/api/", "") + "/" + device.device_data?.icon?.path
        if (!icons.containsKey(url)) {
            // A null entry marks the load as started, so each URL is requested only once even when
            // many devices use it.
            icons[url] = null
            // Decoded at 48 by 48 pixels, so the markers share one small size.
            Glide.with(this).asBitmap().load(url).override(48).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    icons[url] = BitmapDescriptorFactory.fromBitmap(resource)
                    // Redraws the current list so devices that were waiting on this URL get the
                    // loaded icon.
                    sharedViewModel.observeDevicesListForMarkers().value?.let { showDevices(it) }
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
        }
        return icons[url]
    }

    // A newly selected device is zoomed to; later positions of the same device only move the camera.
    private fun followDevice(device: Device?) {
        device?.let {
            googleMap.animateCamera(
                if (it.id == followedDeviceId) CameraUpdateFactory.newLatLng(it.position)
                else CameraUpdateFactory.newLatLngZoom(it.position, 16f)
            )
        }
        // A null selection resets this, so selecting the same device again zooms in again.
        followedDeviceId = device?.id
    }

    private fun showEvent(event: Event) {
        // Only one event marker exists at a time; the previous one is removed first.
        eventMarker?.remove()
        val position = LatLng(event.lat, event.lng)
        // zIndex 1 keeps the event marker above markers left at the default of 0.
        eventMarker = googleMap.addMarker(MarkerOptions().position(position).title(event.message).zIndex(1f))
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 16f))
    }

    private fun showUtilities() {
        googleMap.isTrafficEnabled = sharedViewModel.isMapUtilitySelected(MainFragmentsSharedViewModel.MAP_UTILITY_TRAFFIC)
        // All POI markers are removed first, so redraws never duplicate them and deselecting POIs
        // clears them.
        poiMarkers.forEach { it.remove() }
        poiMarkers.clear()
        if (sharedViewModel.isMapUtilitySelected(MainFragmentsSharedViewModel.MAP_UTILITY_POIS)) {
            // With no POI list yet nothing is drawn here; the POI value arriving later calls this
            // again.
            sharedViewModel.observeUserPois().value?.forEach { poi ->
                poiMarkers += googleMap.addMarker(MarkerOptions().position(LatLng(poi.lat, poi.lng)).title(poi.name))
            }
        }
    }
}
