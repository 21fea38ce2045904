/*
 * Shows one device's history on a Google map. Once the child map is ready, it subscribes to the
 * activity-shared HistoryViewModel. Each successful result clears the map, fills the summary
 * labels, marks every located point, adds start and end flags, moves the camera and draws an
 * orange line. When the fragment arguments flag a selected route, only the view model's selected
 * trip is drawn. Checkboxes switch the satellite and traffic layers.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.map

import android.gpswox.com.gpswoxclientv3.base.Result
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.HistoryViewModel
import android.gpswox.com.gpswoxclientv3.models.history.HistoryResponse
import android.gpswox.com.gpswoxclientv3.utils.MarkerImageConstant
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController

import com.dalpcorp.ubicar.wox1.R
import com.smartgpsclient.guardiangpschile.R as GuardianR
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.android.SphericalUtil

class ObjectHistoryMap : Fragment(R.layout.fragment_object_history_map), OnMapReadyCallback {

    /**
     * Null until onMapReady runs, and every use goes through ?. so a checkbox toggled before the
     * map loads has no effect and is not reapplied later.
     */
    var mGoogleMap : GoogleMap? = null
    /**
     * Scoped to the hosting activity, so this is the same instance that other fragments of that
     * activity get through activityViewModels.
     */
    private val mSharedViewModel: HistoryViewModel by activityViewModels()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initMap()

        requireView().findViewById<FloatingActionButton>(GuardianR.id.fabBack).setOnClickListener {
            findNavController().navigateUp()
        }

        requireView().findViewById<AppCompatCheckBox>(GuardianR.id.chSatellite).setOnCheckedChangeListener { _, isChecked ->
            if(isChecked) mGoogleMap?.mapType = GoogleMap.MAP_TYPE_SATELLITE else mGoogleMap?.mapType = GoogleMap.MAP_TYPE_NORMAL
        }

        requireView().findViewById<AppCompatCheckBox>(GuardianR.id.chTrafficMode).setOnCheckedChangeListener { _, isChecked ->
            mGoogleMap?.isTrafficEnabled = isChecked
        }
    }

    private fun initMap() {
        val mapFragment = SupportMapFragment()
        // Each call puts a fresh SupportMapFragment into mapContainer, and getMapAsync later hands
        // its GoogleMap to onMapReady on the main thread.
        childFragmentManager.beginTransaction().replace(R.id.mapContainer, mapFragment).commit()

        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mGoogleMap = googleMap
        // Subscribing only after the map exists means updateUI never draws into a missing map. The
        // observer is tied to viewLifecycleOwner, and LiveData delivers its current value at once,
        // so history that is already loaded is drawn right away.
        mSharedViewModel.mHistoryData.observe(viewLifecycleOwner) { observeData(it) }
    }


    /**
     * Loading leaves the current drawing as it is, and a failure only shows a short toast with the
     * failure's message text.
     */
    private fun observeData(data: Result<HistoryResponse>) {
        when (data) {
            is Result.Success -> {
                updateUI(data.data)
            }
            is Result.Loading -> {
            }
            is Result.Failure -> {
                Toast.makeText(activity, data.message.message, Toast.LENGTH_SHORT).show()

            }
        }
    }

    private fun updateUI(data: HistoryResponse?) {
        // Clearing first keeps a re-emitted result from stacking a second set of markers and lines
        // on the old ones, and null data leaves the map empty.
        mGoogleMap?.clear()

        data?.let {
            requireView().findViewById<AppCompatTextView>(GuardianR.id.tvDeviceName).text = it.device.name
            requireView().findViewById<AppCompatTextView>(GuardianR.id.tvMoveDuration).text = it.moveDuration
            requireView().findViewById<AppCompatTextView>(GuardianR.id.tvStopDuration).text = it.stopDuration
            requireView().findViewById<AppCompatTextView>(GuardianR.id.tvDistanceSum).text = it.distanceSum

            val boundBuilder = LatLngBounds.Builder()
            val polyList = ArrayList<LatLng>()
            // Points are flattened in trip order; opened from the route timeline, only the route
            // picked there is drawn. A point with a null position is left out of the markers, the
            // line and the bounds alike.
            val selectedRoute = mSharedViewModel.mSelectedTrip.value?.takeIf { arguments?.getBoolean(ARG_SELECTED_ROUTE) == true }
            (selectedRoute?.let { route -> listOf(route) } ?: it.items.map { trip -> trip.items }).forEach { points ->
                points.forEach { item ->
                    item.position?.let { position ->
                        polyList.add(position)
                        // Each point gets a centred marker whose title joins the point's time and
                        // speed, like "12:00:05 - 42 km/h".
                        val markerOptions = MarkerOptions()
                        markerOptions.position(position)
                        markerOptions.title("${item.time} - ${item.speed} km/h")
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_data_point))
                        markerOptions.anchor(0.5f, 0.5f)
                        mGoogleMap?.addMarker(markerOptions)

                        boundBuilder.include(position)
                    }
                }
            }
            // The flags go on the first and last drawn positions at zIndex 5, above the point
            // markers. The start flag is centred and the end flag keeps the default bottom-centre
            // anchor. With no positions, neither flag is added.
            polyList.firstOrNull()?.let {
                mGoogleMap?.addMarker(MarkerOptions().position(it).anchor(0.5f, 0.5f).zIndex(5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_start_flag)))
            }
            polyList.lastOrNull()?.let {
                mGoogleMap?.addMarker(MarkerOptions().position(it).zIndex(5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_end_flag)))
            }

            // The camera first jumps to fit every point with 20 px padding, then animates to a
            // tilted close view at the start, facing the end. With no positions, build() or
            // first() throws, the catch logs it, and the camera stays where it was.
            try{
                //ZOOM TO MARKERS
                mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), 20))


                //CALCULATE BEARING FROM START TO END POSITION
                val bearing = SphericalUtil.computeHeading(polyList.first(), polyList.last()).toFloat()

                //3D CAMERA POINT ON MARKERS
                val cameraUpdate = CameraUpdateFactory.newCameraPosition(
                    CameraPosition.builder()
                        .target(polyList.first())
                        .tilt(80f)
                        .bearing(bearing)
                        .zoom(17f).build()
                )
                // computeHeading gives degrees clockwise from north in -180..180, so an end due
                // east of the start yields 90. The 5000 ms animation then turns the view east.
                mGoogleMap?.animateCamera(cameraUpdate, 5000, null)

            }catch (e: Exception){
                e.printStackTrace()
            }

            // The line follows the same flattened order as the markers, so with several trips the
            // last point of one trip joins the first point of the next.
            val lineOptions = PolylineOptions().addAll(polyList)
                .color(ContextCompat.getColor(requireContext(), R.color.orange))
            mGoogleMap?.addPolyline(lineOptions)
        }
    }

    private fun addMarkers(data: ArrayList<Pair<Int, LatLng>>, imageData: HashMap<Int, String>) {
        for (item in data) {
            val marker = mGoogleMap?.addMarker(MarkerOptions().position(item.second))
            if(MarkerImageConstant.mapMarkerImages.containsKey(item.first)){
                val bitmap = MarkerImageConstant.mapMarkerImages[item.first]
                bitmap?.let{
                    marker?.setIcon(BitmapDescriptorFactory.fromBitmap(it))
                }
            }
        }
    }

    companion object {
        /** A navigation argument: true when the route timeline opened this map for its picked route. */
        const val ARG_SELECTED_ROUTE = "selectedRoute"
    }
}
