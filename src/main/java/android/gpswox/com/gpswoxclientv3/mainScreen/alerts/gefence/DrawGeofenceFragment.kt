/*
 * A screen for drawing a circular geofence on a map, choosing one of three geofence types and
 * saving the result under a name. onActivityCreated builds the type list, wires the search and
 * radius buttons, and asks for the map; onMapReady then seeds the radius bar, camera, drag marker,
 * circle and vehicle marker from the position and radius held in the activity-scoped
 * AlertsViewModel. Dragging the marker moves the circle, and the radius bar resizes it. Saving
 * writes the radius and circle center back to the view model, calls addGeofenceAndAlert, and
 * leaves the screen once the observed response reports success.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.alerts.gefence

import android.app.AlertDialog
import android.content.Context.INPUT_METHOD_SERVICE
import android.gpswox.com.gpswoxclientv3.base.BaseFragment
import android.gpswox.com.gpswoxclientv3.base.Result
import android.gpswox.com.gpswoxclientv3.base.getAllPoints
import android.gpswox.com.gpswoxclientv3.mainScreen.alerts.AlertsViewModel
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.InputFilter
import android.text.InputFilter.LengthFilter
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.dalpcorp.ubicar.wox1.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PatternItem
import com.vts.flitrack.vts.extra.LocationUtility
import kotlinx.android.synthetic.main.fragment_draw_geofence.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.alexandroid.shpref.ShPref

class DrawGeofenceFragment : BaseFragment(), OnMapReadyCallback,
    GoogleMap.OnMarkerDragListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Null until onMapReady runs; every map call goes through a safe call, so anything triggered
     * before then does nothing on the map.
     */
    private var mGoogleMap: GoogleMap? = null
    /**
     * Created together with centerMarker in addCircle; the marker is the drag handle and the
     * circle's center follows it.
     */
    private var circle: Circle? = null
    private var centerMarker: Marker? = null
    /**
     * Scoped to the activity, so mGeofenceType, mRadius and mPosition are read here when the map
     * is ready and written back on save.
     */
    private val mSharedViewModel: AlertsViewModel by activityViewModels()
    /**
     * List order is the index contract: setGeofenceType(0) picks the first entry, and the dialog's
     * chosen index maps straight into this list.
     */
    private var arrGeofenceType = ArrayList<Pair<String, String>>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_draw_geofence, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
        // Filled here rather than at declaration because getString needs the fragment attached.
        arrGeofenceType = arrayListOf(
            Pair(TYPE_GEOFENCE_IN, getString(R.string.geofence_in)),
            Pair(TYPE_GEOFENCE_OUT, getString(R.string.geofence_out)),
            Pair(TYPE_GEOFENCE_IN_OUT, getString(R.string.geofence_in_out))
        )

        // The map fragment is added in code, and onMapReady arrives asynchronously, so the map
        // fields stay null until that callback.
        val mapFragment = SupportMapFragment()
        childFragmentManager.beginTransaction().replace(R.id.mapContainer, mapFragment).commit()
        mapFragment.getMapAsync(this)
        viewTypeSelect.setOnClickListener {
            openTypeSelectDialog()
        }
        // Stores the first type in the view model right away, so a save without opening the dialog
        // still carries a type.
        setGeofenceType(0)

        imgSearch.setOnClickListener { _ ->
            try {
                // Any failure while hiding the keyboard is only printed, and the search below
                // still runs.
                val imm = activity?.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
                imm?.hideSoftInputFromWindow(activity?.currentFocus?.windowToken, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (!edAddress.text.isNullOrEmpty()) {
                getLatLngFromAddress(edAddress.text.toString())
            }
        }

        imgRadiusMinus.setOnClickListener {
            // SeekBar clamps progress to its range, so minus at 5 gives 0 and plus near the
            // maximum stops there; the change reaches the circle through onProgressChanged.
            seekRadius.progress = seekRadius.progress - 10
        }

        imgRadiusPlus.setOnClickListener {
            seekRadius.progress = seekRadius.progress + 10
        }

        edAddress.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (!edAddress.text.isNullOrEmpty()) {
                    getLatLngFromAddress(edAddress.text.toString())
                }
            }
            // Returning false leaves the default editor action handling in place.
            false
        }

    }

    private fun getLatLngFromAddress(address: String) {
        // A latitude of exactly 0.0 counts as no result; otherwise camera, circle and marker all
        // move to the found point so they stay aligned, with the camera framed for the current
        // radius.
        CoroutineScope(Dispatchers.Main).launch {
            showLoading()
            val latLng = LocationUtility.getLocationFromGoogleUsingAddress(requireContext(), address)
            if (latLng.latitude != 0.0) {
                animateCamera(latLng)
                circle?.center = latLng
                centerMarker?.position = latLng
            } else {
                makeToast(getString(R.string.location_not_available))
            }
            hideLoading()
            Log.e("POSITION", latLng.toString())
        }
    }

    /**
     * position must be a valid index into arrGeofenceType; the key goes to the view model and the
     * label to the screen.
     */
    private fun setGeofenceType(position: Int) {
        mSharedViewModel.mGeofenceType = arrGeofenceType[position].first
        tvGeofenceType.text = arrGeofenceType[position].second
    }

    private fun openTypeSelectDialog() {
        val alert = AlertDialog.Builder(requireContext())
        val items = (arrGeofenceType.map { it.second }).toTypedArray()
        alert.setItems(items
        ) { _, which ->
            tvGeofenceType.text = items[which]
            setGeofenceType(which)
        }
        alert.create().show()
    }

    /**
     * Progress is set before the listener is attached, so updateRadius is called by hand; it
     * truncates the stored radius, e.g. 150.7 becomes 150. The camera and circle both use that
     * progress, and the save response observer is tied to the view lifecycle.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        mGoogleMap = googleMap
        googleMap?.setOnMarkerDragListener(this)

        seekRadius.progress = mSharedViewModel.mRadius.toInt()
        seekRadius.setOnSeekBarChangeListener(this)

        updateRadius()
        animateCamera(mSharedViewModel.mPosition)
        addCircle(mSharedViewModel.mPosition)
        addVehicle(mSharedViewModel.mPosition)
        mSharedViewModel.mAddAlertGeofenceResponse.observe(viewLifecycleOwner, Observer {
            observeAddAlertResponse(it)
        })
    }

    private fun updateRadius() {
        // The switch happens at 1000, which shows as "1.0 km", while 999 stays "999 m".
        if (seekRadius.progress < 1000) {
            tvRadius.text = "${ seekRadius.progress } m"
        } else {
            // The kilometres keep their fraction, so 1500 shows as "1.5 km" and 2990 as "2.99 km".
            tvRadius.text = "${ seekRadius.progress / 1000.0 } km"
        }
    }

    /**
     * Fits the camera to the points getAllPoints returns for this center and the current radius,
     * with 24 px padding; moveCamera jumps without animation.
     */
    private fun animateCamera(latLng: LatLng) {
        val region = getAllPoints(latLng, seekRadius.progress)
        val bounds = LatLngBounds.Builder()
        for (point in region) {
            bounds.include(point)
        }
        mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 24))
    }

    /**
     * The stored base URL has every "/api/" removed and is joined to the icon path with "/"; a
     * null base or path becomes the text "null" inside the URL.
     */
    private fun addVehicle(latLng: LatLng) {

        val baseHttpUrl =
            ShPref.getString("base_app_url")?.replace("/api/", "", false)
        val iconPath =
            mSharedViewModel.selectedDeviceEvent.value?.device_data?.icon?.path
        val vehicleIconUrl = "$baseHttpUrl/$iconPath"

        Glide.with(this)
            .asBitmap()
            .override(70, 70)
            .load(vehicleIconUrl)
            .error(R.drawable.ic_location_pin)
            .into(object : CustomTarget<Bitmap>() {
                // The bitmap is handed to the marker, so there is nothing to release here.
                override fun onLoadCleared(placeholder: Drawable?) {
                }

                // A missing or failed icon shows the error drawable as the marker instead.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    errorDrawable?.let { onResourceReady(it.toBitmap(70, 70), null) }
                }

                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // zIndex 0 keeps the vehicle under the drag handle (zIndex 1) so the handle
                    // stays on top; this marker is not stored and stays at its first position.
                    mGoogleMap?.addMarker(
                        MarkerOptions()
                        .zIndex(0f)
                        .position(latLng).icon(
                        BitmapDescriptorFactory.fromBitmap(resource)
                    ))
                }
            })
    }

    private fun observeAddAlertResponse(result: Result<Any>) {
        // Loading is hidden first and shown again only for Loading, so each state change starts
        // from a hidden spinner.
        hideLoading()
        when (result) {
            is Result.Loading -> showLoading()
            is Result.Success -> {
                findNavController().navigateUp()
            }
            is Result.Failure -> {
                makeToast(result.message.message ?: "")
            }
        }
    }

    /**
     * The drag handle is added first; the circle takes its radius in metres straight from the seek
     * bar, drawn with alternating 20 px gaps and dashes.
     */
    private fun addCircle(latLng: LatLng) {
        centerMarker = mGoogleMap?.addMarker(
            MarkerOptions()
                .draggable(true)
                .zIndex(1f)
                .position(latLng).icon(
                    BitmapDescriptorFactory.fromResource(R.drawable.ic_drag)
                )
        )

        val dash: PatternItem = Dash(20f)
        val gap: PatternItem = Gap(20f)
        circle = mGoogleMap?.addCircle(
            CircleOptions()
            .center(latLng)
            .radius(seekRadius.progress.toDouble())
            .strokePattern(listOf(gap, dash))
            .strokeWidth(5f)
            .fillColor(
                ContextCompat.getColor(requireContext(),
                R.color.color_fill_circle))
            .strokeColor(
                ContextCompat.getColor(requireContext(),
                    R.color.color_stoke_circle))
        )
    }

    override fun onMarkerDragStart(marker: Marker?) {}

    /**
     * Only the circle needs moving here, since the map moves the dragged marker itself; the camera
     * is not refitted during a drag.
     */
    override fun onMarkerDrag(marker: Marker?) {
        if (marker != null) {
            circle?.center = marker.position
        }
    }

    override fun onMarkerDragEnd(marker: Marker?) {}

    /**
     * Also fires for the plus and minus buttons, not only touch; snapping the marker back to the
     * circle center keeps the two aligned.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        circle?.radius = progress.toDouble()
        centerMarker?.position = circle?.center
        updateRadius()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    /**
     * The camera is refitted only when a touch ends, not on every step, so the plus and minus
     * buttons leave the camera as it is.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        centerMarker?.position?.let { animateCamera(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_save, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menuSave) {
            // A zero radius blocks saving; every other menu item goes straight to the default
            // handling.
            if (seekRadius.progress == 0) {
                makeToast(getString(R.string.draw_geofence))
            } else {
                geofenceNameInputDialog()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The dialog cannot be cancelled, so it closes only through the close icon or a non-empty
     * submit; names are capped at 20 characters by LengthFilter.
     */
    private fun geofenceNameInputDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setCancelable(false)
        val view = LayoutInflater.from(requireContext()).inflate(
            R.layout.dialog_single_number_input_field, null)
        builder.setView(view)
        val dialog = builder.create()

        val etInput = view.findViewById<EditText>(R.id.etInput)
        val submitBtn = view.findViewById<Button>(R.id.btnPositive)
        val imgClose = view.findViewById<ImageView>(R.id.imgClose)
        view.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.geofence)
        etInput.hint = getString(R.string.event_geofence_name)
        etInput.inputType = InputType.TYPE_CLASS_TEXT
        val filters = arrayOfNulls<InputFilter>(1)
        filters[0] = LengthFilter(20)
        etInput.filters = filters

        imgClose.setOnClickListener {
            dialog.dismiss()
        }

        submitBtn.setOnClickListener {
            val name = etInput.text.toString()
            // An empty name leaves the dialog open with a toast; if the circle does not exist yet,
            // the dialog closes without saving.
            if (name.isEmpty()) {
                makeToast(getString(R.string.invalid_value))
            } else {
                circle?.let {
                    // Radius and center are written before addGeofenceAndAlert is called, so they
                    // are in place when it runs; its outcome comes back through the observer set
                    // in onMapReady.
                    mSharedViewModel.mRadius = seekRadius.progress.toDouble()
                    mSharedViewModel.mPosition  = it.center
                    mSharedViewModel.addGeofenceAndAlert(name)
                    showLoading()
                }
                dialog.dismiss()
            }
        }

        dialog.show()
    }

    /**
     * These strings are the keys stored in mGeofenceType by setGeofenceType.
     */
    companion object {
        const val TYPE_GEOFENCE_IN = "geofence_in"
        const val TYPE_GEOFENCE_OUT = "geofence_out"
        const val TYPE_GEOFENCE_IN_OUT = "geofence_inout"
    }
}
