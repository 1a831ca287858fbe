/*
 * Scans barcodes with the camera and acts on the first value read. A valid URL is stored in the
 * static WebActivity.qrUrl and the screen closes, while any other text is offered to other apps
 * through a share intent. onCreate either starts scanning through initQR or asks for the camera
 * permission and recreates the activity once it is granted. initQR builds the detector and camera
 * source, ties starting and stopping to the surface's lifecycle, sizes the preview to the camera's
 * aspect ratio and installs the detection handler. A background thread for each handled value
 * clears the repeat guard after five seconds.
 */
package es.privolin.nfg;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class QRCameraActivity extends AppCompatActivity {

    private SurfaceView cameraView;
    private CameraSource cameraSource;
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 1; //for camera permission request code
    private String token = "";
    /**
     * Volatile because the detection callback writes it while the five-second timer threads read
     * and clear it, so each side sees the other's latest value.
     */
    private volatile String tokenanterior = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_camera);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(Color.BLACK);
        }

        cameraView = findViewById(R.id.camera_view);

        // The camera can't be opened without its permission: it is asked for first, and the
        // activity starts again once it is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            initQR();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the first result is checked. recreate() runs onCreate again, which now finds
            // the permission and calls initQR. A denial leaves the activity without a camera.
            recreate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cameraSource stays null when onCreate only requested the permission, because initQR
        // never ran.
        if (cameraSource != null) {
            cameraSource.release();
        }
    }

    //create and initiate scanning
    public void initQR() {
        //create new instance of barcode detector
        final BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.ALL_FORMATS).build();

        //get the first supported picture size
        Camera c = Camera.open();
        Camera.Parameters parameters = c.getParameters();
        Camera.Size size = parameters.getSupportedPictureSizes().get(0);
        // The camera is opened only to read its sizes, and it is released here so it is free when
        // CameraSource.start opens it again from surfaceCreated.
        c.release();

        //create new instance of camera source
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(size.width, size.height)
                .setAutoFocusEnabled(true)
                .build();

        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {

                //request permission if not given
                if (ActivityCompat.checkSelfPermission(QRCameraActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                    }
                    // Returning without start leaves the camera off. Once the permission is
                    // granted, onRequestPermissionsResult recreates the activity and a new surface
                    // starts the camera.
                    return;
                }

                //start scanning
                try {
                    // Starting needs a live surface, which is why it happens here and not in
                    // initQR. A surface created again after surfaceDestroyed restarts the preview
                    // that was stopped.
                    cameraSource.start(cameraView.getHolder());
                } catch (IOException e) {
                    //log error
                    Log.e("CAMERA SOURCE", e.getMessage());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                //stop scanning
                cameraSource.stop();
            }
        });

        //resize surfaceview according to the resolution size
        float ratio = (float) size.width / size.height;

        WindowManager wm = getWindowManager();
        int displayWidth = wm.getDefaultDisplay().getWidth();
        int displayHeight = wm.getDefaultDisplay().getHeight();

        ViewGroup.LayoutParams layoutParams = cameraView.getLayoutParams();
        // The width/height ratio multiplied by the display width gives the view's height. For a
        // 1920x1080 size the ratio is 1.78, so a 1080-pixel-wide display gives a 1920-pixel-high
        // view.
        layoutParams.height = (int) (displayWidth * ratio);
        layoutParams.width = displayWidth;

        cameraView.setLayoutParams(layoutParams);

        //on scan result listener
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() > 0) {

                    // Only the first detected barcode is used when a frame holds several.
                    token = barcodes.valueAt(0).displayValue;
                    // tokenanterior stops the same value from being handled again on every frame
                    // while the camera keeps seeing it. It is cleared 5 seconds after each new
                    // value, unless a newer value has taken its place.
                    if (!token.equals(tokenanterior)) {
                        tokenanterior = token;
                        Log.i("token", token);
                        // A valid URL is handed over through the static field instead of an intent
                        // extra, and finish() then closes the scanner.
                        if (URLUtil.isValidUrl(token)) {
                            WebActivity.qrUrl = token;
                            finish();

                        } else {
                            // Other text goes through the system plain-text share flow to an app
                            // the user picks, and the scanner stays open behind it.
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, token);
                            sendIntent.setType("text/plain");
                            startActivity(sendIntent);
                        }

                        // allow the same code to be read again after 5 seconds
                        final String handled = token;
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // wait needs the monitor of the Runnable it is called on, and
                                    // nothing notifies it, so it acts as a 5-second pause.
                                    // Example: A is read at 0 s and B at 2 s. At 5 s the first
                                    // thread sees B and leaves it, and at 7 s the second thread
                                    // clears it.
                                    synchronized (this) {
                                        wait(5000);
                                        if (handled.equals(tokenanterior))
                                            tokenanterior = "";
                                    }
                                } catch (InterruptedException e) {
                                    // An interruption skips the clearing, so this value stays
                                    // blocked until a different value replaces it.
                                    Log.e("Error", "Waiting didnt work!!");
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }


            }
        });
    }
}
