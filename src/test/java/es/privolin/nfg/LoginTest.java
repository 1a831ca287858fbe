/*
 * Drives the login screen against the federation server that Host points the proxy at. It covers a
 * right password, an unticked remember box, a wrong password, a server that stops answering, and
 * credentials saved from an earlier run. Each test starts the launcher activity, then checks the
 * next started activity, the MainActivity preferences, the server's request log, toasts and
 * dialogs.
 */
package es.privolin.nfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends Host {

    /**
     * The preference file where the app keeps the remembered user and password under nombre and
     * pass; PinTest also reads its blocked flag from here.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** J2: the right password opens the portal with the reply, its photo kept aside, and saves the credentials. */
    @Test
    public void rightPasswordOpensPortalAndSavesCredentials() throws Exception {
        // The photo is added so the test can see it moved out of the reply handed to the portal
        // and into WebActivity.base64Image.
        server.accounts.get("luis").photo = "aGVsbG8=";
        typeLogin(launchReady(), "luis", "p$ss&1", true);
        Intent portal = nextStarted();
        assertEquals(WebActivity.class.getName(), portal.getComponent().getClassName());
        JSONObject reply = new JSONObject(portal.getStringExtra("response"));
        assertEquals("Luis Gómez", reply.getString("nombre_usuario"));
        assertFalse(reply.has("foto"));
        assertEquals("aGVsbG8=", WebActivity.base64Image);
        assertTrue(WebActivity.logged);
        assertEquals("luis", prefs().getString("nombre", null));
        assertEquals("p$ss&1", prefs().getString("pass", null));
    }

    @Test
    public void untickedBoxLeavesNoCredentials() throws Exception {
        prefs().edit().putString("nombre", "ana").putString("pass", "clave1").commit();
        Activity main = launchReady();
        // With credentials already saved, the start logs in by itself and opens the portal; that
        // start is consumed here, so the later nextStarted belongs to the manual login.
        nextStarted();
        typeLogin(main, "ana", "clave1", false);
        nextStarted();
        assertEquals("", prefs().getString("nombre", null));
        assertEquals("", prefs().getString("pass", null));
    }

    @Test
    public void wrongPasswordSaysSoAndFreesTheButton() throws Exception {
        Activity main = launchReady();
        typeLogin(main, "ana", "mala", true);
        // Before any reply arrives the button is not clickable; the failure reply must make it
        // clickable again and close the progress dialog.
        assertFalse(main.findViewById(R.id.buttonLogin).isClickable());
        waitFor(() -> "Datos incorrectos".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(main.findViewById(R.id.buttonLogin).isClickable());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void serverNotAnsweringFreesTheButton() throws Exception {
        Activity main = launchReady();
        // The login then fails at the connection; server is set to null in finally so the next
        // test's startHost builds a new one.
        server.stop();
        try {
            typeLogin(main, "ana", "clave1", true);
            waitFor(() -> main.findViewById(R.id.buttonLogin).isClickable());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            server = null;
        }
    }

    /** J3: saved credentials fill the fields and log in through the login service that /nfg named. */
    @Test
    public void savedCredentialsLogInAtStart() throws Exception {
        prefs().edit().putString("nombre", "ana").putString("pass", "clave1").commit();
        // launch rather than launchReady: the automatic login starts without touching the fields,
        // and the log order shows the /nfg request came before NLogin.
        Activity main = launch().get();
        Intent portal = nextStarted();
        assertEquals(WebActivity.class.getName(), portal.getComponent().getClassName());
        assertEquals("ana", ((EditText) main.findViewById(R.id.user)).getText().toString());
        assertTrue(MainActivity.autologin);
        int conexion = server.log.lastIndexOf("POST /nfg");
        assertEquals("POST /nfg/NLogin", server.log.get(server.log.size() - 1));
        assertTrue(conexion >= 0 && conexion < server.log.size() - 1);
    }
}
