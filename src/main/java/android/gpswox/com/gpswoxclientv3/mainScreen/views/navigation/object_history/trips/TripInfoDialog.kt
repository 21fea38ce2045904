/*
 * Shows the points of the trip stored in HistoryViewModel.mSelectedTrip in a bottom sheet, both as
 * a list and on a map. onActivityCreated fills the list from that shared value and attaches a new
 * SupportMapFragment. The map's async callback, onMapReady, fits the camera to the points and then
 * draws the route: a polyline, one marker per point through addMarkers, and start and end flags.
 * The dialog only reads the selected trip, so the caller must set it before showing the sheet.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.trips

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.HistoryViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.list.ObjectHistoryListAdapter
import android.gpswox.com.gpswoxclientv3.models.history.ItemX
import android.gpswox.com.gpswoxclientv3.utils.MarkerImageConstant
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import com.dalpcorp.ubicar.wox1.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.hovrcarpool.hovrandroid.base.BaseRecyclerAdapter

class TripInfoDialog : BottomSheetDialogFragment(), BaseRecyclerAdapter.RecyclerClick<ItemX>,
    OnMapReadyCallback {

    private val mSharedViewModel: HistoryViewModel by activityViewModels()
    /**
     * Stays null until onMapReady runs, and every map call uses ?. so nothing is drawn before
     * then.
     */
    private var mGoogleMap: GoogleMap? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.sheet_selcted_trip, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initMap()
        val adapter = ObjectHistoryListAdapter()
        view!!.findViewById<RecyclerView>(com.smartgpsclient.guardiangpschile.R.id.rvObjectHistoryList).adapter = adapter
        adapter.setOnItemClickListener(this)
        // A null selected trip gives an empty list.
        adapter.addAll(mSharedViewModel.mSelectedTrip.value ?: arrayListOf())
        view!!.findViewById<FloatingActionButton>(com.smartgpsclient.guardiangpschile.R.id.fabClose).setOnClickListener {
            dismiss()
        }
    }

    private fun initMap() {
        val mapFrag = SupportMapFragment()
        childFragmentManager.beginTransaction().replace(R.id.mapContainer, mapFrag).commit()
        // The Maps SDK later calls onMapReady on this dialog once the map fragment's map is ready.
        mapFrag.getMapAsync(this)
    }

    // Opens Street View in Google Maps at the clicked history point
    override fun onItemClick(position: Int, item: ItemX) {
        // setPackage limits the intent to the Maps app, so startActivity throws
        // ActivityNotFoundException when that app is missing, and the catch swallows it.
        try {
            // For example, lat 10.5 and lng -3.2 give the URI google.streetview:cbll=10.5,-3.2.
            val gmmIntentUri =
                Uri.parse("google.streetview:cbll=" + item.lat + "," + item.lng)
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            mapIntent.setPackage("com.google.android.apps.maps")
            startActivity(mapIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        mGoogleMap = googleMap
        // With no selected trip the map stays empty.
        mSharedViewModel.mSelectedTrip.value?.let { data ->
            val builder = LatLngBounds.Builder()
            val tempMarkers = arrayListOf<Pair<Int, LatLng>>()
            val tempPolyline = arrayListOf<LatLng>()
            // Points with a null position are skipped for markers, polyline and bounds alike. Each
            // marker keeps its point's status so addMarkers can choose an icon.
            data.forEach {
                it.position?.let { loc -> tempMarkers.add(Pair(it.status, loc)) }
                it.position?.let { loc ->
                    tempPolyline.add(loc)
                    builder.include(loc)
                }
            }
            // builder.build() throws IllegalStateException when no point was included, so a trip
            // without positions ends up here. The 20 px padding keeps edge points off the border,
            // and onFinish zooms out one more level for extra margin.
            try {
                mGoogleMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 20),
                    object : GoogleMap.CancelableCallback {
                        override fun onFinish() {
                            mGoogleMap?.moveCamera(CameraUpdateFactory.zoomOut())
                        }

                        override fun onCancel() {
                        }
                    })
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The line joins the points in list order.
            mGoogleMap?.addPolyline(
                PolylineOptions()
                    .addAll(tempPolyline)
                    .color(ContextCompat.getColor(requireContext(), R.color.orange))
            )
            addMarkers(tempMarkers)

            // A one-point trip gets both flags on the same spot. zIndex 5 draws the flags above
            // the per-point markers. The start flag is centred on its point, while the end flag
            // uses the default bottom-centre anchor.
            if (tempPolyline.size > 0) {
                tempPolyline.firstOrNull()?.also {
                    mGoogleMap?.addMarker(
                        MarkerOptions().position(it).anchor(0.5f, 0.5f).zIndex(5.0f)
                            .icon(
                                BitmapDescriptorFactory.fromResource(R.drawable.ic_start_flag)
                            )
                    )
                }
                tempPolyline.lastOrNull()?.also {
                    mGoogleMap?.addMarker(
                        MarkerOptions().position(it).zIndex(5.0f)
                            .icon(
                                BitmapDescriptorFactory.fromResource(R.drawable.ic_end_flag)
                            )
                    )
                }

            }
        }
    }

    /**
     * Each point first gets a default marker. Its icon is replaced only when mapMarkerImages has a
     * bitmap for the point's status. For example, a status with a mapped bitmap shows that image,
     * while an unknown status keeps the default pin.
     */
    private fun addMarkers(data: ArrayList<Pair<Int, LatLng>>) {
        data.forEach {
            val marker =
                mGoogleMap?.addMarker(
                    MarkerOptions().position(it.second)
                )
            // The containsKey check and ?.also together also skip a key that maps to null.
            if (MarkerImageConstant.mapMarkerImages.containsKey(it.first)) {
                MarkerImageConstant.mapMarkerImages[it.first]?.also { bitmap ->
                    marker?.setIcon(
                        BitmapDescriptorFactory.fromBitmap(bitmap)
                    )
                }
            }
        }
    }
}
