/*
 * A bottom sheet that shows two horizontal image lists, one of map types and one of map utilities.
 * Both lists are fed from LiveData in the activity-scoped shared view model. Taps go back to that
 * view model: setMapType takes a map type, and setMapUtility takes a utility. The utilities
 * adapter is built once in onCreateView and refilled on each emission. The map-type adapter is
 * rebuilt on every emission.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.map

import android.content.Context
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.gpswox.com.gpswoxclientv3.utils.adapters.MultiSelectImagesAdapter
import android.gpswox.com.gpswoxclientv3.utils.adapters.SelectableImageAdapter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalpcorp.ubicar.wox1.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class MapTypeFragment : BottomSheetDialogFragment() {

    lateinit var mView: View
    /**
     * Assigned in onCreateView and used only by the lazy view model below.
     */
    private var mContext: Context? = null

    /**
     * The cast needs mContext set and hosted by a FragmentActivity. The first access in
     * onActivityCreated comes after onCreateView, which meets that need.
     */
    val mMainFragmentsSharedViewModel: MainFragmentsSharedViewModel by lazy {
        ViewModelProvider(mContext as FragmentActivity).get(MainFragmentsSharedViewModel::class.java)
    }

    companion object {
        val TAG = "MapTypeFragment"

        fun newInstance() = MapTypeFragment()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_map_type, container, false)
        mContext = context

        mView.findViewById<RecyclerView>(R.id.rcMapType).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        mView.findViewById<RecyclerView>(R.id.rcUtilities).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        setupUtilitiesAdapter()
        Log.e(TAG, "mapTypeFragment")
        // Attached before any data arrives; the mapUtilitiesList observer fills it through
        // submitList.
        mView.findViewById<RecyclerView>(R.id.rcUtilities).adapter = utilitiesAdapter


        return mView
    }

    /**
     * Must be set by setupUtilitiesAdapter in onCreateView before the mapUtilitiesList observer
     * calls submitList.
     */
    lateinit var utilitiesAdapter: MultiSelectImagesAdapter
    private fun setupUtilitiesAdapter() {
        utilitiesAdapter = MultiSelectImagesAdapter { selectableTypeImage ->
            mMainFragmentsSharedViewModel.setMapUtility(selectableTypeImage)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


        // The fragment itself is the lifecycle owner, not its view. Each emitted list gets a new
        // SelectableImageAdapter that replaces the previous one.
        mMainFragmentsSharedViewModel.mapTypesList.observe(this@MapTypeFragment) { mapTypeList ->
            mView.findViewById<RecyclerView>(R.id.rcMapType).adapter = SelectableImageAdapter(mapTypeList) { selectableTypeImage ->
                mMainFragmentsSharedViewModel.setMapType(selectableTypeImage.type)
            }
        }

        mMainFragmentsSharedViewModel.mapUtilitiesList.observe(this@MapTypeFragment){
            // Each emission goes to the utilitiesAdapter set in onCreateView, whose taps toggle a utility.
            utilitiesAdapter.submitList(it.toMutableList())
        }
    }

}
