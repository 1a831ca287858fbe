/*
 * Checks push notifications. receive hands a data message with title, body and action straight to
 * MyFirebaseMessagingService and returns the one notification it posts. tap replays that
 * notification's content intent into a logged-in portal and returns the URL its web view loaded.
 * Without a login the intent leads to MainActivity instead.
 */
package es.privolin.nfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends Host {

    static final String BASE = "http://site13.example";

    /** Firebase's part: a data message handed to the service as the manifest registers it. The notification comes back. */
    static Notification receive(String action) {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "Aviso").addData("body", "Nuevo partido").addData("action", action).build());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // This must hold on every call, including the four in one test below, so each message has
        // to replace the earlier notification rather than add another.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getNotification(0);
        // The notification's channel id must name a channel the app has created.
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        return n;
    }

    /** The user taps the notification: the portal is handed its intent. */
    static String tap(ActivityController<WebActivity> portal, String action) {
        Intent intent = shadowOf(receive(action).contentIntent).getSavedIntent();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        // newIntent rather than a new activity: the portal already open must load the page named
        // by the tapped intent.
        portal.newIntent(intent);
        return shadowOf(PortalTest.web(portal.get())).getLastLoadedUrl();
    }

    /** J11: a message shows one notification whose tap opens the page its action names. */
    @Test
    public void notificationOpensItsPage() throws Exception {
        ActivityController<WebActivity> portal = loginToPortal("ana", "clave1");
        Notification n = receive("messages");
        assertEquals("Aviso", shadowOf(n).getContentTitle());
        assertEquals("Nuevo partido", shadowOf(n).getContentText());
        assertEquals(R.drawable.ic_launcher_frf, n.getSmallIcon().getResId());
        assertEquals(BASE + "/nfg/NPcd/NFG_VerCorreos", tap(portal, "messages"));
    }

    @Test
    public void actionsPickThePage() throws Exception {
        ActivityController<WebActivity> portal = loginToPortal("ana", "clave1");
        // Each action maps to a page, and url# carries the address itself; an unknown action loads
        // nothing, so the last URL stays the one from the url# tap.
        assertEquals(BASE + "/nfg/NPcd/NFG_VerAlarmas", tap(portal, "notifications"));
        assertEquals(BASE + "/nfg/NPortada", tap(portal, "home"));
        assertEquals(BASE + "/nfg/NPcd/Partido?id=4", tap(portal, "url#" + BASE + "/nfg/NPcd/Partido?id=4"));
        assertEquals(BASE + "/nfg/NPcd/Partido?id=4", tap(portal, "desconocida"));
    }

    @Test
    public void notLoggedInOpensLogin() {
        // No login here, so WebActivity.logged stays false from startHost and the notification
        // points at the login screen.
        Intent intent = shadowOf(receive("messages").contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }
}
