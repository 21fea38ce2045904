/*
 * Defines the fixed set of navigation menu entries, each a singleton pairing a title string
 * resource with an icon drawable resource; NavMenuAdapter lists them and passes the tapped one to
 * its listener.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import com.dalpcorp.ubicar.wox1.R

/**
 * Being sealed, a when over MenuItem can cover every entry without an else branch.
 */
sealed class MenuItem(val resTitle: Int, val resDrawable: Int) {

    object History: MenuItem(R.string.history, R.drawable.ic_history)
    object Commands: MenuItem(R.string.tools, R.drawable.ic_tools)
    object Alert: MenuItem(R.string.alerts, R.drawable.ic_add_alert)
    object Dashboard: MenuItem(R.string.dashboard, R.drawable.ic_dashboard)
    object ShareLocation: MenuItem(R.string.lbl_share, R.drawable.ic_menu_share)
    object Fuel: MenuItem(R.string.fuel, R.drawable.ic_fuel_station)
    object AddTask: MenuItem(R.string.add_task, R.drawable.ic_add_task)

    object ChangePassword: MenuItem(R.string.changePassword, R.drawable.icon_change_password)
    object Support: MenuItem(R.string.support, R.drawable.icon_whatsapp)
    object Exit: MenuItem(R.string.clear_user, R.drawable.ic_baseline_power_settings_new_24)
    object Logout: MenuItem(R.string.logout, R.drawable.ic_sign_out)
}
