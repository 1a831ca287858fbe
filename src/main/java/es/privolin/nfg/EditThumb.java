/*
 * Lets the user view and replace a profile thumbnail, then uploads the new image. onCreate shows
 * the current image from WebActivity.encodedIMG, or a default drawable. openGallery, after the
 * storage permission check, starts an image picker. The pick result is resolved to a file or URI
 * and passed to a crop activity, and the crop result is read, Base64 encoded into img and
 * displayed, which reveals the accept bar. saveEdit sends the image through WebService. When the
 * server reports an expired session, CBResponse logs in again with the stored credentials and then
 * repeats the upload. A PIN overlay is shown on resume after the UI was hidden, and state is
 * shared through statics on WebActivity and MainActivity.
 */
package es.privolin.nfg;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.VolleyError;
import com.soundcloud.android.crop.Crop;
import com.venmo.android.pin.PinFragment;
import com.venmo.android.pin.PinFragmentConfiguration;
import com.venmo.android.pin.PinListener;
import com.venmo.android.pin.TryDepletionListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import webservice.ResponseCB;
import webservice.WebService;

public class EditThumb extends AppCompatActivity implements ResponseCB, PinListener, ComponentCallbacks2 {

    final int THUMBSIZE = 200;
    /**
     * Request code for the gallery picker, matched in onActivityResult; openGallery and
     * onRequestPermissionsResult both start the picker with it.
     */
    private static int RESULT_LOAD_IMG = 1;
    private TextView accept, gallery, backButton;
    private Context context = this;
    private CircleImageView thumb;
    private RelativeLayout.LayoutParams paramsave;
    /**
     * layAccept holds the save control and layEdit holds the gallery control.
     */
    private LinearLayout layAccept, layEdit;
    /**
     * Becomes true only after a crop result has been read; saveEdit uploads only when it is true.
     */
    private boolean edited=false;
    /**
     * Base64 text of the last cropped image, used both for the upload and for the retry after a
     * new login.
     */
    private String img="";
    private Typeface font;
    private ProgressDialog dialog;
    /**
     * Puts today's date into the login key as day-month-year.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
    private FrameLayout pinLayout;
    /**
     * Set by onTrimMemory when the UI is hidden and read in onResume to decide whether to ask for
     * the PIN again.
     */
    private boolean showPin;
    /**
     * Its branch in onActivityResult reads a bitmap from the result's "data" extra, not from an
     * output URI.
     */
    private static final int REQUEST_CROP = 123;
    /**
     * Crop destination; it is deleted once its bytes have been read.
     */
    File tempFile;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_thumb);

        // setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(Color.parseColor(MainActivity.config.primaryColor));
        }

        thumb = findViewById(R.id.imageThumb);
        pinLayout= findViewById(R.id.container);

        layAccept = findViewById(R.id.layout_accept);
        layAccept.setBackgroundColor(Color.parseColor(MainActivity.config.primaryColor));
        layEdit = findViewById(R.id.layout_edit);
        layEdit.setBackgroundColor(Color.parseColor(MainActivity.config.primaryColor));

        // With no upload URL, both bars are hidden, so the image can be viewed but not changed.
        if ("".equals(WebActivity.imageURL) || WebActivity.imageURL == null) {
            layAccept.setVisibility(View.GONE);
            layEdit.setVisibility(View.GONE);
        }

        // encodedIMG holds Base64 image bytes, which are decoded straight into the view.
        if (!"".equals(WebActivity.encodedIMG)) {
            byte[] decodedString = Base64.decode(WebActivity.encodedIMG, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            thumb.setImageBitmap(decodedByte);
        }else{
            thumb.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.user_thumb));
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float dp = 150f;
        // Converts 150 dp to pixels with the physical horizontal dpi; for example, an xdpi of 320
        // gives 150 × 2 = 300 px.
        float fpixels = metrics.xdpi * (dp / 160f);
        int pixels = Math.round(fpixels);

        // The original params are saved so that layEdit can return to its normal layout next to
        // the accept bar after a crop. Until then it sits alone, centered, at the fixed width.
        paramsave = (RelativeLayout.LayoutParams)layEdit.getLayoutParams();
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(pixels, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layEdit.setLayoutParams(params);


        // The accept bar stays hidden until a crop succeeds, so there is nothing to save before
        // that.
        layAccept.setVisibility(View.GONE);
        font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        accept = findViewById(R.id.iconAccept);
        accept.setTypeface(font);
        gallery = findViewById(R.id.iconEdit);
        gallery.setTypeface(font);
        backButton = findViewById(R.id.backButton);
        backButton.setTypeface(font);
        backButton.setTextColor(Color.parseColor(MainActivity.config.primaryColor));
        showPin = false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks for the PIN again when the activity comes back after its UI was hidden.
        if (showPin) {
            showPinFragment();
        }
    }

    public void openGallery(View view){

        // Request code 2 is answered in onRequestPermissionsResult, which starts the same picker
        // once permission is granted.
        int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        } else {

            Intent i = new Intent(
                    Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            i.setType("image/*");
            startActivityForResult(i, RESULT_LOAD_IMG);
            // Result callbacks arrive before onResume, and every branch there clears showPin.
            // Returning from the picker or the crop screen therefore does not ask for the PIN,
            // even if onTrimMemory set the flag while they were shown.
            showPin = false;
        }
    }

    public void saveEdit(View view){
        if (WebActivity.encodedIMG != null) {
            if (edited) {
                try {
                    // Base64 text is ASCII, so this round trip keeps the same characters. Storing
                    // them in WebActivity.encodedIMG lets the image be shown the next time this
                    // screen opens.
                    WebActivity.encodedIMG = new String(img.getBytes(), "ISO-8859-1");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Log.d("TESTIMG", "Send image: " + WebActivity.encodedIMG);
                // The reply arrives in CBResponse as RequestTypeUploadImage, or in CBError; both
                // paths dismiss the dialog opened below.
                WebService.uploadImageBody(this, WebActivity.imageURL, WebActivity.encodedIMG, "thumbuser.png");
                dialog = ProgressDialog.show(this, "", "Actualizando imagen de perfil, por favor espere...", true);
            } else {
                this.onBackPressed();
            }
        }else{
            this.onBackPressed();
        }
    }

    @Override
    public void onBackPressed(){
        // While the PIN overlay is visible, back is ignored, so the overlay cannot be skipped this
        // way.
        if( pinLayout.getVisibility() != View.VISIBLE){
            super.onBackPressed();
            // Marks on WebActivity that the thumbnail screen was left.
            WebActivity.thumbEdit = true;
        }
    }

    public void back(View v){
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_LOAD_IMG && resultCode == RESULT_OK && data != null) {
            showPin = false;
            String filePath;
            // Content URIs are resolved through the MediaStore DATA column. Any other URI is cut
            // at its first colon, so "file:/x/a.png" gives "/x/a.png".
            if(data.getData().toString().contains("content:")) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                // The provider may return null here, which leads to the URI-based crop below.
                filePath = cursor.getString(columnIndex);
                cursor.close();
            }else{
                filePath = data.getData().toString().split(":")[1];
            }
            if (filePath == null) {
                // The provider has no file path for the image: crop it from its own URI, into the
                // app's external files folder.
                tempFile = new File(getExternalFilesDir(null), "tmp_thumb");
                // Returning here skips the path-based crop that follows.
                Crop.of(data.getData(), FileProvider.getUriForFile(this, getPackageName() + ".provider", tempFile)).start(this);
                return;
            }

            try {
                // URL decoding turns escapes such as "%20" back into spaces before the path is
                // used as a File.
                WebActivity.thumbPath = URLDecoder.decode(filePath, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


            File file = new File(WebActivity.thumbPath);
            String path = file.getPath();
            // The crop output goes beside the source file under a "tmp_" prefix; for example,
            // "/d/pic.jpg" gives "/d/tmp_pic.jpg".
            String temppathfile = path.substring(0, path.lastIndexOf('/')+1) + "tmp_" + file.getName();
            tempFile = new File(temppathfile);

            Intent intentCrop = new Intent("com.android.camera.action.CROP");
            intentCrop.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Both files are wrapped in FileProvider URIs under the authority package name plus
            // ".provider", so the crop activity can open them.
            Uri sourceUri = FileProvider.getUriForFile(this, context.getApplicationContext()
                    .getPackageName() + ".provider", file);
            Uri destination = FileProvider.getUriForFile(this, context.getApplicationContext()
                    .getPackageName() + ".provider", tempFile);

            Crop.of(sourceUri, destination).start(this);
        }else if (requestCode == RESULT_LOAD_IMG && resultCode == RESULT_CANCELED) {
            showPin = false;
        }else if(requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK){
            showPin = false;
            layAccept.setVisibility(View.VISIBLE);
            layEdit.setLayoutParams(paramsave);

            ContentResolver cr = context.getContentResolver();
            try {
                // The stream is read to the end by readBytes and then closed here.
                InputStream ist = cr.openInputStream(Crop.getOutput(data));
                byte[] byteArray = EditThumb.readBytes(ist);
                ist.close();
                // Base64.DEFAULT inserts line breaks, and the same text is later sent as the image
                // body.
                img = Base64.encodeToString(byteArray, Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                thumb.setImageBitmap(decodedByte);
                edited = true;
                if (tempFile.exists())
                    tempFile.delete();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


        }else if (requestCode == REQUEST_CROP && resultCode == RESULT_OK && data != null) {
            showPin = false;
            layAccept.setVisibility(View.VISIBLE);
            layEdit.setLayoutParams(paramsave);
            // The bitmap is compressed to JPEG at quality 100, then its Base64 text is decoded
            // back only to display it.
            Bitmap b = data.getExtras().getParcelable("data");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            img = Base64.encodeToString(byteArray, Base64.DEFAULT);
            byte[] decodedString = Base64.decode(img, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            thumb.setImageBitmap(decodedByte);
            edited = true;
        } else if (requestCode == REQUEST_CROP && resultCode == RESULT_CANCELED) {
            showPin = false;
        }

    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. An empty stream gives an empty
     * array, and closing the stream is left to the caller.
     */
    private static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 matches the request in openGallery; if permission is denied, nothing happens.
        if(requestCode == 2) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent i = new Intent(
                        Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.setType("image/*");
                startActivityForResult(i, RESULT_LOAD_IMG);

            }
        }
    }


    @Override
    public void CBResponse(String data, WebService.RequestType requestType) {
        Log.i("TESTJSON", data);
        if(requestType.equals(WebService.RequestType.RequestTypeUploadImage)) {
            String loginURL = "";
            try {
                JSONObject jObject = new JSONObject(data);
                // A "login" field means the session has expired. The app logs in again with the
                // name and password stored in MainActivity's preferences and the returned login
                // URL, and the reply comes back here as RequestTypeLogin.
                if (jObject.has("login")) {
                    // Session expired: log in again and retry the upload
                    SharedPreferences settings = ((MainActivity)MainActivity.mContext).getPreferences(Context.MODE_PRIVATE);
                    loginURL = jObject.getString("login");
                    // The key has the form "NFG_APP.<dd-MM-yyyy>.Login", using today's date.
                    String key = "NFG_APP."+df.format(new Date())+".Login";
                    WebService.loginNoSesion(context, settings.getString("nombre", ""), settings.getString("pass", ""), loginURL, key);
                }
                else {
                    // Any other JSON reply counts as a successful upload: the dialog closes and
                    // the activity is left.
                    if (dialog != null)
                        if (dialog.isShowing())
                            dialog.dismiss();
                    onBackPressed();
                }
            } catch (JSONException e) {
                // A reply that is not JSON leaves the user on this screen with an error toast.
                e.printStackTrace();
                if (dialog != null)
                    if (dialog.isShowing())
                        dialog.dismiss();
                Toast.makeText(context, "Error en la respuesta", Toast.LENGTH_LONG).show();
            }

        }
        if(requestType.equals(WebService.RequestType.RequestTypeLogin)){
            try {
                JSONObject jObject = new JSONObject(data);
                // The login counts as failed if "login" is still present or "sesion_ok" is "0".
                // optString returns "" for a missing field, so a missing "sesion_ok" counts as
                // success.
                if (jObject.has("login") || "0".equals(jObject.optString("sesion_ok"))) {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    Toast.makeText(context, "Error de subida", Toast.LENGTH_LONG).show();
                } else {
                    ((WebActivity)WebActivity.wContext).changeCookie();
                    WebService.uploadImageBody(this,WebActivity.imageURL, img, "thumbuser.png");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void CBResponse(JSONObject data, WebService.RequestType requestType) {

    }

    @Override
    public void CBError(VolleyError error) {
        // Any network error ends the wait and shows a toast, with no retry.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        Toast.makeText(context, "Error en la subida", Toast.LENGTH_LONG).show();
    }

    public void showPinFragment() {
        // After three wrong PINs, the stored name and password are blanked and both this activity
        // and the WebActivity are finished.
        PinFragmentConfiguration config = new PinFragmentConfiguration(context)
                .maxTries(3, new TryDepletionListener() {
                    @Override
                    public void onTriesDepleted() {
                        SharedPreferences settings = ((MainActivity)MainActivity.mContext).getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("nombre", "");
                        editor.putString("pass", "");
                        editor.commit();
                        finish();
                        ((WebActivity)WebActivity.wContext).finish();
                    }
                });

        PinFragment mPinFragment = PinFragment.newInstanceForVerification(config);
        // The PIN fragment replaces the contents of the overlay container, which is then made
        // visible.
        getFragmentManager().beginTransaction().replace(pinLayout.getId(), mPinFragment).commit();
        pinLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onValidated() {
        // A correct PIN hides the overlay, which lets back work again.
        showPin = false;
        pinLayout.setVisibility(View.GONE);
    }

    @Override
    public void onPinCreated() {

    }

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN arrives when the app's UI is no longer visible, so the next
        // onResume asks for the PIN.
        if(level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            showPin = true;
        }
        super.onTrimMemory(level);
    }
}
