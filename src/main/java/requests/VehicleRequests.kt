package requests

import android.content.Context
import app.vehicle.VehicleStore
import it.belrolix.base.feature.jobs.UserSequenceJobService
import it.belrolix.base.network.services.vehicle.model.UserSeqRequest
import it.belrolix.base.network.services.vehicle.model.VehicleSecurity

/**
 * Sends an unlock code to the back end through the upload jobs: the whole security record, or
 * the user's sequence alone.
 */
object VehicleRequests {

    fun send(security: VehicleSecurity, context: Context) = VehicleStore.save(security, context)

    fun send(request: UserSeqRequest, context: Context) =
        VehicleStore.schedule(UserSequenceJobService::class.java, request, context)
}
