/*
 * Runs the login screen: it brands the views from a fixed InterfaceConfig, asks WebService for
 * connection data and handles both replies through the ResponseCB callbacks. A GetConexion reply
 * with estado "1" replaces the login URL and, if credentials were saved earlier, sends a login at
 * once. A Login reply either reports bad credentials, or saves the fields, stores the profile
 * photo statically and opens WebActivity. Cookies land in the static CookieManager installed as
 * the process-wide default. The login button is disabled while a login is pending and re-enabled
 * on bad credentials, success, a JSON error or a network error.
 */
package es.privolin.nfg;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import webservice.ResponseCB;
import webservice.WebService;

public class MainActivity extends AppCompatActivity implements ResponseCB {

    /**
     * Public and static, replaced on every onCreate, so readers see the config of the most
     * recently created instance.
     */
    public static InterfaceConfig config;
    private static final int REQUEST_PERMISSION = 123;

    private EditText user;
    private EditText pass;
    private CheckBox checkBox;
    private Button buttonLogin;
    private ImageView logo;
    private TextView siglasLogo;
    private TextView nombreLogo;

    private ProgressDialog dialog;
    private Context context;
    private String key;
    /**
     * Date part of the request key: two-digit day, two-digit month and four-digit year joined by
     * dashes, in the device's default time zone.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");

    /**
     * Initial login path with #user# and #pass# placeholders; a GetConexion reply with estado "1"
     * overwrites it with the server's "login" value before any autologin uses it.
     */
    private String url = "nfg/NLogin?" +
            "NURL=/nfg/NPcd/NFG_APP_DatosGenerales" +
            "&NURL_NotOk=" +
            "&NUser=#user#" +
            "&NPass=#pass#";

