/*
 * Thin wrapper over the vehicle service. Each method attaches the token from the AuthProvider
 * through BasePresenter and returns the service's Observable unchanged. It keeps no state, so
 * refreshState does nothing.
 */
package app.presenter;

import it.belrolix.base.network.services.vehicle.model.UserSeqRequest;
import it.belrolix.base.network.services.vehicle.model.Vehicle;
import it.belrolix.base.network.services.vehicle.model.VehicleFirmware;
import it.belrolix.base.network.services.vehicle.model.VehicleSecurity;
import it.belrolix.base.network.services.vehicle.model.VehicleSerial;

import java.util.List;

import network.Scheduler;

import core.ContextHolder;

import auth.AuthProvider;

import io.reactivex.Observable;

import retrofit2.Response;

public class VehicleRepository extends BasePresenter {

    public VehicleRepository(Scheduler api, ContextHolder context, AuthProvider auth) {
        super(api, context, auth);
    }

    @Override
    public void refreshState() {

    }

    /**
     * Fills gaps with defaults before sending both values as strings; cap is null-checked first
     * because comparing it with 65535 unboxes it. Example: (null, 65535) sends model "0" and cap
     * "1", while (3, 7) sends "3" and "7".
     */
    public Observable<List<VehicleFirmware>> getFirmwares(Integer model, Integer cap) {
        int modelValue = 0;
        int capValue = 1;

        if (model != null)
            modelValue = model;

        // 65535 è trattato come valore assente
        if (cap != null && cap != 65535)
            capValue = cap;

        // Concatenating with "" turns each int into its decimal string, so 12 becomes "12".
        return this.api.vehicleService.getFirmware(this.getAuthToken(), modelValue + "", capValue + "");
    }

    public Observable<List<Vehicle>> getVehicles() {
        return this.api.vehicleService.getVehicles(this.getAuthToken());
    }

    public Observable<List<VehicleSerial>> fetchSerials(String serial) {
        return this.api.vehicleService.getSerials(this.getAuthToken(), serial);
    }

    public Observable<Response<Void>> updateUserSeq(UserSeqRequest userSeqReq) {
        return this.api.vehicleService.sendSequence(this.getAuthToken(), userSeqReq);
    }

    public Observable<Response<Void>> updateVehicle(Vehicle vehicle) {
        return this.api.vehicleService.updateVehicle(this.getAuthToken(), vehicle);
    }

    public Observable<Response<Void>> updateSecurity(VehicleSecurity sec) {
        return this.api.vehicleService.updateSecurity(this.getAuthToken(), sec);
    }
}
