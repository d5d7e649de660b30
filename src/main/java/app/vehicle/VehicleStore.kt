package app.vehicle

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import com.google.gson.Gson
import it.belrolix.base.feature.jobs.VehicleDetailsJobService
import it.belrolix.base.feature.jobs.VehicleSecurityJobService
import it.belrolix.base.network.services.vehicle.model.Vehicle
import it.belrolix.base.network.services.vehicle.model.VehicleSecurity

/**
 * Hands vehicle records to the upload jobs, which need a network. The body goes as JSON under
 * "key_request_body"; one job id per service, so a newer body replaces one not yet sent.
 */
object VehicleStore {

    fun save(vehicle: Vehicle, context: Context) = schedule(VehicleDetailsJobService::class.java, vehicle, context)

    fun save(security: VehicleSecurity, context: Context) = schedule(VehicleSecurityJobService::class.java, security, context)

    fun schedule(service: Class<*>, body: Any, context: Context) {
        val extras = PersistableBundle()
        extras.putString("key_request_body", Gson().toJson(body))
        val job = JobInfo.Builder(service.name.hashCode(), ComponentName(context, service))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setExtras(extras)
            .build()
        (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job)
    }
}
