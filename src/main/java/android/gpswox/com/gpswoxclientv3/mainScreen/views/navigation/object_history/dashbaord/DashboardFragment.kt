/*
 * Shows a tracked object's history for the chosen date and time range as a route on a map with
 * stop markers, plus summary figures. Once the activity exists the fragment embeds a map, and when
 * that map is ready it asks the shared view model for the history. Results come back through an
 * observer that toggles the activity's loading state and, on success, redraws the map and fills
 * the distance, duration, fuel and speed views. The device's own marker is added only after its
 * image has loaded or failed to load, so it can appear after the route.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.dashbaord

import android.gpswox.com.gpswoxclientv3.base.BaseActivity
import android.gpswox.com.gpswoxclientv3.base.Result
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.HistoryViewModel
import android.gpswox.com.gpswoxclientv3.models.history.HistoryResponse
import android.gpswox.com.gpswoxclientv3.utils.MarkerImageConstant
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import com.app.progresviews.ProgressWheel
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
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
import com.smartgpsclient.guardiangpschile.R as ViewsR
import com.vts.flitrack.vts.extra.LocationUtility

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import kotlin.math.roundToInt

class DashboardFragment : Fragment(), OnMapReadyCallback {

    /**
     * Stays null until onMapReady, so every map call made before then is skipped by the safe
     * calls.
     */
    var mGoogleMap: GoogleMap? = null
    /**
     * The model is scoped to the activity, so the selected device, date and time range are the
     * ones the activity and its other fragments share.
     */
    private val mViewModel: HistoryViewModel by activityViewModels()
    /**
     * lazy reads the coordinates once, on first access, so a later change of the selected device
     * is not seen here; with no device both fall back to 0.0.
     */
    private val lat by lazy { mViewModel.mSelectedDevice?.lat ?: 0.0 }
    private val lng by lazy { mViewModel.mSelectedDevice?.lng ?: 0.0 }

    override fun onMapReady(googleMap: GoogleMap) {
        this.mGoogleMap = googleMap
        // History is requested only after the map exists, so a successful result has a map to draw
        // on; with no selected date the today string is sent instead.
        mViewModel.getHistory(
            mViewModel.mSelectedDate.value ?: getString(R.string.today),
            mViewModel.fromTimeMillis, mViewModel.toTimeMillis
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_dashboard, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initMap()
        // The observer is bound to the view's lifecycle, so it stops delivering results once the
        // view is destroyed.
        mViewModel.mHistoryData.observe(viewLifecycleOwner, ::observeData)
    }

    private fun initMap() {
        val mapFragment = SupportMapFragment()
        childFragmentManager.beginTransaction()
            .replace(R.id.mapContainer, mapFragment)
            .commit()

        // getMapAsync calls back onMapReady on this fragment, which is what starts the history
        // load.
        mapFragment.getMapAsync(this)
    }

    private fun observeData(result: Result<HistoryResponse>) {
        (activity as? BaseActivity)?.hideLoading()
        when (result) {
            is Result.Loading -> (activity as? BaseActivity)?.showLoading()
            is Result.Success -> updateUI(result.data)
            is Result.Failure -> (activity as? BaseActivity)?.makeToast(result.message.message)
        }
    }

    private fun updateUI(data: HistoryResponse?) {
        if (data != null) {
            // Clearing first removes the previous route and markers, so repeated successes do not
            // stack drawings.
            mGoogleMap?.clear()
            drawPolyLineAndMarker(data)
            LocationUtility.setLocationBaseOnLatLng(
                requireContext(),
                lat,
                lng,
                "-",
                requireView().findViewById<TextView>(ViewsR.id.tvAddress)
            )
            view?.findViewById<AppCompatTextView>(ViewsR.id.tvDistanceSum)?.text =
                data.distanceSum
            view?.findViewById<AppCompatTextView>(ViewsR.id.tvMoveDuration)?.text =
                data.moveDuration

            val fuelPrice = data.device.fuelPrice.toDoubleOrNull() ?: 0.0
            // Uses the number before the first space, e.g. "12.5 l" gives 12.5; with price 1000
            // the cost is 12500. Unparseable consumption counts as 0.0 too.
            val fuelConsumption =
                data.fuelConsumption?.split(" ")?.firstOrNull()?.toDoubleOrNull() ?: 0.0
            val fuel = fuelPrice * fuelConsumption
            // US symbols keep '.' as the decimal separator, and "#.##" drops trailing zeros:
            // 12500.0 shows as "12500" and 3.456 as "3.46".
            val dec = DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US))
            view?.findViewById<AppCompatTextView>(ViewsR.id.tvFuel)?.text = "CLP ${dec.format(fuel)}"
            view?.findViewById<AppCompatTextView>(ViewsR.id.tvStopDuration)?.text =
                data.stopDuration

            // Top speed is mapped onto a 360 degree wheel with 140 as the full scale
            val speed = data.topSpeed.split(" ").getOrNull(0)?.toDouble() ?: 0.0
            // For example "70 kph" gives 70.0, and 360 * 70 / 140 rounds to 180, half the wheel.
            view?.findViewById<ProgressWheel>(ViewsR.id.wheelProgress)
                ?.setPercentage((360 * speed / 140).roundToInt())
            // The text is the Double's string form, so 70 shows as "70.0".
            view?.findViewById<ProgressWheel>(ViewsR.id.wheelProgress)?.setStepCountText(speed.toString())
        }
    }

    private fun drawPolyLineAndMarker(data: HistoryResponse) {

        val latLngBuilder: LatLngBounds.Builder = LatLngBounds.Builder()
        //build stop points marks
        val markers = ArrayList<Pair<Int, LatLng>>()

        val path = ArrayList<LatLng>()

        for (item in data.items) {
            // Each group gets one stop marker, at its first point, keyed by the group's status; a
            // group without points gets none.
            if (item.items.firstOrNull()?.position != null) {
                markers.add(Pair(item.status, item.items[0].position!!))
            }
            for (point in item.items) {
                // Points without a position are skipped, so the route and the camera bounds cover
                // only located points, joined in list order across all groups.
                if (point.position != null) {
                    path.add(point.position!!)
                    latLngBuilder.include(point.position!!)
                }
            }
        }

        //set animate camera to include complete route on map
        try {
            // build() throws when no point was included; the catch then leaves the camera where it
            // was, and because the path is empty the device marker's zoom moves it instead.
            mGoogleMap?.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                    latLngBuilder.build(),
                    100
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        mGoogleMap?.addPolyline(PolylineOptions().addAll(path).color(Color.BLUE))

        //load map marker images from api
        val imageData = HashMap<Int, String>()
        for (image in data.images) {
            imageData[image.id] = image.value
        }

        // The device image is scaled to 60 by 60, and the location pin is shown if loading fails.
        Glide.with(this)
            .asBitmap()
            .override(60, 60)
            .load(mViewModel.mSelectedDevice?.imageURL)
            .error(R.drawable.ic_location_pin)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    view?.findViewById<AppCompatImageView>(ViewsR.id.ivObject)
                        ?.setImageBitmap(resource)
                    // The camera is moved to the device only when the route is empty, so the
                    // route's bounds animation is not overridden.
                    addMarker(path.size == 0, resource)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    addMarker(path.size == 0)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    // nothing holds the bitmap beyond the image view and the marker
                }
            })

        //add markers to map
        addMarkers(markers, imageData)
    }

    private fun addMarkers(data: ArrayList<Pair<Int, LatLng>>, imageData: HashMap<Int, String>) {
        for (item in data) {
            // A marker whose status has no entry in the image table keeps the default icon.
            val marker = mGoogleMap?.addMarker(MarkerOptions().position(item.second))
            if (MarkerImageConstant.mapMarkerImages.containsKey(item.first)) {
                val markerIcon = MarkerImageConstant.mapMarkerImages[item.first]
                markerIcon?.let {
                    marker?.setIcon(BitmapDescriptorFactory.fromBitmap(it))
                }
            }
        }
    }

    /**
     * Places the device marker at the cached coordinates, using the loaded bitmap or else the
     * location pin, and zooms to 13.6 only when asked.
     */
    fun addMarker(animate: Boolean, bitmapImage: Bitmap? = null) {
        val position = LatLng(lat, lng)
        val marker = this.mGoogleMap?.addMarker(
            MarkerOptions().position(position)
        )
        if (bitmapImage != null) marker?.setIcon(
            BitmapDescriptorFactory.fromBitmap(
                bitmapImage
            )
        )
        else marker?.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_pin))
        if (animate) mGoogleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 13.6f))
    }
}
