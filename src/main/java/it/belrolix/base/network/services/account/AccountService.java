package it.belrolix.base.network.services.account;

import io.reactivex.Observable;
import it.belrolix.base.network.services.account.model.Countries;
import it.belrolix.base.network.services.account.model.FBUser;
import it.belrolix.base.network.services.account.model.PrivacyVersion;
import java.util.List;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * The back end's account calls; token is the Authorization header.
 */
public interface AccountService {

    @GET("user")
    Observable<FBUser> getUser(@Header("Authorization") String token);

    /** Sets the profile fields present in user. */
    @PUT("user")
    Observable<Response<Void>> updateUser(@Header("Authorization") String token, @Body FBUser user);

    @DELETE("user")
    Observable<Response<Void>> deleteUser(@Header("Authorization") String token);

    /** The latest privacy version, in a list. */
    @GET("privacy")
    Observable<List<PrivacyVersion>> getPrivacyVersions(@Header("Authorization") String token, @Query("lang") String lang);

    /** Accepts the latest privacy version. */
    @PUT("privacy")
    Observable<Response<Void>> confirmPrivacy(@Header("Authorization") String token);

    @GET("countries")
    Observable<Countries> getCountries(@Header("Authorization") String token, @Query("lang") String lang);
}