    /**
     * After each response, holds the toString of the last cookie in CM; stays unchanged when the
     * store is empty.
     */
    public static String cookie;
    public static Context mContext;
    public static CookieManager CM = new CookieManager();
    /**
     * Set true only when saved credentials start an automatic login, and false when none are
     * saved.
     */
    public static boolean autologin = false;
    public static boolean firstTime = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_main);


        // Installed before any request below is sent, so HttpURLConnection traffic stores its
        // cookies in CM from the first reply on.
        CookieHandler.setDefault(CM);
        this.context = this;
        mContext = this;
        // Uses key "13", the case built from the sRioja/nRioja strings; an unknown key would make
        // this constructor throw.
        config = new InterfaceConfig(context, "13");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Status bar colouring needs Lollipop or later; parseColor throws
            // IllegalArgumentException for a colour string it cannot read.
            this.getWindow().setStatusBarColor(Color.parseColor(config.primaryColor));

        }

        user = findViewById(R.id.user);


        pass = findViewById(R.id.pass);
        checkBox = findViewById(R.id.checkBox);
        buttonLogin = findViewById(R.id.buttonLogin);
        siglasLogo = findViewById(R.id.siglasLogo);
        siglasLogo.setText(config.siglas);
        nombreLogo = findViewById(R.id.nombreLogo);
        nombreLogo.setText(config.nombre);
        logo = findViewById(R.id.loginLogo);
        logo.setImageDrawable(config.logo);
        buttonLogin.setBackgroundColor(Color.parseColor(config.primaryColor));
        buttonLogin.setTextColor(Color.WHITE);
        // Its reply reaches CBResponse as RequestTypeGetConexion and may start an autologin.
        WebService.getConexion(this);

        // Get token
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On failure the token is only logged, and WebActivity.token keeps its
                        // previous value.
                        if (!task.isSuccessful()) {
                            Log.w("Firebase", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token  
                        WebActivity.token = task.getResult().getToken();
                    }
                });

        buttonLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                openWeb();


            }

        });

        // The notification permission is only checked from API R upward, and the user's answer
        // gets no handling beyond the superclass call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!checkPermission()) {
                requestPermission();

            }
        }

    }

    private boolean checkPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onStart() {
        super.onStart();



    }


    public void openWeb() {

        // Rebuilt from today's date on each login, so the key reads NFG_APP.<dd-MM-yyyy>.Login for
        // the current day.
        key = "NFG_APP." + df.format(new Date()) + ".Login";
        // Blocks repeat taps until one of the callbacks re-enables the button.
        buttonLogin.setClickable(false);


        WebService.loginNoSesion(context, user.getText().toString(), pass.getText().toString(), url, key);
        dialog = ProgressDialog.show(this, "", "Entrando. Por favor, espere...", true);

    }

    @Override
    public void CBResponse(String response, WebService.RequestType requestType) {

        // Each pass overwrites cookie, so only the last cookie's string survives.
        for (int i = 0; i < CM.getCookieStore().getCookies().size(); i++) {
            MainActivity.cookie = CM.getCookieStore().getCookies().get(i).toString();
        }

        try {

            // An empty response yields an empty object: a Login reply then matches neither branch,
            // and a GetConexion reply fails on getString("estado") and lands in the catch.
            JSONObject json = new JSONObject();
            if (response.length() != 0) {
                json = new JSONObject(response);
            }

            if (requestType.equals(WebService.RequestType.RequestTypeLogin) && json.has("sesion_ok")) {
                // Compared with the string "0"; a numeric JSON 0 does not equal it and takes the
                // success branch.
                if (json.get("sesion_ok").equals("0")) {

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    buttonLogin.setClickable(true);
                    Toast.makeText(context, "Datos incorrectos", Toast.LENGTH_LONG).show();

                } else {
                    SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    String contraseña = pass.getText().toString();

                    // When the box is unticked, both entries are overwritten with empty strings,
                    // so the next GetConexion reply skips autologin.
                    if (checkBox.isChecked()) {

                        String usuario = user.getText().toString();

                        editor.putString("nombre", usuario);
                        editor.putString("pass", contraseña);

                    } else {
                        editor.putString("nombre", "");
                        editor.putString("pass", "");
                    }


                    // commit writes synchronously, so the saved values exist before WebActivity
                    // starts.
                    editor.commit();
                    pass.setText("");


                    WebActivity.logged = true;

                    Intent intent = new Intent(this, WebActivity.class);

                    Log.i("TESTJSONFOTO", response);
                    // Parsed a second time. A missing "foto" key throws JSONException here, after
                    // the preferences are committed and WebActivity.logged is already true.
                    JSONObject json_response_profile = new JSONObject(response);

                    // The photo goes through a static field and is removed from the JSON before
                    // that JSON becomes the intent extra.
                    WebActivity.base64Image = json_response_profile.getString("foto");
                    json_response_profile.remove("foto");


                    intent.putExtra("response", json_response_profile.toString());

                    startActivity(intent);



                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    buttonLogin.setClickable(true);
                }

            }
            // Checked independently of the login branch; short-circuit evaluation means estado is
            // read only for GetConexion replies.
            if (requestType.equals(WebService.RequestType.RequestTypeGetConexion) && json.getString("estado").equals("1")) {

                url = json.getString("login");
                SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
                String usuario = preferences.getString("nombre", "");
                String contraseña = preferences.getString("pass", "");

                // A saved non-empty name refills the form, ticks the box so a success keeps the
                // credentials saved, and logs in without showing the dialog.
                if (!usuario.equals("")) {
                    autologin = true;
                    key = "NFG_APP." + df.format(new Date()) + ".Login";
                    user.setText(usuario);
                    pass.setText(contraseña);
                    checkBox.setChecked(true);

                    WebService.loginNoSesion(context, usuario, contraseña, url, key);

                } else {
                    autologin = false;
                    user.setText("");
                }


            }


        } catch (JSONException ex) {

            // Any JSON failure, from either reply type, restores the button and shows a generic
            // error toast.
            ex.printStackTrace();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            buttonLogin.setClickable(true);
            Toast.makeText(context, "Error en la respuesta", Toast.LENGTH_LONG).show();

        }


    }

    @Override
    public void CBError(VolleyError error) {
        // Network errors restore the button and are only logged; no toast appears.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        buttonLogin.setClickable(true);
        Log.d("Error del servidor: ", "Error :" + error.getMessage());

    }

    @Override
    public void CBResponse(JSONObject response, WebService.RequestType requestType) {



    }
}
