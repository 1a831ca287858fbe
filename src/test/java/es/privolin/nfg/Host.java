package es.privolin.nfg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.FederationServer;

/** The host's part for the tests: the web service stand-in behind the proxy, Firebase's start, and the main looper. */
public abstract class Host {

    static FederationServer server;

    @Before
    public void startHost() throws Exception {
        if (server == null) server = new FederationServer(600_000);
        useServer(server);
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "es.privolin.nfg.firebaseinitprovider");
        }
        MainActivity.CM.getCookieStore().removeAll();
        WebActivity.logged = false;
        WebActivity.encodedIMG = WebActivity.base64Image = WebActivity.qrUrl = WebActivity.token = "";
        MainActivity.firstTime = true;
    }

    static void useServer(FederationServer s) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.port()));
    }

    /** Runs the main looper until the condition holds, while the app's requests go on in the background. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** The launcher activity, started as the manifest names it. */
    static ActivityController<? extends Activity> launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("es.privolin.nfg");
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The launcher activity, once the service's connection data has come back. */
    static Activity launchReady() throws Exception {
        int seen = server.log.size();
        Activity main = launch().get();
        waitFor(() -> server.log.subList(seen, server.log.size()).contains("POST /nfg"));
        settle();
        return main;
    }

    /** Lets the main looper run for a while, for replies that change nothing the test can wait on. */
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The next activity that the app starts, waiting for it; the system's permission requests are passed over. */
    static Intent nextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next[0].getAction()));
        return next[0];
    }

    /** Logs in through the login screen, the credentials saved, and opens the portal with the reply. */
    static ActivityController<WebActivity> loginToPortal(String user, String pass) throws Exception {
        typeLogin(launchReady(), user, pass, true);
        return Robolectric.buildActivity(WebActivity.class, nextStarted()).setup();
    }

    /** Types the credentials on the login screen and presses the login button. */
    static void typeLogin(Activity main, String user, String pass, boolean remember) {
        ((EditText) main.findViewById(R.id.user)).setText(user);
        ((EditText) main.findViewById(R.id.pass)).setText(pass);
        ((CheckBox) main.findViewById(R.id.checkBox)).setChecked(remember);
        ((Button) main.findViewById(R.id.buttonLogin)).performClick();
    }
}
