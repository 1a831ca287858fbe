package es.privolin.nfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class QRTest extends Host {

    /** The one field of the given type in the object or its superclasses (the library's names are obfuscated). */
    static Object fieldOf(Object owner, Class<?> type) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == type) {
                    f.setAccessible(true);
                    return f.get(owner);
                }
            }
        }
        throw new NoSuchFieldException(type.getName());
    }

    /** The barcode model's part: a detection holding one code, handed to the processor that the activity set. */
    @SuppressWarnings("unchecked")
    static void detect(QRCameraActivity scanner, String value) throws Exception {
        Object frames = fieldOf(fieldOf(scanner, CameraSource.class), Class.forName("com.google.android.gms.vision.CameraSource$zzb"));
        Detector.Processor<Barcode> processor = (Detector.Processor<Barcode>) fieldOf(fieldOf(frames, Detector.class), Detector.Processor.class);
        Barcode code = new Barcode();
        code.displayValue = value;
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, code);
        processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
    }

    static QRCameraActivity scanner() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(QRCameraActivity.class).setup().get();
    }

    /** J15: a URL code is handed to the portal, which loads it when it shows again. */
    @Test
    public void urlCodeIsLoadedByPortal() throws Exception {
        ActivityController<WebActivity> portal = loginToPortal("ana", "clave1");
        portal.get().openQR();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRCameraActivity scanner = Robolectric.buildActivity(QRCameraActivity.class, nextStarted()).setup().get();
        portal.pause().stop();
        ViewGroup.LayoutParams preview = scanner.findViewById(R.id.camera_view).getLayoutParams();
        assertEquals((int) (preview.width * 320f / 240), preview.height);

        detect(scanner, "http://site13.example/nfg/NPcd/Evento?id=9");
        assertTrue(scanner.isFinishing());
        portal.restart().start().resume();
        assertEquals("http://site13.example/nfg/NPcd/Evento?id=9", shadowOf(PortalTest.web(portal.get())).getLastLoadedUrl());
        assertEquals("", WebActivity.qrUrl);
    }

    /** At first the camera's permission is asked for; once granted, a text code is shared. */
    @Test
    public void textCodeIsShared() throws Exception {
        ActivityController<QRCameraActivity> c = Robolectric.buildActivity(QRCameraActivity.class).setup();
        assertEquals(Manifest.permission.CAMERA, shadowOf(c.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        c.get().onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        QRCameraActivity scanner = c.get();
        detect(scanner, "Licencia 12345");
        Intent share = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Licencia 12345", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(!scanner.isFinishing());
    }

    @Test
    public void sameCodeIsHandledOncePerFiveSeconds() throws Exception {
        QRCameraActivity scanner = scanner();
        detect(scanner, "Licencia 12345");
        shadowOf(scanner).getNextStartedActivity();
        detect(scanner, "Licencia 12345");
        assertNull(shadowOf(scanner).getNextStartedActivity());
        Thread.sleep(5200);
        detect(scanner, "Licencia 12345");
        assertEquals("Licencia 12345", shadowOf(scanner).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
