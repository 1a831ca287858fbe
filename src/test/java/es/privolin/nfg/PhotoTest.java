/*
 * Covers the photo editor EditThumb, opened from the portal drawer. It picks an image through a
 * gallery provider, crops it with the Crop library's screen and uploads it, logging in again when
 * the session has expired, and reports failures. pickAndCrop plays the system's part: it grants
 * storage permission, registers providers and feeds activity results back to the editor. Tests
 * call it after openEditor and before pressing accept, then check the upload against the server's
 * account record and request log.
 */
package es.privolin.nfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.soundcloud.android.crop.Crop;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends Host {

    /** The gallery's part: MediaStore answers a picked image's file path. */
    public static class Gallery extends ContentProvider {
        static String path;
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] {path});
            return cursor;
        }
        public String getType(Uri uri) { return "image/png"; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * A blank PNG of the given size; thumbWidth reads back its width, for example 20 after the 20
     * by 10 crop.
     */
    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Reads the pixel width of the bitmap an ImageView shows, which tells the initial thumb (48
     * wide) apart from the cropped one (20 wide).
     */
    static int thumbWidth(Activity a, int id) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap().getWidth();
    }

    /** Opens the editor from the portal's drawer, as the user taps the photo. */
    static ActivityController<EditThumb> openEditor(WebActivity portal) throws Exception {
        portal.findViewById(R.id.userThumb).performClick();
        return Robolectric.buildActivity(EditThumb.class, nextStarted()).setup();
    }

    /** Edit: the permission granted, an image picked in the gallery (with its file path or none) and cropped by the crop screen. */
    static byte[] pickAndCrop(EditThumb e, boolean withPath) throws Exception {
        // The picked file sits in DCIM on external storage; Gallery reports its path only when
        // withPath is true.
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        File picked = new File(dir, "foto.png");
        Files.write(picked.toPath(), png(30, 30));
        Gallery.path = withPath ? picked.getPath() : null;
        Robolectric.setupContentProvider(Gallery.class, "media");
        // Each test is a new device with its own storage: FileProvider must not keep the last one's roots.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Creates the app's FileProvider from its manifest entry with meta data, so content URIs
        // under the es.privolin.nfg.provider authority resolve.
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("es.privolin.nfg.provider", PackageManager.GET_META_DATA));
        // Granted before the edit click, so the editor goes straight to the gallery;
        // editAsksForStoragePermissionFirst covers the other path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        e.findViewById(R.id.layout_edit).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(e).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(e).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/12")));

        // Handling the pick must start the crop screen, whose output extra holds where the result
        // goes.
        ShadowActivity.IntentForResult crop = shadowOf(e).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        Uri output = crop.intent.getParcelableExtra("output");
        byte[] cropped = png(20, 10);
        // The crop screen's work is done here: the file is written as tmp_foto.png beside the
        // picked file, or as tmp_thumb in the app's external files dir when there was no path.
        Files.write((withPath ? new File(dir, "tmp_foto.png") : new File(e.getExternalFilesDir(null), "tmp_thumb")).toPath(), cropped);
        shadowOf(e).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("output", output));
        return cropped;
    }

    /** J14: a picked and cropped photo is uploaded, stored by the service and shown in the drawer. */
    @Test
    public void newPhotoIsUploadedAndShown() throws Exception {
        ActivityController<WebActivity> portal = loginToPortal("ana", "clave1");
        // The portal is stopped as it would be behind the editor, so bringing it back must refresh
        // the drawer thumb.
        portal.pause().stop();
        ActivityController<EditThumb> c = openEditor(portal.get());
        EditThumb e = c.get();
        assertEquals(48, thumbWidth(e, R.id.imageThumb));
        assertEquals(View.GONE, e.findViewById(R.id.layout_accept).getVisibility());
        byte[] cropped = pickAndCrop(e, true);
        assertEquals(20, thumbWidth(e, R.id.imageThumb));
        assertEquals(View.VISIBLE, e.findViewById(R.id.layout_accept).getVisibility());

        e.findViewById(R.id.layout_accept).performClick();
        waitFor(e::isFinishing);
        // Whitespace is stripped from the stored photo before it is compared with the unwrapped
        // Base64 encoding.
        assertEquals(Base64.encodeToString(cropped, Base64.NO_WRAP), server.accounts.get("ana").photo.replaceAll("\\s", ""));
        c.pause().stop().destroy();
        portal.restart().start().resume();
        assertEquals(20, thumbWidth(portal.get(), R.id.userThumb));
    }

    @Test
    public void expiredSessionLogsInAndUploadsAgain() throws Exception {
        ActivityController<WebActivity> portal = loginToPortal("ana", "clave1");
        EditThumb e = openEditor(portal.get()).get();
        byte[] cropped = pickAndCrop(e, true);
        // The new server knows nothing of the first login's session; the log must show the refused
        // upload, a new NLogin, then the upload repeated.
        server.stop();
        server = new stubserver.FederationServer(600_000);
        useServer(server);
        e.findViewById(R.id.layout_accept).performClick();
        waitFor(e::isFinishing);
        assertEquals("[POST /nfg/NFG_APP_GrabarFotoUsuario, POST /nfg/NLogin, POST /nfg/NFG_APP_GrabarFotoUsuario]", server.log.toString());
        assertEquals(Base64.encodeToString(cropped, Base64.NO_WRAP), server.accounts.get("ana").photo.replaceAll("\\s", ""));
        assertNotEquals(-1, MainActivity.cookie.indexOf("NSESION="));
    }

    @Test
    public void pickedImageWithoutFilePathIsCropped() throws Exception {
        EditThumb e = openEditor(loginToPortal("ana", "clave1").get()).get();
        pickAndCrop(e, false);
        assertEquals(20, thumbWidth(e, R.id.imageThumb));
    }

    /** A refused login after the session ended, a refused upload and a server down: each says so and closes the progress. */
    @Test
    public void failedUploadSaysSo() throws Exception {
        EditThumb e = openEditor(loginToPortal("ana", "clave1").get()).get();
        pickAndCrop(e, true);
        server.stop();
        server = new stubserver.FederationServer(600_000);
        useServer(server);
        // With the password changed, the editor's automatic login fails, and the attempt must end
        // after NLogin with no second upload.
        server.accounts.get("ana").pass = "nueva";
        e.findViewById(R.id.layout_accept).performClick();
        waitFor(() -> "Error de subida".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("[POST /nfg/NFG_APP_GrabarFotoUsuario, POST /nfg/NLogin]", server.log.toString());

        server.stop();
        server = null;
        // Answers 403 to every request, on any free port, reached through the same proxy property.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", x -> { x.getRequestBody().readAllBytes(); x.sendResponseHeaders(403, 0); x.close(); });
        refusing.start();
        System.setProperty("http.proxyPort", String.valueOf(refusing.getAddress().getPort()));
        // The first round meets the 403; then the server is stopped, so the second round meets a
        // refused connection. Both must show the same toast and close the dialog.
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            e.findViewById(R.id.layout_accept).performClick();
            waitFor(() -> "Error en la subida".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            refusing.stop(0);
        }
    }

    @Test
    public void acceptWithoutChangeGoesBack() throws Exception {
        // Accepting before any pick uploads nothing: the editor finishes at once and sets
        // WebActivity.thumbEdit.
        EditThumb e = openEditor(loginToPortal("ana", "clave1").get()).get();
        e.findViewById(R.id.layout_accept).performClick();
        assertTrue(e.isFinishing());
        assertTrue(WebActivity.thumbEdit);
    }

    @Test
    public void editAsksForStoragePermissionFirst() throws Exception {
        EditThumb e = openEditor(loginToPortal("ana", "clave1").get()).get();
        e.findViewById(R.id.layout_edit).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(e).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(e).getNextStartedActivityForResult().intent.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the grant as the system would; after it the editor must go on to the gallery
        // pick.
        e.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_PICK, shadowOf(e).getNextStartedActivityForResult().intent.getAction());
    }
}
