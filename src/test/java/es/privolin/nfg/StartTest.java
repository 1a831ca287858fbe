package es.privolin.nfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Host {

    /** J1: the launcher opens the login screen for federation 13, which asks the service for its connection data, and prints what it shows. */
    @Test
    public void launcherShowsLoginScreen() throws Exception {
        Activity main = launchReady();
        String siglas = ((TextView) main.findViewById(R.id.siglasLogo)).getText().toString();
        String nombre = ((TextView) main.findViewById(R.id.nombreLogo)).getText().toString();
        Button login = main.findViewById(R.id.buttonLogin);
        System.out.println("Login screen: " + siglas + " / " + nombre + " / button \"" + login.getText() + "\"");
        assertEquals(MainActivity.class, main.getClass());
        assertEquals("FRF", siglas);
        assertEquals("Federación Riojana de Fútbol", nombre);
        assertNotNull(((ImageView) main.findViewById(R.id.loginLogo)).getDrawable());
        assertEquals(Color.parseColor("#00659e"), ((ColorDrawable) login.getBackground()).getColor());
        assertEquals(Color.parseColor("#00659e"), main.getWindow().getStatusBarColor());
    }

    /** J17: every cid that getConfig knows gives a whole config. */
    @Test
    public void everyFederationHasItsLooks() {
        for (int cid = 0; cid <= 25; cid++) {
            InterfaceConfig c = new InterfaceConfig(RuntimeEnvironment.getApplication(), String.valueOf(cid));
            Color.parseColor(c.primaryColor);
            Color.parseColor(c.secondaryColor);
            assertNotNull(c.siglas + c.nombre, c.logo);
            assertNotNull(c.gif);
            assertEquals(true, c.baseURL.matches("https?://site\\d\\d\\.example"));
        }
    }
}
