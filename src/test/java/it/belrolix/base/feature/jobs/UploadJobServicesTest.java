/*
 * Runs the three upload job services for vehicle details, vehicle security and user sequence
 * directly through onStartJob and checks how each one finishes. The run helper builds job
 * parameters with an optional request body, idles the main looper and requires the job to have
 * finished. It returns the job's shadow so tests can read whether a reschedule was asked. When
 * signed in with a reachable server the bodies are uploaded and kept locally; when signed out,
 * with no body, or with the server stopped, each job asks to be rescheduled.
 */
package it.belrolix.base.feature.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobService;
import android.os.Looper;
import android.os.PersistableBundle;

import com.google.gson.Gson;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;

import it.belrolix.base.AppServices;
import it.belrolix.base.network.services.vehicle.model.Vehicle;
import it.belrolix.base.network.services.vehicle.model.VehicleData;
import it.belrolix.base.network.services.vehicle.model.VehicleSecurity;
import it.hextech.stellantis.app.StandIns;

@RunWith(RobolectricTestRunner.class)
public class UploadJobServicesTest {

    @Rule
    public final TestRule session = StandIns.session();

    @Before
    public void setUp() {
        // Runs RxJava io work on the calling thread, so each upload has finished by the time
        // onStartJob and the looper idle return.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        // Drops the scheduler override and any subscribe hook so later tests get the default
        // plugins.
        RxJavaPlugins.reset();
    }

    /** Starts the job with body under "key_request_body" (none if null); the job must have finished. */
    private static ShadowJobService run(Class<? extends JobService> type, String body) throws Exception {
        JobService service = Robolectric.buildService(type).create().get();
        PersistableBundle extras = new PersistableBundle();
        if (body != null) extras.putString("key_request_body", body);
        // onStartJob returning true means work continues after the call; the finished flag below
        // shows that the job then called jobFinished.
        assertTrue(service.onStartJob(StandIns.jobParameters(0, extras)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).getIsJobFinished());
        return shadowOf(service);
    }

    @Test
    public void uploadedBodiesAreKeptLocallyAndFinishWithoutReschedule() throws Exception {
        // The owner signs in last and stays signed in for the uploads; only the friend's email and
        // the owner's uid are kept.
        String friend = StandIns.signIn("friend@backend.test").getEmail();
        String owner = StandIns.signIn("owner@backend.test").getUid();
        Gson gson = new Gson();
        assertFalse(run(VehicleDetailsJobService.class, gson.toJson(new Vehicle("SC000000002", owner))).getIsRescheduleNeeded());
        // The 2222 given here is read back below as pwd2, and email2 names the friend.
        VehicleSecurity security = new VehicleSecurity(1111, 2222, 0, 0, 0, 0, 0, 0);
        security.setEmail2(friend);
        assertFalse(run(VehicleSecurityJobService.class, gson.toJson(security)).getIsRescheduleNeeded());
        VehicleData data = AppServices.accountPresenter.getVehicleData();
        assertEquals("SC000000002", data.getVehicle().getSerial());
        assertEquals("2222", data.getSecurity().getPwd2());
        assertEquals("SC000000002", AppServices.vehicleRepository.getVehicles().blockingFirst().get(0).getSerial());

        // The friend was set as email2, and the sequence uploaded while signed in as the friend is
        // expected in seq2 of the data object read earlier, so that object is updated in place.
        StandIns.signIn(friend);
        assertFalse(run(UserSequenceJobService.class, "{\"seq\":\"42\"}").getIsRescheduleNeeded());
        assertEquals("42", data.getSecurity().getSeq2());
    }

    @Test
    public void signedOutTheyAskForRescheduleAndUploadNothing() throws Exception {
        int[] uploads = {0};
        // Counts each Observable subscription, so zero below shows that no Observable was
        // subscribed while the jobs ran.
        RxJavaPlugins.setOnObservableSubscribe((source, observer) -> {
            uploads[0]++;
            return observer;
        });
        for (Class<? extends JobService> type : Arrays.asList(
                VehicleDetailsJobService.class, VehicleSecurityJobService.class, UserSequenceJobService.class)) {
            assertTrue(run(type, "{}").getIsRescheduleNeeded());
        }
        assertEquals(0, uploads[0]);
    }

    @Test
    public void aMissingBodyOrAnUnreachableServerAsksForReschedule() throws Exception {
        StandIns.signIn("owner@backend.test");
        // Stops the server while a user is signed in, so requests fail instead of being skipped
        // for lack of a user.
        StandIns.stop();
        for (Class<? extends JobService> type : Arrays.asList(
                VehicleDetailsJobService.class, VehicleSecurityJobService.class, UserSequenceJobService.class)) {
            // A null body puts nothing under the key; both that and an empty object must ask for a
            // reschedule.
            assertTrue(run(type, null).getIsRescheduleNeeded());
            assertTrue(run(type, "{}").getIsRescheduleNeeded());
        }
        // None of the failed jobs stored vehicle data.
        assertNull(AppServices.accountPresenter.getVehicleData());
    }
}
