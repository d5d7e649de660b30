/*
 * Turns a confirmed delete from VehicleSecurityFragment into a server update. It calls
 * showLoading, runs updateSecurity on the IO scheduler, then on the main scheduler calls either
 * confirmDelete or showError.
 */
package app.security

import app.background.IoScheduler
import app.base.BasePresenter
import app.disposable.Disposable
import app.mainthread.MainScheduler
import app.observer.Observer
import com.google.gson.Gson
import it.belrolix.base.AppServices
import it.belrolix.base.network.services.vehicle.model.VehicleData
import it.belrolix.base.network.services.vehicle.model.VehicleSecurity
import retrofit2.Response

class VehicleSecurityPresenter(private val view: VehicleSecurityFragment) : BasePresenter() {

    /**
     * Clears one email slot, 2 to 8, on a copy of the cached security object, then sends that copy
     * through updateSecurity; the cache takes it only once the server has.
     */
    fun removeEmail(emailNumber: Int) {
        val data = AppServices.accountPresenter.vehicleData
        // Gson serialises and parses the cached object into a separate instance, so nulling a
        // field below leaves the cache as it was if the request fails. The result is null when
        // there is no vehicle data or no security.
        val security = data?.security?.let { Gson().fromJson(Gson().toJson(it), VehicleSecurity::class.java) }
        if (security == null) {
            return
        }

        if (emailNumber == 2) {
            security.email2 = null
        } else if (emailNumber == 3) {
            security.email3 = null
        } else if (emailNumber == 4) {
            security.email4 = null
        } else if (emailNumber == 5) {
            security.email5 = null
        } else if (emailNumber == 6) {
            security.email6 = null
        } else if (emailNumber == 7) {
            security.email7 = null
        } else if (emailNumber == 8) {
            security.email8 = null
        } else {
            // A slot outside 2 to 8, say 1 or 9, returns here before loading is shown and sends
            // nothing.
            return
        }
        view.showLoading()

        // The whole security object goes up, not only the cleared field.
        AppServices.vehicleRepository.updateSecurity(security)
            .subscribeOn(IoScheduler.get())
            .observeOn(MainScheduler.get())
            .subscribe(object : Observer<Response<Void>>() {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                // On failure the cache still holds the old addresses, and nothing reloads the
                // slots.
                override fun onError(e: Throwable) {
                    view.hideLoading()
                    view.showError()
                }

                override fun onNext(response: Response<Void>) {
                    view.hideLoading()

                    if (response.isSuccessful) {
                        // If the cache is null by now, an empty VehicleData is made to hold the
                        // new security.
                        if (AppServices.accountPresenter.vehicleData == null) {
                            AppServices.accountPresenter.vehicleData = VehicleData()
                        }
                        AppServices.accountPresenter.vehicleData!!.security = security

                        // The slot number lets the fragment sync that slot over BLE before
                        // reloading.
                        view.confirmDelete(emailNumber)
                    } else {
                        view.showError()
                    }
                }

                override fun onComplete() {
                }
            })
    }

}
