/*
 * Shows a caller-supplied RecyclerView adapter inside a bottom sheet dialog, laid out either as a
 * vertical list or as a three-column vertical grid. setAdapter only stores the adapter and layout
 * choice, and onViewCreated applies them to the inflated recycler view, so setAdapter must be
 * called before the sheet's view is created.
 */
package android.gpswox.com.gpswoxclientv3.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalpcorp.ubicar.wox1.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class BottomSheetListFragment : BottomSheetDialogFragment() {
    private var recyclerAdapter: RecyclerView.Adapter<*>? = null
    /**
     * The default is the linear layout, so a sheet shown without calling setAdapter gets a
     * vertical list with no adapter.
     */
    private var mLayoutManager: LayoutManager = LayoutManager.Linear

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_recyclerview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (mLayoutManager is LayoutManager.Linear) {
            view.findViewById<RecyclerView>(com.smartgpsclient.guardiangpschile.R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        } else if (mLayoutManager is LayoutManager.Grid){
            view.findViewById<RecyclerView>(com.smartgpsclient.guardiangpschile.R.id.recyclerView).layoutManager = GridLayoutManager(requireContext(), 3, RecyclerView.VERTICAL, false)
        }
        view.findViewById<RecyclerView>(com.smartgpsclient.guardiangpschile.R.id.recyclerView).adapter = recyclerAdapter
    }

    /**
     * Calling this after the view exists does not change the shown list; the new values are read
     * only the next time the view is created.
     */
    fun <T : RecyclerView.ViewHolder> setAdapter(adapter: RecyclerView.Adapter<T>, layout: LayoutManager){
        recyclerAdapter = adapter
        mLayoutManager = layout
    }
}
