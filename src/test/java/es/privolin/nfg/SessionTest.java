package es.privolin.nfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.FederationServer;
import webservice.WebService;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends Host {

    static final String PAGE = "http://site13.example/nfg/NPcd/NFG_VerCorreos";

    static int count(String request) {
        return (int) server.log.stream().filter(request::equals).count();
    }

    /** A stand-in whose sessions expire after 1.5 s; the next test starts a new one. */
    static void useShortSessions() throws Exception {
        server = new FederationServer(1500);
        useServer(server);
    }

    /** The alarm period (luis: 2 s) passes, and the poll's reply comes back. */
    static void poll() throws InterruptedException {
        int polls = count("POST /nfg/NPcd/NFG_Alarmas");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> count("POST /nfg/NPcd/NFG_Alarmas") > polls);
        settle();
    }

    /** J8: the counters follow the polls; an expired session logs in again and hands the new cookie on. */
    @Test
    public void alarmPollingFollowsCountersAndRenewsSession() throws Exception {
        useShortSessions();
        ActivityController<WebActivity> c = loginToPortal("luis", "p$ss&1");
        WebActivity a = c.get();
        PortalTest.web(a).loadUrl(PAGE);
        PortalTest.finish(a);
        server.accounts.get("luis").unread = 0;
        server.accounts.get("luis").alarms = 100;
        poll();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.messageCounter).getVisibility());
        assertEquals("99+", PortalTest.text(a, R.id.notificationCounter));
        int before = count("POST /nfg/NPcd/NFG_Alarmas");
        WebService.getAlarms(a, "/nfg/NPcd/NFG_Alarmas");
        waitFor(() -> count("POST /nfg/NPcd/NFG_Alarmas") > before);

        String oldCookie = CookieManager.getInstance().getCookie("http://site13.example");
        Thread.sleep(1600);
        int logins = count("POST /nfg/NLogin");
        poll();
        waitFor(() -> count("POST /nfg/NLogin") > logins && !CookieManager.getInstance().getCookie("http://site13.example").equals(oldCookie));
        assertEquals(MainActivity.cookie, CookieManager.getInstance().getCookie("http://site13.example"));
        assertEquals(PAGE, shadowOf(PortalTest.web(a)).getLastLoadedUrl());

        c.pause().stop().destroy();
        int polls = count("POST /nfg/NPcd/NFG_Alarmas");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        assertEquals(polls, count("POST /nfg/NPcd/NFG_Alarmas"));
        server = null;
    }

    /** J9: a finished page whose text is the service's login answer is blanked, and the session renewed and the page reloaded. */
    @Test
    public void expiredPageLogsInAgainAndReloads() throws Exception {
        useShortSessions();
        WebActivity a = loginToPortal("ana", "clave1").get();
        PortalTest.web(a).loadUrl(PAGE);
        PortalTest.finish(a);
        waitFor(() -> count("GET /nfg/NPcd/NFG_VerCorreos") == 1);
        settle();
        assertEquals(PAGE, shadowOf(PortalTest.web(a)).getLastLoadedUrl());
        assertEquals(1, count("POST /nfg/NLogin"));

        Thread.sleep(1600);
        PortalTest.finish(a);
        waitFor(() -> count("POST /nfg/NLogin") == 2);
        settle();
        assertEquals(PAGE, shadowOf(PortalTest.web(a)).getLastLoadedUrl());
        assertEquals(MainActivity.cookie, CookieManager.getInstance().getCookie("http://site13.example"));
        PortalTest.finish(a);
        assertTrue(shadowOf(PortalTest.web(a)).wasClearHistoryCalled());
        server = null;
    }

    @Test
    public void pageThatMentionsLoginStays() throws Exception {
        WebActivity a = loginToPortal("ana", "clave1").get();
        PortalTest.web(a).loadUrl(PAGE + "_login");
        PortalTest.finish(a);
        waitFor(() -> count("GET /nfg/NPcd/NFG_VerCorreos_login") > 0);
        settle();
        assertEquals(PAGE + "_login", shadowOf(PortalTest.web(a)).getLastLoadedUrl());
    }

    /** J10: the push token goes to the service's token link. */
    @Test
    public void pushTokenIsSent() throws Exception {
        WebActivity.token = "fcm-token_1:abc";
        loginToPortal("ana", "clave1");
        waitFor(() -> "fcm-token_1:abc".equals(server.accounts.get("ana").token));
    }

    @Test
    public void alarmReplyWithoutCountsIsAnError() throws Exception {
        WebActivity a = loginToPortal("ana", "clave1").get();
        a.CBResponse("{\"estado\":\"1\",\"sesion_ok\":\"1\",\"enlace_correo\":\"x\"}", WebService.RequestType.RequestTypeGetAlarms);
        assertEquals("Error en la respuesta", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        a.CBResponse("enlace_correo: <html>", WebService.RequestType.RequestTypeGetAlarms);
        assertEquals("Error en la respuesta", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }
}
