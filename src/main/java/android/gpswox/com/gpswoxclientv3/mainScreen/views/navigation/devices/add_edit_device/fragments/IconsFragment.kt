/*
 * Fills the icons page: a four-column grid of the server's device icons, rebuilt from the form
 * choices each time they are emitted, with the chosen icon highlighted and a tap choosing another.
 * Four cells below pick the arrow colour for the moving, stopped, offline and engine states, all
 * from one colour list in the resources.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.fragments

import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.repository.AddEditObjectsRepository
import android.gpswox.com.gpswoxclientv3.models.devices.DeviceIcon
import android.gpswox.com.gpswoxclientv3.models.edit_device.ArrowsColorsModel
import android.gpswox.com.gpswoxclientv3.widget.ValueSelectionCell
import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.dalpcorp.ubicar.wox1.R
import com.hovrcarpool.hovrandroid.base.BaseRecyclerAdapter
import kotlinx.android.synthetic.main.fragment_device_icons.*
import kotlinx.android.synthetic.main.item_device_icon.view.*
import net.alexandroid.shpref.ShPref
import kotlin.reflect.KMutableProperty1

/** The server's device icons; the arrow colours apply to "arrow" icons. */
class IconsFragment : FormFragment(R.layout.fragment_device_icons) {
    override fun bindFields() {
        val adapter = object : BaseRecyclerAdapter<DeviceIcon>() {
            override fun getContentLayoutResId() = R.layout.item_device_icon

            override fun populateItem(itemView: View, item: DeviceIcon, position: Int) {
                // The address is the saved base_app_url with its "/api/" part removed, then a
                // slash and the icon's relative path.
                val url = ShPref.getString("base_app_url")?.replace("/api/", "") + "/" + item.path
                Glide.with(itemView.ivDeviceIcon).load(url).into(itemView.ivDeviceIcon)
                // Each row's id is compared with the stored icon id; the matching row is tinted
                // and the rest are transparent.
                itemView.setBackgroundColor(if (item.id == viewModel.getDeviceIconId())
                    ContextCompat.getColor(context, R.color.device_icon_selected) else Color.TRANSPARENT)
            }
        }
        adapter.setOnItemClickListener(object : BaseRecyclerAdapter.RecyclerClick<DeviceIcon> {
            override fun onItemClick(position: Int, item: DeviceIcon) {
                // An icon without a type is stored as type "icon", and every row is then redrawn
                // so the highlight moves to the new choice.
                viewModel.setDeviceIconId(item.type ?: "icon", item.id)
                adapter.notifyDataSetChanged()
            }
        })
        rvDeviceIcons.layoutManager = GridLayoutManager(requireContext(), 4)
        rvDeviceIcons.adapter = adapter
        // Runs at once and again on each form emission, replacing all icons; the grid is empty
        // until the choices load.
        addRefresher {
            adapter.clear()
            adapter.addAll(AddEditObjectsRepository.formData.value?.device_icons.orEmpty())
        }
        cellArrowMoving.bindColor(R.string.device_arrow_moving, ArrowsColorsModel::moving)
        cellArrowStopped.bindColor(R.string.device_arrow_stopped, ArrowsColorsModel::stopped)
        cellArrowOffline.bindColor(R.string.device_arrow_offline, ArrowsColorsModel::offline)
        cellArrowEngine.bindColor(R.string.device_arrow_engine, ArrowsColorsModel::engine)
    }

    /**
     * One method serves all four states through the property reference. The chosen row's colour
     * string is written into a copy of the current arrow model, and the copy is handed to
     * setDeviceArrowIconData; choosing row 2 stores the array's third entry.
     */
    private fun ValueSelectionCell.bindColor(title: Int, state: KMutableProperty1<ArrowsColorsModel, String>) {
        val colors = resources.getStringArray(R.array.device_arrow_colors).toList()
        bind(title, { colors }, { state.get(viewModel.getDeviceArrowInfo()) }) { position ->
            viewModel.setDeviceArrowIconData(viewModel.getDeviceArrowInfo().copy().also { state.set(it, colors[position]) })
        }
    }
}
