/*
 * Renders the navigation menu as a RecyclerView built from MenuItem objects in a fixed order,
 * inflating item_navigation_button rows and passing the tapped MenuItem to the listener given to
 * the constructor.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.NonNull
import androidx.recyclerview.widget.RecyclerView

import com.dalpcorp.ubicar.wox1.R

class NavMenuAdapter(private val menuClickListener: (MenuItem) -> Unit): RecyclerView.Adapter<NavMenuAdapter.MenuViewHolder>() {

    /**
     * The order of these additions is the on-screen order; the list is public and mutable, and
     * changing it from outside needs a notify call before rows refresh.
     */
    val menuItems = ArrayList<MenuItem>().apply {
        add(MenuItem.History)
        add(MenuItem.Commands)
        add(MenuItem.Alert)
        add(MenuItem.Dashboard)
        add(MenuItem.ShareLocation)
        add(MenuItem.Fuel)
        add(MenuItem.AddTask)
        add(MenuItem.ChangePassword)
        add(MenuItem.Support)
        add(MenuItem.Exit)
        add(MenuItem.Logout)
    }

    @NonNull
    override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): MenuViewHolder {
        return MenuViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_navigation_button, parent, false), menuClickListener)
    }

    override fun onBindViewHolder(@NonNull holder: MenuViewHolder, position: Int) {
        holder.bindData(menuItems[position])
    }

    override fun getItemCount(): Int = menuItems.size

    class MenuViewHolder(val view: View, private val menuClickListener: (MenuItem) -> Unit): RecyclerView.ViewHolder(view){

        fun bindData(menuItem: MenuItem) {
            val tvMenuItemTitle = itemView.findViewById<View>(R.id.tvMenuItemTitle) as TextView
            val ivMenuIcon = itemView.findViewById<View>(R.id.ivMenuIcon) as ImageView
            tvMenuItemTitle.setText(menuItem.resTitle)
            ivMenuIcon.setImageResource(menuItem.resDrawable)
            // The listener is replaced on each bind so a recycled row reports its current item.
            itemView.setOnClickListener { menuClickListener(menuItem) }
        }
    }
}
