/*
 * Starts the POI and device edit-info requests, each on a new NetworkingManager. Each callback
 * receives this object, which exposes app and mainScreenRepository.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.repositorys.Remote

import android.app.Application
import android.gpswox.com.gpswoxclientv3.mainScreen.repositorys.MainScreenRepository
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager

class RemoteMapActivityData(val app: Application, val mainScreenRepository: MainScreenRepository) {

    fun fetchUserPois() {
        NetworkingManager().getUserPois().enqueue(FetchUserPoisCallback(this))
    }

    fun fetchDevicesEditInfo() {
        NetworkingManager().getDevicesEditInfo().enqueue(FetchDevicesEditInfoCallback(this))
    }
}
