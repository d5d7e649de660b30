package it.belrolix.base.network.services.vehicle;

import io.reactivex.Observable;
import it.belrolix.base.network.services.vehicle.model.UserSeqRequest;
import it.belrolix.base.network.services.vehicle.model.Vehicle;
import it.belrolix.base.network.services.vehicle.model.VehicleFirmware;
import it.belrolix.base.network.services.vehicle.model.VehicleSecurity;
import it.belrolix.base.network.services.vehicle.model.VehicleSerial;
import java.util.List;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * The back end's vehicle calls; token is the Authorization header.
 */
public interface VehicleService {

    /** The user's vehicles, newest first, then those shared with the user. */
    @GET("vehicles")
    Observable<List<Vehicle>> getVehicles(@Header("Authorization") String token);

    @PUT("vehicle")
    Observable<Response<Void>> updateVehicle(@Header("Authorization") String token, @Body Vehicle vehicle);

    /** The security records of the vehicles in getVehicles, in the same order. */
    @GET("security")
    Observable<List<VehicleSecurity>> getSecurity(@Header("Authorization") String token);

    @PUT("security")
    Observable<Response<Void>> updateSecurity(@Header("Authorization") String token, @Body VehicleSecurity security);

    /** The catalogue entries of a serial. */
    @GET("serials")
    Observable<List<VehicleSerial>> getSerials(@Header("Authorization") String token, @Query("serial") String serial);

    /** Stores seq in the user's slots of the vehicles shared with the user. */
    @PUT("userseq")
    Observable<Response<Void>> sendSequence(@Header("Authorization") String token, @Body UserSeqRequest request);

    /** The firmware newer than cap for the model, newest first. */
    @GET("firmware")
    Observable<List<VehicleFirmware>> getFirmware(@Header("Authorization") String token, @Query("model") String model, @Query("cap") String cap);
}
