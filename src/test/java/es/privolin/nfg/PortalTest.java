/*
 * Checks the portal WebActivity after a login. It covers the home page with its session cookie and
 * counters, the bottom bar and page titles, and the back key. It also covers the drawer with the
 * user, profile, logout and server menu, links handed in by intent, downloads and file inputs.
 * finish, animate and the reflection in downloadsAndFileInputs play the parts of the WebView
 * engine and renderer. menuShapes calls JSONUtil.readMenuJSON directly to pin down which menu
 * entries it keeps.
 */
package es.privolin.nfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import webservice.JSONUtil;

@RunWith(RobolectricTestRunner.class)
public class PortalTest extends Host {

    static final String BASE = "http://site13.example";

    static WebView web(Activity a) {
        return a.findViewById(R.id.webView);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The engine's part: the page has finished loading. */
    static void finish(WebActivity a) {
        // Calls onPageFinished on the client the portal installed, with the last loaded URL; the
        // page title is set from this callback.
        ShadowWebView w = shadowOf(web(a));
        w.getWebViewClient().onPageFinished(web(a), w.getLastLoadedUrl());
    }

    /** The renderer's part: half a second of frames drawn, so that the drawer's animation runs its course. */
    static void animate(Activity a) {
        // Draws the decor view on a 320 by 480 bitmap after each 50 ms step, ten steps for the 500
        // ms.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 10; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    /** J4: the portal opens the home page with the session cookie, the federation's looks and the counters. */
    @Test
    public void portalShowsHomeWithSessionAndCounters() throws Exception {
        WebActivity a = loginToPortal("ana", "clave1").get();
        // The first load ends in a slash, while the home button later loads the same path without
        // it.
        assertEquals(BASE + "/nfg/NPortada/", shadowOf(web(a)).getLastLoadedUrl());
        // CookieManager holds, for the site, exactly the session cookie MainActivity kept from the
        // login.
        assertEquals(MainActivity.cookie, CookieManager.getInstance().getCookie(BASE));
        assertTrue(MainActivity.cookie.startsWith("NSESION="));
        assertEquals("Portada", text(a, R.id.title));
        assertEquals("FRF", text(a, R.id.siglas));
        assertNotNull(((ImageView) a.findViewById(R.id.logoBar)).getDrawable());
        assertEquals(Color.parseColor("#00659e"), ((ColorDrawable) a.findViewById(R.id.custom_bar).getBackground()).getColor());
        assertEquals("3", text(a, R.id.messageCounter));
        // For this account the alarm counter is INVISIBLE, keeping its space in the bar, while
        // messages shows 3.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.notificationCounter).getVisibility());
    }

    @Test
    public void countersPastNinetyNine() throws Exception {
        WebActivity a = loginToPortal("luis", "p$ss&1").get();
        // Counts above 99 show as 99+; smaller ones, such as 7, show as the number.
        assertEquals("99+", text(a, R.id.messageCounter));
        assertEquals("7", text(a, R.id.notificationCounter));
    }

    @Test
    public void notLoggedInGoesToLogin() {
        // logged is false from startHost, so create alone must finish the activity and start
        // MainActivity.
        WebActivity a = Robolectric.buildActivity(WebActivity.class).create().get();
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** J5: the bottom bar loads its pages, and each page's title follows when it finishes. */
    @Test
    public void bottomBarLoadsPagesWithTitles() throws Exception {
        WebActivity a = loginToPortal("ana", "clave1").get();
        a.findViewById(R.id.buttonMsg).performClick();
        finish(a);
        assertEquals(BASE + "/nfg/NPcd/NFG_VerCorreos", shadowOf(web(a)).getLastLoadedUrl());
        assertEquals("Mensajes", text(a, R.id.title));
        // The alarm counter itself acts as the button for the alarms page.
        a.findViewById(R.id.notificationCounter).performClick();
        finish(a);
        assertEquals("Alarmas", text(a, R.id.title));
        a.findViewById(R.id.buttonHome).performClick();
        finish(a);
        assertEquals(BASE + "/nfg/NPortada", shadowOf(web(a)).getLastLoadedUrl());
        assertEquals("Portada", text(a, R.id.title));
        a.findViewById(R.id.buttonNav).performClick();
        animate(a);
        assertTrue(((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.RIGHT));
    }

    @Test
    public void backKeyClosesDrawerThenGoesBackThenHidesApp() throws Exception {
        WebActivity a = loginToPortal("ana", "clave1").get();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // Opened without animation, so the first back press starts from a fully open drawer.
        drawer.openDrawer(Gravity.RIGHT, false);
        shadowOf(web(a)).setCanGoBack(true);
        // Back is handled in order: close an open drawer, else go back in the web history, else
        // leave the activity unfinished.
        a.onBackPressed();
        animate(a);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
        assertEquals(0, shadowOf(web(a)).getGoBackInvocations());
        a.onBackPressed();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        shadowOf(web(a)).setCanGoBack(false);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
    }

    /** J6: the drawer shows the user, loads the profile, and logs out after asking. */
    @Test
    public void drawerShowsUserAndLogsOut() throws Exception {
        ActivityController<WebActivity> c = loginToPortal("ana", "clave1");
        WebActivity a = c.get();
        assertEquals("Ana Pérez", text(a, R.id.userName));
        assertNotNull(((ImageView) a.findViewById(R.id.userThumb)).getDrawable());
        a.findViewById(R.id.navEditUser).performClick();
        finish(a);
        assertEquals("Perfil", text(a, R.id.title));

        a.findViewById(R.id.navLogOut).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative answer keeps the portal. The positive one finishes it, clears the saved
        // user and, once destroyed, sends NLogout and clears WebActivity.logged.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        a.findViewById(R.id.navLogOut).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals("", LoginTest.prefs().getString("nombre", null));
        c.pause().stop().destroy();
        // The logout finishes in the background after destroy, so the test waits for logged to
        // turn false before reading the log.
        waitFor(() -> !WebActivity.logged);
        assertTrue(server.log.contains("POST /nfg/NLogout"));
    }

    /** J7: the server's menu fills the drawer's list: headers, items and groups that open. */
    @Test
    @Config(qualifiers = "h1000dp")
    public void serverMenuLoadsItsPages() throws Exception {
        // The tall h1000dp screen lets every row be laid out, so getChildAt reaches all headers
        // and children.
        WebActivity a = loginToPortal("ana", "clave1").get();
        ExpandableListView list = a.findViewById(R.id.itemsNav);
        // Four top-level rows come from the server's menu: row 1 is an item with a page, and row 2
        // is a group that opens.
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
        View calendario = list.getChildAt(1);
        assertEquals("Calendario", ((TextView) calendario.findViewById(R.id.listTitle)).getText().toString());
        calendario.performClick();
        assertEquals(BASE + "/nfg/NPcd/NFG_Calendario", shadowOf(web(a)).getLastLoadedUrl());
        assertEquals("Calendario", text(a, R.id.title));

        View resultados = list.getChildAt(2);
        assertEquals("▼", ((TextView) resultados.findViewById(R.id.arrow)).getText().toString());
        resultados.performClick();
        // Opening the group takes the visible rows from 4 to 6, with Copa as its second child at
        // position 4; closing it brings them back to 4.
        waitFor(() -> list.getChildCount() == 6);
        assertEquals("▲", ((TextView) list.getChildAt(2).findViewById(R.id.arrow)).getText().toString());
        View copa = list.getChildAt(4);
        assertEquals("Copa", ((TextView) copa.findViewById(R.id.expandedListItem)).getText().toString());
        copa.performClick();
        assertEquals(BASE + "/nfg/NPcd/NFG_Copa", shadowOf(web(a)).getLastLoadedUrl());
        assertEquals("Copa", text(a, R.id.title));
        list.getChildAt(2).performClick();
        waitFor(() -> list.getChildCount() == 4);
    }

    @Test
    public void menuShapes() throws Exception {
        // The result is flat. Each top-level entry with a subnivel array, even an empty one,
        // becomes a level 1 header followed by its entries at level 2. Only level 2 entries with
        // children carry them as level 3 subitems. The expected string below records exactly which
        // entries the parser keeps.
        List<ItemsMenu> menu = JSONUtil.readMenuJSON(new JSONObject("{\"menu\":["
                + "{\"nombre\":\"Sin subnivel\",\"url\":\"\"},"
                + "{\"nombre\":\"Vacia\",\"url\":\"\",\"subnivel\":[]},"
                + "{\"nombre\":\"S\",\"url\":\"\",\"subnivel\":[{\"nombre\":\"Hoja\",\"url\":\"/h\",\"subnivel\":[]},{\"nombre\":\"Hoja2\",\"url\":\"/h2\"},"
                + "{\"nombre\":\"Grupo\",\"url\":\"\",\"subnivel\":[{\"nombre\":\"N3\",\"url\":\"/n3\"},{\"nombre\":\"Sin url\"},{\"nombre\":\"Tras\",\"url\":\"/t\"}]}]}]}"));
        StringBuilder read = new StringBuilder();
        for (ItemsMenu item : menu) {
            read.append(item.getLevel()).append(item.getName()).append(item.getUrl() == null ? "" : item.getUrl());
            if (item.getSubitems() != null) for (ItemsMenu sub : item.getSubitems()) read.append("[").append(sub.getLevel()).append(sub.getName()).append(sub.getUrl()).append("]");
            read.append(" ");
        }
        assertEquals("1Vacia 1S 2Hoja/h 2Hoja2/h2 2Grupo[3N3/n3] ", read.toString());
        // With no menu key the result is an empty list.
        assertTrue(JSONUtil.readMenuJSON(new JSONObject("{}")).isEmpty());
    }

    /** J12: a web link handed to the portal, at start or later, is loaded. */
    @Test
    public void linkIsLoaded() throws Exception {
        typeLogin(launchReady(), "ana", "clave1", true);
        Intent portal = nextStarted();
        // The link rides on the login's own intent as its data, as when a link opens the app at
        // start.
        portal.setData(Uri.parse(BASE + "/nfg/NPcd/Noticia?id=1"));
        ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class, portal).setup();
        assertEquals(BASE + "/nfg/NPcd/Noticia?id=1", shadowOf(web(c.get())).getLastLoadedUrl());
        // A later link arrives through newIntent as ACTION_VIEW and loads in the same portal.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(BASE + "/nfg/NPcd/Noticia?id=2")));
        assertEquals(BASE + "/nfg/NPcd/Noticia?id=2", shadowOf(web(c.get())).getLastLoadedUrl());
    }

    /** J16: a download goes to the DownloadManager with the session cookie; a file input gets the chosen file. */
    @Test
    public void downloadsAndFileInputs() throws Exception {
        WebActivity a = loginToPortal("ana", "clave1").get();
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        // The test's own request shows which id comes next, so the portal's two downloads are
        // before+1 and before+2.
        long before = dm.enqueue(new DownloadManager.Request(Uri.parse(BASE)));
        shadowOf(web(a)).getDownloadListener().onDownloadStart(BASE + "/nfg/docs/licencia.pdf", "ua", "", "application/pdf", 10);
        assertEquals("Descargando", ShadowToast.getTextOfLatestToast());
        DownloadManager.Request r = shadowOf(dm).getRequest(before + 1);
        // A download from the site carries the session cookie and is saved under the file name
        // from its URL.
        assertTrue(shadowOf(r).getRequestHeaders().contains(new Pair<>("Cookie", MainActivity.cookie)));
        assertTrue(shadowOf(r).getDestination().toString().endsWith("licencia.pdf"));
        // A download from another host gets an empty Cookie header instead of the session.
        shadowOf(web(a)).getDownloadListener().onDownloadStart("http://otro.example/f.pdf", "ua", "", "application/pdf", 10);
        assertTrue(shadowOf(shadowOf(dm).getRequest(before + 2)).getRequestHeaders().contains(new Pair<>("Cookie", "")));

        Uri[][] chosen = new Uri[1][];
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return pick; }
        };
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        // Returning true means the portal handles the chooser; it must start the very Intent
        // object createIntent returned.
        assertTrue(shadowOf(web(a)).getWebChromeClient().onShowFileChooser(web(a), callback, params));
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(pick, started);
        Uri file = Uri.parse("content://media/external/file/7");
        // The engine's part: WebView's provider reads the chooser's result.
        Class<?> staticsType = Class.forName("android.webkit.WebViewFactoryProvider$Statics");
        // Answers any call with the data of the result intent, its second argument, as the chosen
        // file list.
        Object statics = Proxy.newProxyInstance(staticsType.getClassLoader(), new Class<?>[] {staticsType},
                (proxy, m, args) -> new Uri[] {((Intent) args[1]).getData()});
        Class<?> providerType = Class.forName("android.webkit.WebViewFactoryProvider");
        Field provider = WebViewFactory.class.getDeclaredField("sProviderInstance");
        provider.setAccessible(true);
        // Every method of the provider returns that Statics, so the lookup made during
        // receiveResult finds it.
        provider.set(null, Proxy.newProxyInstance(providerType.getClassLoader(), new Class<?>[] {providerType},
                (proxy, m, args) -> statics));
        try {
            shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().setData(file));
        } finally {
            // Cleared in finally, so later WebView use in this process does not meet the proxy.
            provider.set(null, null);
        }
        // The callback handed to onShowFileChooser received the chosen URI.
        assertEquals(file, chosen[0][0]);
    }
}
