/*
 * Builds one Retrofit client for the given base URL and creates the account and vehicle service
 * interfaces from it. Both services therefore share the same Gson body conversion and RxJava2 call
 * adaptation.
 */
package network;

import it.belrolix.base.network.services.account.AccountService;
import it.belrolix.base.network.services.vehicle.VehicleService;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The back end's services, reached at baseUrl.
 */
public class Scheduler {

    public final AccountService accountService;
    public final VehicleService vehicleService;

    /**
     * Retrofit's builder throws if the base URL is malformed or its path does not end in a slash.
     */
    public Scheduler(String baseUrl) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        accountService = retrofit.create(AccountService.class);
        vehicleService = retrofit.create(VehicleService.class);
    }
}
