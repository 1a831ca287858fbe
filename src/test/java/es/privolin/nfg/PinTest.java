/*
 * Exercises the portal's PIN lock. It covers creating a PIN from the drawer's lock button,
 * unlocking with it, and being asked again when the portal or the photo editor comes back to the
 * front. Three wrong entries close the PIN view while the portal is open, but log out on return.
 * typePin presses keys on the PIN library's keyboard view; lockedPortal leaves a logged-in portal
 * locked with PIN 1234, and the blocked preference flag gives the lock state.
 */
package es.privolin.nfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.os.Looper;
import android.inputmethodservice.Keyboard;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.venmo.android.pin.util.PinHelper;
import com.venmo.android.pin.view.PinKeyboardView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PinTest extends Host {

    /** Types the PIN on the library's own keyboard, then lets its work and animations finish. */
    static void typePin(Activity a, String pin) throws InterruptedException {
        PinKeyboardView keyboard = a.findViewById(com.venmo.android.pin.R.id.pin_keyboard);
        for (char digit : pin.toCharArray()) {
            for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
                // Keys are matched by their first code against the digit character, for example
                // '1' is 49, so the keyboard's codes are character codes.
                if (key.codes[0] == digit) {
                    // Touch goes to the key's centre, with down and up 10 ms apart making one
                    // press.
                    float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
                    keyboard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                    keyboard.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
                }
            }
        }
        // Twenty steps of 100 ms of looper time, two seconds in all, with short real sleeps, let
        // the library's background work and animations finish.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static boolean locked() {
        return LoginTest.prefs().getBoolean("blocked", false);
    }

    static ActivityController<WebActivity> lockedPortal() throws Exception {
        ActivityController<WebActivity> c = loginToPortal("ana", "clave1");
        WebActivity a = c.get();
        a.findViewById(R.id.navBlock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first entry chooses the PIN and the second confirms it.
        typePin(a, "1234");
        typePin(a, "1234");
        return c;
    }

    /** J13: the drawer's lock creates a PIN and locks; pressed again, the right PIN unlocks. */
    @Test
    public void lockAndUnlockWithPin() throws Exception {
        WebActivity a = lockedPortal().get();
        assertTrue(locked());
        assertEquals("Bloqueado", PortalTest.text(a, R.id.navBlock));
        assertEquals(View.GONE, a.findViewById(R.id.container).getVisibility());

        a.findViewById(R.id.navBlock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.container).getVisibility());
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // The right drawer stays locked closed while the PIN view is up; backKeyCancelsPin shows
        // it unlocked after cancelling.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.RIGHT));
        typePin(a, "1234");
        assertFalse(locked());
        // Unlocking also deletes the saved PIN, so the next lock creates a new one.
        assertFalse(PinHelper.hasDefaultPinSaved(a));
        assertEquals("Bloquear", PortalTest.text(a, R.id.navBlock));
        assertEquals(View.GONE, a.findViewById(R.id.container).getVisibility());
    }

    @Test
    public void lockedPortalAsksForPinOnReturn() throws Exception {
        ActivityController<WebActivity> c = lockedPortal();
        WebActivity a = c.get();
        // A trip to the background and back brings the PIN view up by itself; the right PIN only
        // hides it, and the portal stays locked.
        c.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.container).getVisibility());
        typePin(a, "1234");
        assertEquals(View.GONE, a.findViewById(R.id.container).getVisibility());
        assertTrue(locked());
        assertFalse(a.isFinishing());
    }

    @Test
    public void wrongPinThreeTimesClosesPinView() throws Exception {
        WebActivity a = lockedPortal().get();
        a.findViewById(R.id.navBlock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // From the drawer, three wrong entries only close the view; on return, the same finishes
        // the portal and clears the saved user.
        for (int i = 0; i < 3; i++) typePin(a, "9999");
        assertEquals(View.GONE, a.findViewById(R.id.container).getVisibility());
        assertTrue(locked());
        assertFalse(a.isFinishing());
    }

    @Test
    public void wrongPinThreeTimesOnReturnLogsOut() throws Exception {
        ActivityController<WebActivity> c = lockedPortal();
        c.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 3; i++) typePin(c.get(), "9999");
        assertTrue(c.get().isFinishing());
        assertEquals("", LoginTest.prefs().getString("nombre", null));
    }

    @Test
    public void backKeyCancelsPin() throws Exception {
        WebActivity a = lockedPortal().get();
        a.findViewById(R.id.navBlock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.container).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) a.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.RIGHT));
        assertTrue(locked());
    }

    @Test
    public void photoEditorAsksForPinWhenBroughtBack() throws Exception {
        ActivityController<WebActivity> portal = lockedPortal();
        ActivityController<EditThumb> e = Robolectric.buildActivity(EditThumb.class).setup();
        // Reporting the UI as hidden marks the app as sent to the background, so the editor asks
        // for the PIN on its next resume.
        e.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        e.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, e.get().findViewById(R.id.container).getVisibility());
        for (int i = 0; i < 3; i++) typePin(e.get(), "9999");
        assertTrue(e.get().isFinishing());
        assertTrue(portal.get().isFinishing());
        assertEquals("", LoginTest.prefs().getString("nombre", null));
    }
}
