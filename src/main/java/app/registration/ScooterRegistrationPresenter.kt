package app.registration

import app.background.IoScheduler
import app.base.BasePresenter
import app.disposable.Disposable
import app.mainthread.MainScheduler
import app.observer.Observer
import it.belrolix.base.AppServices
import it.belrolix.base.network.services.vehicle.model.VehicleSerial
import retrofit2.HttpException
import java.net.HttpURLConnection

class ScooterRegistrationPresenter(private val view: RegistrationView) : BasePresenter() {

    /**
     * Looks the serial up in the server's catalogue: a match opens registration, none is a lookup
     * error, and 409 (registered to another user) means the serial is in use.
     */
    fun checkSerial(serial: String) {
        AppServices.vehicleRepository.fetchSerials(serial)
            .subscribeOn(IoScheduler.get())
            .observeOn(MainScheduler.get())
            .subscribe(object : Observer<List<VehicleSerial>>() {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onNext(data: List<VehicleSerial>) {
                    if (data.isNotEmpty()) view.submitSerial(data[0]) else view.showSerialLookupError()
                }

                override fun onError(e: Throwable) {
                    if (e is HttpException && e.code() == HttpURLConnection.HTTP_CONFLICT) view.showSerialInUse() else view.showSerialLookupError()
                }

                override fun onComplete() {
                }
            })
    }
}
