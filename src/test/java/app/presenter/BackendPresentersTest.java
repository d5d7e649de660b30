/*
 * Runs AccountPresenter and VehicleRepository from AppServices against the back end of
 * StandIns.session. It covers profile and privacy round trips, localized content, token checks,
 * the merged vehicle update flow, firmware filtering, and what logout keeps.
 */
package app.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.google.firebase.auth.FirebaseAuth;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import config.SdkConfig;
import it.belrolix.base.AppServices;
import it.belrolix.base.network.services.account.model.Country;
import it.belrolix.base.network.services.account.model.FBUser;
import it.belrolix.base.network.services.account.model.PrivacyVersion;
import it.belrolix.base.network.services.vehicle.model.Vehicle;
import it.belrolix.base.network.services.vehicle.model.VehicleData;
import it.belrolix.base.network.services.vehicle.model.VehicleSecurity;
import it.hextech.stellantis.app.StandIns;
import retrofit2.HttpException;

@RunWith(RobolectricTestRunner.class)
public class BackendPresentersTest {

    private AccountPresenter account;
    private VehicleRepository vehicles;

    @Rule
    public final TestRule session = StandIns.session();

    @Before
    public void setUp() {
        // Both come from AppServices, so the tests use the same instances the app uses.
        account = AppServices.accountPresenter;
        vehicles = AppServices.vehicleRepository;
    }

    @Test
    public void profileSentIsTheUserFetchedUntilTheAccountIsDeleted() throws Exception {
        String email = StandIns.signIn("rider@backend.test").getEmail();
        // The profile fields and accepted version come back as sent. After deleteAccount the user
        // still loads, but country and privacy version are null.
        assertTrue(account.sendUserProfile(email, "1990-05-17", "IT").blockingFirst().isSuccessful());
        assertTrue(account.acceptPrivacyPolicy("2").blockingFirst().isSuccessful());
        FBUser user = account.getUser().blockingFirst();
        assertEquals(Arrays.asList(email, "1990-05-17", "IT", "2"),
                Arrays.asList(user.getEmail(), user.getBirth_date(), user.getCountry(), user.getPp_version()));

        assertTrue(account.deleteAccount().blockingFirst().isSuccessful());
        user = account.getUser().blockingFirst();
        assertNull(user.getCountry());
        assertNull(user.getPp_version());
    }

    @Test
    public void privacyAndCountriesComeInTheAskedLanguage() throws Exception {
        StandIns.signIn("rider@backend.test");
        // Asking for "it" returns the Italian privacy text and country names. The first country
        // carries code IT, name Italia and max speed "20" as a string.
        PrivacyVersion latest = account.getPrivacyVersions("it").blockingFirst().get(0);
        assertEquals("2", latest.getVersion());
        assertTrue(latest.getContent().contains("Conserviamo"));
        Country italy = account.getCountries("it").blockingFirst().getCountries().get(0);
        assertEquals(Arrays.asList("IT", "Italia", "20"), Arrays.asList(italy.getCountryCode(), italy.getCountry(), italy.getMaxSpeed()));
    }

    @Test
    public void callsWithoutAValidTokenAreRefused() {
        // When not logged in, getUser errors with HTTP 401. A token set by hand is sent as Bearer
        // and still gets 401, as a response code from deleteAccount and as an HttpException from
        // getVehicles.
        assertFalse(account.isLoggedIn());
        assertEquals(401, assertThrows(HttpException.class, () -> account.getUser().blockingFirst()).code());

        SdkConfig.getInstance().setToken("forged.token");
        assertEquals("Bearer forged.token", account.getAuthToken());
        assertEquals(401, account.deleteAccount().blockingFirst().code());
        assertEquals(401, assertThrows(HttpException.class, () -> vehicles.getVehicles().blockingFirst()).code());
    }

    @Test
    public void updatedSecurityIsTheOneVehicleUpdatesMerges() throws Exception {
        String uid = StandIns.signIn("rider@backend.test").getUid();
        // With no vehicle data, getVehicleUpdates yields (true, false) and the presenter becomes
        // ready.
        assertEquals(Pair.create(true, false), account.getVehicleUpdates().blockingFirst());
        assertTrue(account.isReady());

        // A vehicle and its security, with a second email, are stored. The fetched vehicle is then
        // set as the presenter's vehicle data with running off.
        assertTrue(vehicles.updateVehicle(new Vehicle("SC000000001", uid)).blockingFirst().isSuccessful());
        VehicleSecurity sent = new VehicleSecurity(1234, 1, 2, 3, 4, 5, 6, 7);
        sent.setEmail2("friend@backend.test");
        assertTrue(vehicles.updateSecurity(sent).blockingFirst().isSuccessful());
        VehicleData data = new VehicleData();
        data.setVehicle(vehicles.getVehicles().blockingFirst().get(0));
        account.setVehicleData(data);
        account.setRunning(false);

        // The next update yields (false, true) and fills data with the stored security, 1234
        // becoming "1234", and with the serial's Bluetooth id. A further call yields (false,
        // false).
        assertEquals(Pair.create(false, true), account.getVehicleUpdates().blockingFirst());
        assertEquals("1234", data.getSecurity().getPwd1());
        assertEquals("friend@backend.test", data.getSecurity().getEmail2());
        assertEquals("C0:FF:EE:00:00:01", data.getSerial().getBleid());
        assertEquals(Pair.create(false, false), account.getVehicleUpdates().blockingFirst());
    }

    @Test
    public void firmwareQueryTakesNullModelAsZeroAndNullOr65535CapAsOne() throws Exception {
        StandIns.signIn("rider@backend.test");
        // Model 1 with cap 65535 or null both yield 2 firmwares, cap 2 yields 1, and a null model
        // yields none.
        assertEquals(2, vehicles.getFirmwares(1, 65535).blockingFirst().size());
        assertEquals(2, vehicles.getFirmwares(1, null).blockingFirst().size());
        assertEquals(1, vehicles.getFirmwares(1, 2).blockingFirst().size());
        assertEquals(0, vehicles.getFirmwares(null, 1).blockingFirst().size());
    }

    @Test
    public void logoutEndsTheSessionButKeepsPendingDeletionAndCodes() throws Exception {
        String uid = StandIns.signIn("rider@backend.test").getUid();
        Set<String> codes = new HashSet<>(Arrays.asList("2", "5"));
        // Pending deletion and pending codes are keyed by uid and survive clearSession, while
        // login state, the signed-in user, vehicle data and readiness are all reset.
        SdkConfig.getInstance().savePendingDeletion(uid);
        SdkConfig.getInstance().setPendingCodes(codes, uid);
        account.setVehicleData(new VehicleData());
        account.setRunning(true);

        account.clearSession();
        assertFalse(account.isLoggedIn());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(account.getVehicleData());
        assertFalse(account.isReady());
        assertEquals(uid, SdkConfig.getInstance().getPendingDeletion(uid));
        assertEquals(codes, SdkConfig.getInstance().getPendingCodes(uid));
    }
}
