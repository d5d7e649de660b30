package it.hextech.stellantis.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import kotlin.Unit;
import scooter.Scooter;

/**
 * Not a test: starts the app as the launcher does, with the back-end stand-in, then runs the steps of
 * -Dsteps (comma-separated): "id" taps the view with that id (a finger's down and up at its centre, on the
 * window that shows it), "id=text" types text into it,
 * "wait=ms" lets that much time pass (frame by frame), "back" presses back, "dialog=positive|negative" taps a
 * dialog button, "allow" grants the permissions the app asked for last, "scan=text" has the QR scanner read
 * text, "google=EMAIL" has Google's account picker pick the account of EMAIL ("google=" cancels it),
 * "scooter.FIELD=N" changes a value the scooter holds (e.g. scooter.battery=45), which it notifies,
 * "focus=id" focuses a view, "item=N" picks row N of a list dialog, "date=yyyy-MM-dd" sets a date picker
 * dialog, "launch" finishes the earlier screens (pause, stop, destroy) and starts the launcher activity again
 * (as a restart would, same process).
 * -Duser=EMAIL first signs that user in, profile and privacy terms done (StandIns.owner); -Dscooter=SERIAL
 * adds that catalogue vehicle, registered by the user, and its scooter in reach; -Dnearby=SERIAL only the
 * scooter, for the user to register. Scheduled jobs run once.
 * After the start and each step it writes target/screens/N-step.png and N-step.txt (the visible texts).
 *   mvn -q test -Dtest=AppLauncher -Dsteps=wait=2000,button_sign_up
 * Surefire's default includes leave it out of a plain `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowArchiveInputStream.class)
public class AppLauncher {

    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /** The activities started for a result, each with the one that waits for it. */
    private final Map<Activity, Activity> callers = new HashMap<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /** The scooter in reach (-Dscooter or -Dnearby), else null. */
    private Scooter scooter;
    private final File dir = new File(System.getProperty("shots", "target/screens"));

    @Test
    public void start() throws Exception {
        StandIns.start();
        try {
            ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // the phone's back camera, for the QR scanner
            String registered = System.getProperty("scooter");
            if (System.getProperty("user") != null)
                scooter = StandIns.owner(System.getProperty("user"), registered != null ? registered : System.getProperty("nearby"), registered != null);
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            open(launch);
            int step = 0;
            record(step, "start");
            for (String s : System.getProperty("steps", "").split(",")) {
                if (s.isEmpty()) continue;
                run(s.trim());
                record(++step, s.replaceAll("[^A-Za-z0-9_=-]", "_"));
            }
        } finally {
            StandIns.stop();
        }
    }

    private void run(String step) throws Exception {
        System.out.println("step: " + step);
        Activity activity = current();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (step.equals("back")) {
            activity.onBackPressed();
        } else if (step.equals("launch")) { // the earlier screens finish, through pause, stop and destroy
            for (ActivityController<? extends Activity> c : started) if (!c.get().isDestroyed()) {
                c.get().finish();
                c.close();
            }
            open(activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()));
        } else if (step.equals("allow")) { // the user allows what the app asked last
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        } else if (step.startsWith("scan=")) { // the QR scanner reads the text
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, step.substring(5)));
            activity.finish();
        } else if (step.startsWith("google=")) { // Play services' account picker (a host) picks the email's account; none cancels
            String email = step.substring(7), claims = "{\"sub\":\"" + email + "\",\"email\":\"" + email + "\"}";
            Intent picked = email.isEmpty() ? new Intent().putExtra("googleSignInStatus", new com.google.android.gms.common.api.Status(12501)) // SIGN_IN_CANCELLED
                    : new Intent().putExtra("googleSignInAccount", com.google.android.gms.auth.api.signin.GoogleSignInAccount.zaa(email, // the library's factory
                    "h." + java.util.Base64.getUrlEncoder().encodeToString(claims.getBytes()) + ".s", email, null, null, null, null, 0L, email, new java.util.HashSet<>()));
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, email.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
        } else if (step.startsWith("scooter.")) { // the scooter's own change, which it notifies
            String[] nameValue = step.substring(8).split("=");
            Field field = Scooter.class.getDeclaredField(nameValue[0]);
            field.setAccessible(true);
            scooter.update(s -> {
                try {
                    field.setInt(s, Integer.parseInt(nameValue[1]));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                return Unit.INSTANCE;
            });
        } else if (step.startsWith("focus=")) {
            find(activity, step.substring(6)).requestFocus();
        } else if (step.startsWith("item=")) {
            ListView list = dialog instanceof androidx.appcompat.app.AlertDialog
                    ? ((androidx.appcompat.app.AlertDialog) dialog).getListView() : ((AlertDialog) dialog).getListView();
            int n = Integer.parseInt(step.substring(5));
            list.performItemClick(list.getChildAt(n), n, list.getItemIdAtPosition(n));
        } else if (step.startsWith("date=")) {
            String[] ymd = step.substring(5).split("-");
            ((DatePickerDialog) dialog).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
            ((DatePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else if (step.startsWith("wait=")) { // in frames of 16 ms, so that drawers slide as they would
            for (long t = Long.parseLong(step.substring(5)); t > 0; t -= 16) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, t)));
                frame(current().getWindow().getDecorView());
                if (!services.isEmpty()) Thread.sleep(16); // keeping pace with a service at work
            }
        } else if (step.startsWith("dialog=")) {
            int which = step.endsWith("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
            View button = dialog instanceof androidx.appcompat.app.AlertDialog
                    ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                    : ((AlertDialog) dialog).getButton(which);
            button.performClick();
        } else {
            String[] idText = step.split("=", 2);
            View v = find(activity, idText[0]);
            if (idText.length == 2) ((TextView) v).setText(idText[1]);
            else tap(v, activity, dialog != null && dialog.isShowing() ? dialog : null);
        }
        settle();
    }

    /**
     * A finger's down and up at the view's centre, on the window that shows it: the dialog's while one shows.
     * The finger rests 120 ms, past the tap timeout, as a finger's tap does.
     */
    private static void tap(View v, Activity activity, Dialog dialog) {
        int[] view = new int[2];
        int[] window = new int[2];
        v.getLocationOnScreen(view);
        (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView().getLocationOnScreen(window);
        float x = view[0] - window[0] + v.getWidth() / 2f;
        float y = view[1] - window[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            if (action == MotionEvent.ACTION_UP) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            if (dialog != null) dialog.dispatchTouchEvent(event);
            else activity.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static void frame(View v) {
        v.computeScroll();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) frame(((ViewGroup) v).getChildAt(i));
    }

    private View find(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = id == 0 ? null : dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (v == null && id != 0) v = activity.findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view with id " + name);
        return v;
    }

    private void open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("activity: " + cls.getName());
        Activity caller = started.isEmpty() ? null : current();
        boolean forResult = false;
        for (ShadowActivity.IntentForResult r; !forResult && caller != null
                && (r = shadowOf(caller).getNextStartedActivityForResult()) != null; ) forResult = r.intent.filterEquals(intent);
        started.add(Robolectric.buildActivity(cls, intent).setup());
        if (forResult) callers.put(started.get(started.size() - 1).get(), caller);
        settle();
    }

    /**
     * Lets background work end and the main thread run what it posted; follows started activities,
     * returns their results and runs the app's started services, the main thread's clock keeping
     * pace with real time while one works (up to a minute).
     */
    private void settle() throws Exception {
        for (int i = 0; i < 40 || !services.isEmpty() && i < 2400; i++) {
            if (services.isEmpty()) shadowOf(Looper.getMainLooper()).idle();
            else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            services.removeIf(s -> shadowOf(s.get()).isStoppedBySelf());
            for (ActivityController<? extends Activity> c : started) // a finished activity goes, as the system has it
                if (c.get().isFinishing() && !c.get().isDestroyed()) c.close();
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && RuntimeEnvironment.getApplication().getPackageManager().resolveService(service, 0) != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                services.add(Robolectric.buildService(cls, service).create().startCommand(0, 1));
            }
            for (Map.Entry<Activity, Activity> e : new ArrayList<>(callers.entrySet())) {
                if (!e.getKey().isFinishing()) continue;
                callers.remove(e.getKey());
                shadowOf(e.getValue()).receiveResult(e.getKey().getIntent(), shadowOf(e.getKey()).getResultCode(), shadowOf(e.getKey()).getResultIntent());
            }
            JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
            for (JobInfo job : jobs.getAllPendingJobs()) { // run once, as the system would
                jobs.cancel(job.getId());
                ((JobService) Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(Service.class)).create().get())
                        .onStartJob(StandIns.jobParameters(job.getId(), job.getExtras()));
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // the app's own activities; Play services' sign-in (a host's, unmerged) waits for google=
            if (next != null && next.getComponent() != null && RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0) != null) {
                open(next);
                return;
            }
            Thread.sleep(25);
        }
    }

    private Activity current() {
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity a = started.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return started.get(started.size() - 1).get();
    }

    private void record(int step, String name) throws Exception {
        Activity activity = current();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (step == 0 && dir.isDirectory()) for (File old : dir.listFiles()) old.delete();
        dir.mkdirs();
        try (PrintWriter texts = new PrintWriter(new File(dir, step + "-" + name + ".txt"))) {
            texts.println("activity: " + activity.getClass().getName());
            texts(root, texts);
            if (scooter != null) {
                texts.print("scooter:");
                for (Field f : Scooter.class.getDeclaredFields())
                    if (f.getType() == int.class && !Modifier.isStatic(f.getModifiers()) && f.trySetAccessible()) texts.print(" " + f.getName() + "=" + f.getInt(scooter));
                texts.println(" users=" + java.util.Arrays.toString(scooter.getUsers()) + " linked=" + scooter.getLinked());
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View top = dialog.getWindow().getDecorView();
                canvas.drawColor(Color.argb(120, 0, 0, 0));
                canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
                top.draw(canvas);
                texts.println("dialog:");
                texts(top, texts);
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, step + "-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + dir + "/" + step + "-" + name + ".png");
    }

    private static void texts(View v, PrintWriter out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String id = "";
            try {
                if (v.getId() > 0) id = v.getResources().getResourceEntryName(v.getId()) + ": ";
            } catch (android.content.res.Resources.NotFoundException e) {
                // a view id made at run time
            }
            out.println("  " + id + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }
}
