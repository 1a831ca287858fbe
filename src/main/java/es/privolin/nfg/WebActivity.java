/*
 * Hosts the signed-in web portal in a WebView and sets it up from the JSON passed in the
 * "response" intent extra, which gives the page links, unread counts, menu and alarm period.
 * onCreate sends the user back to MainActivity unless the static logged flag is set; otherwise
 * initActivity parses the properties first and then builds the bars, buttons, drawer and WebView
 * clients. A self-rescheduling Runnable polls alarms, and CBResponse refreshes the badge counters
 * from the replies. After each page load, getText re-reads the page and, if it is JSON with a
 * "login" field, logs in again in the background; the Login reply makes changeCookie install the
 * new session cookie and reload. A PIN lock, whose state is the "blocked" preference stored
 * through MainActivity, is shown through showPinFragment and settled in onValidated or
 * onPinCreated.
 */
package es.privolin.nfg;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.VolleyError;
import com.google.android.material.navigation.NavigationView;
import com.venmo.android.pin.PinFragment;
import com.venmo.android.pin.PinFragmentConfiguration;
import com.venmo.android.pin.PinListener;
import com.venmo.android.pin.TryDepletionListener;
import com.venmo.android.pin.util.PinHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

import pl.droidsonroids.gif.GifImageView;

import webservice.JSONUtil;
import webservice.ResponseCB;
import webservice.WebService;

public class WebActivity extends AppCompatActivity implements ResponseCB, PinListener {

    private final int MY_PERMISSIONS_REQUEST_CAMERA = 1;
    private Context context = this;
    /**
     * Set to this activity in initActivity so the static sendToken has a Context to pass to
     * WebService.pushToken.
     */
    public static Context wContext;

    private WebView webView;
    private Button buttonBack;
    private Button buttonHome;
    private Button buttonMail;
    private Button buttonQR;
    private Button buttonNav;
    private Button buttonBell;
    private LinearLayout bottomBar;
    private TextView messageCounter;
    private TextView notificationCounter;
    /**
     * Unread counts, first read from the properties and then replaced by each successful alarm
     * poll; the badges show "99+" above 99.
     */
    private int messages = 0;
    private int notifications = 0;
    /**
     * homeURL already holds the baseURL prefix, while messagesURL, notificationsURL and profileURL
     * are relative and get baseURL added where they are used.
     */
    private String homeURL;
    private String messagesURL;
    private String notificationsURL;
    private String logOutURL;
    private String profileURL;
    private String baseURL;
    private String alarmURL;
    private String propertiesString = "";
    private JSONObject propertiesJSON;
    private ProgressDialog dialog;
    /**
     * Poll period in milliseconds; it stays 0 when "periodo_alarmas" is empty, and the poller is
     * then never scheduled.
     */
    private int alarmInterval = 0;
    private ImageView logoLoading;
    private ImageView logoBar;
    private GifImageView ivGif;
    private RelativeLayout customBar;
    private RelativeLayout layoutMsg;
    private Typeface font;
    private TextView title;
    /**
     * Stays "" unless the properties contain "enlace_token".
     */
    public static String tokenURL = "";
    private CircleImageView userThumb;
    public static String imageURL = "";
    public static String thumbPath = "";
    /**
     * When true, the next onResume skips the PIN check; onResume sets it back to false either way.
     */
    public static boolean thumbEdit = false;
    /**
     * Set by navigation buttons and menu items so the next doUpdateVisitedHistory wipes the back
     * history, making the chosen page the new root.
     */
    private boolean itemPressed = false;
    private LinearLayout intro;
    /**
     * Read in onCreate to decide whether to open the portal at all; cleared when a Logout reply
     * arrives.
     */
    public static boolean logged = false;
    public static String token = "";
    /**
     * Base64 profile picture shown in the drawer; the empty string means the bundled default
     * thumbnail.
     */
    public static String encodedIMG = "", base64Image = "";
    /**
     * A network URL placed here is loaded by the next onResume and then cleared, so each value is
     * loaded once.
     */
    public static String qrUrl = "";
    /**
     * Whether the PIN lock is on; mirrors the "blocked" boolean in MainActivity's preferences.
     */
    private boolean blocked = false;
    /**
     * Last finished page other than about:blank; getText re-reads it and changeCookie reloads it
     * after a fresh login.
     */
    public String urlCheck = "";
    /**
     * True while the PIN prompt was opened from the lock button rather than by onResume; it picks
     * the fragment configuration and makes onValidated toggle the lock.
     */
    private boolean blocking = false;
    /**
     * Set by changeCookie so the page loaded after the new login clears the history in
     * onPageFinished.
     */
    private boolean relogin = false;
    public static String id;
    /**
     * Pending WebView file-chooser callback, answered in onActivityResult for request code 100.
     */
    private ValueCallback<Uri[]> mUploadMessage;
    /**
     * Day-month-year date that goes into the key sent with each background login.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");

    //MENU COMPONENTS
    DrawerLayout drawerLayout;
    private NavigationView navView;
    private TextView userName;
    private FrameLayout pinLayout;
    private Button navHome;
    private Button navEditUser;
    private Button navLogOut;
    private Button navBlock;
    private ExpandableListView navItems;

    ArrayList<ItemsMenu> expandableListItems = new ArrayList<>();
    HashMap<String, List<String>> expandableListDetail;
    List<String> expandableListTitle;

    ExpandableListAdapter expandableListAdapter;
    CustomExpandableListAdapter customExpandableListAdapter;
    private Toolbar parent;

    Handler alarmHandler = new Handler();
    /**
     * Requests alarms from "nfg/" + alarmURL, then schedules itself again after alarmInterval, so
     * polling goes on until removeCallbacks is called (onDestroy, logout confirmation or PIN try
     * depletion). The replies arrive in CBResponse.
     */
    Runnable alarmPoller = new Runnable() {
        @Override
        public void run() {
            WebService.getAlarms(context, "nfg/" + alarmURL);
            alarmHandler.postDelayed(alarmPoller, alarmInterval);
        }
    };
    private String user;

    /**
     * Builds the screen. getProperties must run before the bar, button and drawer setup because
     * those read the counts, user name, blocked flag and menu items it fills; initDrawer must run
     * before the delayed Runnable below, which uses drawerLayout.
     */
    private void initActivity(){
        propertiesString = getIntent().getStringExtra("response");
        intro = findViewById(R.id.logoLayout);
        webView = findViewById(R.id.webView);
        bottomBar = findViewById(R.id.linearLayout);
        customBar = findViewById(R.id.custom_bar);
        wContext = this;
        font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        ivGif = findViewById(R.id.ivGif);
        ivGif.setImageDrawable(MainActivity.config.gif);
        logoLoading = findViewById(R.id.logoLoading);
        logoLoading.setImageDrawable(MainActivity.config.logo);
        pinLayout = findViewById(R.id.container);
        title = findViewById(R.id.title);
        title.setText("Portada");
        baseURL = MainActivity.config.baseURL;
        getProperties();
        initActionBar();
        initButtons();
        initDrawer();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // An earlier chooser request that was never answered is completed with no files
                // before the new callback replaces it.
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
                // Save the callback to later use it in onActivityResult
                mUploadMessage = filePathCallback;
                // Call the "file-picker" Intent
                Intent intent = fileChooserParams.createIntent();
                // Now call the file-picker dialog
                try {
                    // Request code 100 ties the result back to onActivityResult; returning false
                    // tells the WebView that no picker could be opened.
                    startActivityForResult(intent, 100);
                } catch (ActivityNotFoundException e) {
                    return false;
                }
                return true;
            }
        });
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Clears WebView cookies, then installs the session cookie held by MainActivity for
        // baseURL, so the portal opens in the session made at login.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(
                new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean aBoolean) {
                    }
                }
            );
        }
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setCookie(baseURL, MainActivity.cookie);
        // After 2000 ms the intro logo is hidden and the drawer unlocked, unless the PIN prompt is
        // on screen, in which case the drawer stays locked until the PIN is settled.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                intro.setVisibility(View.GONE);
                if (pinLayout.getVisibility() != View.VISIBLE){
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }
        }, 2000);
        // Hands a download to the system DownloadManager. The WebView's cookies for the URL go in
        // the Cookie header so the session carries over, and the file name is guessed from the
        // URL, Content-Disposition and MIME type and saved in the public Downloads folder.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

                request.allowScanningByMediaScanner();
                request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getApplicationContext(), "Descargando", Toast.LENGTH_LONG).show();
            }
        });

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Shows a toast for any failed resource, including subresources of a page, not
                // only the main document.
                Toast.makeText(context, "Your Internet Connection May not be active Or " + error, Toast.LENGTH_LONG).show();
            }
            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
                ivGif.setVisibility(View.GONE);
                if (url.equals(homeURL)){
                    title.setText("Portada");
                }
                if (url.equals(baseURL + messagesURL)){
                    title.setText("Mensajes");
                }
                if (url.equals(baseURL + profileURL)){
                    title.setText("Perfil");
                }
                if (url.equals(baseURL + notificationsURL)){
                    title.setText("Alarmas");
                }
                // about:blank is skipped because getText itself loads it before logging in again;
                // checking it would start another fetch.
                if (!url.equals("about:blank")){
                    urlCheck = url;
                    new getText().execute();
                }
                if(relogin){
                    webView.clearHistory();
                    relogin = false;
                }
            }
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                if (url.equals(homeURL + "/")){
                    webView.clearHistory();
                }
                if (itemPressed){
                    webView.clearHistory();
                    itemPressed = false;
                }
                if(webView.canGoBack()){
                    buttonBack.setVisibility(View.VISIBLE);
                } else {
                    buttonBack.setVisibility(View.INVISIBLE);
                }
            }
        });
        Log.d("TEST HOMEURL", "Url: " + homeURL);
        // The trailing slash matches the URL that doUpdateVisitedHistory and goHome test for home.
        webView.loadUrl(homeURL + "/");
        // Asks for storage write permission on Android 6 and up, used by downloads saved to the
        // public Downloads folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_drawable);
        Log.d("TEST EXTRA", "PRE LOGGED" + logged);

        // Without a login, the activity hands over to MainActivity and finishes, and none of the
        // setup in initActivity runs.
        if (!logged)
        {
            Log.d("TEST EXTRA", "ENTRO A LOGGED");
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        else {
            initActivity();
            Intent intent = getIntent();
            intent.getAction();
            // A network URL in the intent data replaces the home page as the first page shown.
            Uri data = intent.getData();
            if(data != null && URLUtil.isNetworkUrl(String.valueOf(data))){
                webView.loadUrl(String.valueOf(data));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the static encodedIMG again on every start, so a picture changed while this
        // activity was in the background shows on return.
        if(!encodedIMG.equals("")) {
            byte[] decodedString = Base64.decode(encodedIMG, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            userThumb.setImageBitmap(decodedByte);
        } else {
            userThumb.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.user_thumb));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With the lock on, the PIN is asked on every resume, except on the first launch, where it
        // is asked only when MainActivity.autologin is set; firstTime is cleared in both branches,
        // so only one resume counts as first.
        if (!thumbEdit){
             if( blocked ) {
                if (MainActivity.firstTime){
                    MainActivity.firstTime = false;
                    if (MainActivity.autologin){
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        showPinFragment();
                    }
                } else {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    showPinFragment();
                }
            } else {
                MainActivity.firstTime = false;
            }
        }
        thumbEdit = false;
        // Loads a scanned URL once, with the loading gif shown until onPageFinished.
        if (URLUtil.isNetworkUrl(qrUrl)){
            ivGif.setVisibility(View.VISIBLE);
            webView.loadUrl(qrUrl);
        }
        qrUrl = "";
    }

    @Override
    public void onBackPressed() {
        // close drawer if open
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawers();
        }
        // close pin dialog and enable drawer
        else if(blocking) {
            pinLayout.setVisibility(View.GONE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            blocking = false;
        }
        // link back if webview can go back
        else if(webView.canGoBack()) {
            webView.goBack();
        }
        // otherwise, minimize app
        else {
            this.moveTaskToBack(true);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops alarm polling and sends the logout request; its reply clears logged in CBResponse.
        alarmHandler.removeCallbacks(alarmPoller);
        WebService.logout(context, logOutURL);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The "action" extra may carry a "url#" prefix, which is stripped; for example
        // "url#messages" becomes "messages" and opens the messages page. "notifications",
        // "messages" and "home" are keywords, any other network URL is loaded as is, and the
        // intent data URL, if any, is loaded afterwards and wins.
        String action = intent.getStringExtra("action");
        if (action != null) {
            action = action.replace("url#", "");
        }
        if (action != null) {
            if (action.equals("notifications")) {
                buttonNot();
            } else if (action.equals("messages")) {
                buttonMSG();
            } else if (action.equals("home")) {
                webView.loadUrl(homeURL);
                webView.clearHistory();
                showProgressDialog();
            }
            else if (URLUtil.isNetworkUrl(action)) {
                webView.loadUrl(action);
                showProgressDialog();
            }
        }
        intent.getAction();
        Uri data = intent.getData();
        if(data != null && URLUtil.isNetworkUrl(String.valueOf(data))){
            webView.loadUrl(String.valueOf(data));
        }
    }

    /**
     * Reads the lock flag and then each property inside one try block, so a missing key stops the
     * parsing at that point and leaves the later fields unset. A non-numeric count makes
     * Integer.parseInt throw NumberFormatException, which this catch does not handle.
     */
    public void getProperties() {
        try {
            blocked = ((MainActivity)MainActivity.mContext).getPreferences(MODE_PRIVATE).getBoolean("blocked", false);
            propertiesJSON = new JSONObject(propertiesString);
            user = propertiesJSON.getString("nombre_usuario");
            // The picture comes from the static base64Image, not from the JSON.
            encodedIMG = base64Image;
            imageURL = propertiesJSON.getString("url_grabar_foto");
            homeURL = baseURL + propertiesJSON.getString("enlace_portada");
            messages = Integer.parseInt(propertiesJSON.getString("numero_correos_sin_leer"));
            messagesURL = propertiesJSON.getString("enlace_correo");
            notifications = Integer.parseInt(propertiesJSON.getString("numero_avisos_alarma"));
            notificationsURL = propertiesJSON.getString("enlace_alarmas");
            logOutURL = propertiesJSON.getString("logout");
            profileURL = propertiesJSON.getString("enlace_perfil");
            expandableListItems=JSONUtil.readMenuJSON(propertiesJSON);
            alarmURL = propertiesJSON.getString("url_alarmas");
            // The push token is sent only when the properties give a token endpoint.
            if(propertiesJSON.has("enlace_token")){
                tokenURL = propertiesJSON.getString("enlace_token");
                sendToken(token);
            }
            // The period is given in seconds; for example "30" gives 30000 ms, and the first poll
            // happens one full period after start.
            if(propertiesJSON.getString("periodo_alarmas").length() >0){
                alarmInterval = Integer.parseInt(propertiesJSON.getString("periodo_alarmas")) * 1000;
                alarmHandler.postDelayed(alarmPoller, alarmInterval);
            } else {
                alarmInterval = 0;
            }
            // Drops the menu and picture entries once the menu items have been read into
            // expandableListItems.
            propertiesJSON.remove("menu");
            propertiesJSON.remove("foto");


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Colours come from hex strings in MainActivity.config parsed by Color.parseColor; the status
     * bar colour can only be set on Android 5 and up.
     */
    public void initActionBar(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(MainActivity.config.primaryColor));
        }
        logoBar = findViewById(R.id.logoBar);
        logoBar.setImageDrawable(MainActivity.config.logo);
        TextView siglas = findViewById(R.id.siglas);
        siglas.setText(MainActivity.config.siglas);
        bottomBar.setBackgroundColor(Color.parseColor(MainActivity.config.primaryColor));
        customBar.setBackgroundColor(Color.parseColor(MainActivity.config.primaryColor));
    }

    /**
     * Static so it can be called without an instance; it uses wContext and tokenURL, so it needs
     * initActivity to have run, and a null token sends nothing.
     */
    public static void sendToken(String token){
    if (token != null) {
        WebService.pushToken(wContext, tokenURL, token);
    }
    }

    /**
     * Sets up the icon-font buttons and badges; for example 150 unread messages show "99+", 7 show
     * "7" and 0 hides the badge. Tapping a badge does the same as its button, and the QR button is
     * hidden.
     */
    public void initButtons(){
        buttonBack = findViewById(R.id.buttonBack);
        buttonBack.setTypeface(font);

        buttonHome = findViewById(R.id.buttonHome);
        buttonHome.setTypeface(font);

        buttonQR = findViewById(R.id.buttonQR);
        buttonQR.setTypeface(font);
        buttonMail = findViewById(R.id.buttonMsg);
        buttonMail.setTypeface(font);
        messageCounter = findViewById(R.id.messageCounter);
        if(messages > 0) {
            if(messages > 99)
                messageCounter.setText("99+");
            else
                messageCounter.setText("" + messages);
        } else{
            messageCounter.setVisibility(View.INVISIBLE);
        }
        buttonMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonMSG();
            }
        });
        messageCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonMSG();
            }
        });
        messageCounter.setTextColor(Color.parseColor(MainActivity.config.primaryColor));
        buttonBell = findViewById(R.id.buttonBell);
        buttonBell.setTypeface(font);
        notificationCounter = findViewById(R.id.notificationCounter);
        if(notifications > 0) {
            if(notifications > 99)
                notificationCounter.setText("99+");
            else
                notificationCounter.setText("" + notifications);
        } else{
            notificationCounter.setVisibility(View.INVISIBLE);
        }
        buttonBell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonNot();
            }
        });
        notificationCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonNot();
            }
        });
        notificationCounter.setTextColor(Color.parseColor(MainActivity.config.primaryColor));
        buttonNav = findViewById(R.id.buttonNav);
        buttonNav.setTypeface(font);
        buttonNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });
        buttonQR.setVisibility(View.GONE);
    }

    /**
     * Opens the QR camera screen; a scanned URL comes back through qrUrl, handled in onResume.
     */
    public void openQR(){
        startActivity(new Intent(context, QRCameraActivity.class));
    }

    // onActivity result for QR scan and selected image file
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 101 is only logged. For request 100, parseResult turns the picker result into
        // URIs (null when cancelled), and the stored callback gets it exactly once and is then
        // cleared.
        super.onActivityResult(requestCode, resultCode, data);
        // QR read
        if (requestCode == 101 && resultCode == RESULT_OK)
        {
            Log.d("TEST QR", "QR: " + data.getStringExtra("SCAN_RESULT"));

        }
        if (requestCode == 100) {
            if (null == mUploadMessage)
                return;

            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            mUploadMessage.onReceiveValue(results);
            mUploadMessage = null;
        }
    }

    /**
     * Copies the session cookie from MainActivity's cookie store into the WebView and reloads
     * urlCheck. The loop overwrites MainActivity.cookie each time, so with three stored cookies
     * the one at index 2 is kept.
     */
    public void changeCookie(){

        for(int i=0; i< MainActivity.CM.getCookieStore().getCookies().size(); ++i){
            MainActivity.cookie = MainActivity.CM.getCookieStore().getCookies().get(i).toString();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(
                    new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean aBoolean) {
                        }
                    }
            );
        }
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setCookie(baseURL, MainActivity.cookie);
        relogin = true;
        webView.loadUrl(urlCheck);
    }

    /**
     * Loading alarms marks itemPressed, so the alarms page becomes the new history root.
     */
    public void buttonNot(){
        webView.loadUrl(baseURL + notificationsURL);
        itemPressed = true;
        showProgressDialog();
    }

    /**
     * Same as buttonNot but for the messages page.
     */
    public void buttonMSG(){
        webView.loadUrl(baseURL + messagesURL);
        itemPressed = true;
        showProgressDialog();
    }

    /**
     * Both configurations allow 3 tries. config is used when the prompt came from the lock button,
     * and running out only hides the prompt. returnConfig is used when the prompt came from
     * onResume, and running out stops polling, blanks the stored "nombre" and "pass" and finishes
     * the activity. With no saved PIN, a creation fragment is shown instead.
     */
    public void showPinFragment(){
        PinFragmentConfiguration config = new PinFragmentConfiguration(context)
            .maxTries(3, new TryDepletionListener() {
                @Override
                public void onTriesDepleted() {
                    pinLayout.setVisibility(View.GONE);
                }
            });
        PinFragmentConfiguration returnConfig = new PinFragmentConfiguration(context)
            .maxTries(3, new TryDepletionListener() {
                @Override
                public void onTriesDepleted() {
                    alarmHandler.removeCallbacks(alarmPoller);
                    SharedPreferences.Editor editor = ((MainActivity)MainActivity.mContext).getPreferences(MODE_PRIVATE).edit();
                    editor.putString("nombre", "");
                    editor.putString("pass", "");
                    editor.commit();
                    finish();
                }
            });
        PinFragment pinFragment;
        if (PinHelper.hasDefaultPinSaved(this)) {
            if(blocking)
                pinFragment = PinFragment.newInstanceForVerification(config);
            else
                pinFragment = PinFragment.newInstanceForVerification(returnConfig);
        } else {
            pinFragment = PinFragment.newInstanceForCreation();
        }

        getFragmentManager().beginTransaction()
            .replace(pinLayout.getId(), pinFragment)
            .commit();
        pinLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The drawer starts locked closed and is unlocked by the delayed Runnable in initActivity or
     * once the PIN prompt is settled.
     */
    public void initDrawer(){
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        RelativeLayout layoutHeader = findViewById(R.id.header_bg);
        layoutHeader.setBackgroundColor(Color.parseColor(MainActivity.config.secondaryColor));
        userName = findViewById(R.id.userName);
        userName.setText(user);
        userThumb = findViewById(R.id.userThumb);
        userThumb.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, EditThumb.class);
                startActivity(intent);
            }
        });
        if(!encodedIMG.equals("")) {
            byte[] decodedString = Base64.decode(encodedIMG, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            userThumb.setImageBitmap(decodedByte);
        } else {
            userThumb.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.user_thumb));
        }
        navHome = findViewById(R.id.navHome);
        navHome.setTypeface(font);
        navHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Home is reloaded unless the current URL equals baseURL + "/", and loading it
                // from here wipes the back history.
                if(!webView.getUrl().equals(baseURL + "/")) {
                    webView.loadUrl(homeURL);
                    webView.clearHistory();
                    showProgressDialog();
                    drawerLayout.closeDrawers();
                    itemPressed = true;
                }
            }
        });
        navEditUser = findViewById(R.id.navEditUser);
        navEditUser.setTypeface(font);
        // The profile page becomes the new history root, both by clearHistory and through
        // itemPressed.
        navEditUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.loadUrl(baseURL + profileURL);
                webView.clearHistory();
                itemPressed = true;
                showProgressDialog();
                drawerLayout.closeDrawers();
            }
        });
        navLogOut = findViewById(R.id.navLogOut);
        navLogOut.setTypeface(font);
        navLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertLogOut();
            }
        });
        navBlock = findViewById(R.id.navBlock);
        navBlock.setTypeface(font);
        // The lock icon reflects the stored flag at start; onValidated and onPinCreated update it
        // later.
        if (blocked){
            navBlock.setText(R.string.fa_lock);
        } else {
            navBlock.setText(R.string.fa_unlock);
        }
        navBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // blocking must be set before showPinFragment, which reads it to pick the
                // configuration.
                blocking = true;
                showPinFragment();
                drawerLayout.closeDrawers();
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });
        navItems = findViewById(R.id.itemsNav);
        // Menu entries come from the "menu" array read by JSONUtil.readMenuJSON in getProperties.
        customExpandableListAdapter = new CustomExpandableListAdapter(context, expandableListItems, navItems);
        navItems.setAdapter(customExpandableListAdapter);
    }

    /**
     * The back button is hidden once there is no more history, and doUpdateVisitedHistory does the
     * same after later loads.
     */
    public void goBack(View v){
        if(webView.canGoBack()){
            webView.goBack();
        }
        if(webView.canGoBack()){
            buttonBack.setVisibility(View.VISIBLE);
        } else {
            buttonBack.setVisibility(View.INVISIBLE);
        }
    }

    public void goHome(View v){
        // Does nothing when already on homeURL + "/", the form loaded at start.
        if (!webView.getUrl().equals(homeURL+"/")) {
            webView.loadUrl(homeURL);
            webView.clearHistory();
            showProgressDialog();
        }
    }

    /**
     * Confirming stops polling, blanks the stored "nombre" and "pass" and finishes; onDestroy then
     * sends the server logout.
     */
    public void alertLogOut(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("¿Desea cerrar sesión?");
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alarmHandler.removeCallbacks(alarmPoller);
                SharedPreferences.Editor editor = ((MainActivity)MainActivity.mContext).getPreferences(MODE_PRIVATE).edit();
                editor.putString("nombre", "");
                editor.putString("pass", "");
                editor.commit();
                finish();
            }
        });

        alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * Collapses each "//" in the menu path to "/", so "//a//b" becomes "/a/b", then prefixes
     * baseURL. The menu label becomes the title, and the page becomes the new history root.
     */
    public void loadURLfromMenu(String u, String t){
        String url = u;
        if(url.contains("//")) {
            url = url.replace("//", "/");
        }
        webView.loadUrl(baseURL + url);
        title.setText(t);
        drawerLayout.closeDrawers();
        itemPressed = true;
        showProgressDialog();
    }

    /**
     * Only shows the loading gif; onPageFinished hides it.
     */
    private void showProgressDialog() {
        ivGif.setVisibility(View.VISIBLE);
    }

    @Override
    public void CBResponse(JSONObject response, WebService.RequestType type) {

    }

    @Override
    public void CBResponse(String response, WebService.RequestType type) {
        // Only alarm replies that contain "enlace_correo" are parsed. The counters are updated
        // only when both "estado" and "sesion_ok" are "1", and a "login" field triggers a
        // background login with the stored credentials and a key like
        // "NFG_APP.<dd-MM-yyyy>.Login".
        if(response.contains("enlace_correo")) {
            if(type.equals(WebService.RequestType.RequestTypeGetAlarms)){
                JSONObject info = null;
                try {
                info = new JSONObject(response);
                    if(info.getString("estado").equals("1") && info.getString("sesion_ok").equals("1")){
                        messages = Integer.parseInt(info.getString("total_correos"));
                        notifications = Integer.parseInt(info.getString("total_avisos"));

                        if (notifications > 0) {
                            notificationCounter.setVisibility(View.VISIBLE);
                            if(notifications > 99)
                                notificationCounter.setText("99+");
                            else
                                notificationCounter.setText("" + notifications);

                        }else {
                            notificationCounter.setVisibility(View.INVISIBLE);
                        }
                        if (messages > 0) {
                            messageCounter.setVisibility(View.VISIBLE);
                            if(messages > 99)
                                messageCounter.setText("99+");
                            else
                                messageCounter.setText("" + messages);
                        } else {
                            messageCounter.setVisibility(View.INVISIBLE);
                        }
                    }
                    if (info.has("login")) {
                        SharedPreferences prefs = ((MainActivity)MainActivity.mContext).getPreferences(MODE_PRIVATE);
                        String loginURL = info.getString("login");
                        String key = "NFG_APP." + df.format(new Date()) + ".Login";
                        WebService.loginNoSesion(context, prefs.getString("nombre", ""), prefs.getString("pass", ""), loginURL, key);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    Toast.makeText(context, "Error en la respuesta", Toast.LENGTH_LONG).show();
                }
            }
        }
        // A Logout reply clears the static logged flag, so the next onCreate returns to
        // MainActivity; a Login reply installs the new cookie through changeCookie.
        if (type.equals(WebService.RequestType.RequestTypeLogout)) {
            logged = false;
        }
        if (type.equals(WebService.RequestType.RequestTypeSetToken)){

        }
        if (type.equals(WebService.RequestType.RequestTypeLogin)){
            changeCookie();
        }
    }

    @Override
    public void CBError(VolleyError error) {
        // Only logs the error; the badges keep their last values.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        Log.d("Error del servidor: ", "err: " + error);
    }

    /**
     * Fetches urlCheck again with Jsoup on a background thread and keeps only its text, then
     * checks it on the UI thread. A page whose text is JSON with "login" starts a new background
     * login.
     */
    public class getText extends AsyncTask<Void, Void, Void> {

        String json;
        @Override
        protected Void doInBackground(Void... strings) {
            try {
               // On an IOException json stays null, and onPostExecute does nothing.
               json = Jsoup.connect(urlCheck).get().text();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            if (json != null) {
                if (json.contains("login")) {
                    JSONObject info = null;
                    try {
                        info = new JSONObject(json);
                        if (info.has("login")) {
                            // The WebView is blanked first; onPageFinished ignores about:blank, so
                            // this does not start another check.
                            webView.loadUrl("about:blank");
                            SharedPreferences prefs = ((MainActivity) MainActivity.mContext).getPreferences(MODE_PRIVATE);
                            String loginURL = info.getString("login");
                            String key = "NFG_APP." + df.format(new Date()) + ".Login";
                            WebService.loginNoSesion(context, prefs.getString("nombre", ""), prefs.getString("pass", ""), loginURL, key);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * After a correct PIN from the lock button, the lock is toggled. Unlocking also resets the
     * saved PIN, so the next lock asks to create a new one; locking keeps it. A correct PIN asked
     * by onResume changes nothing. Either way the drawer is unlocked and the prompt hidden.
     */
    public void onValidated() {
        if (blocking) {
            if (blocked){
                SharedPreferences.Editor editor = ((MainActivity)MainActivity.mContext).getPreferences(MODE_PRIVATE).edit();
                editor.putBoolean("blocked", false);
                editor.commit();
                navBlock.setText(R.string.fa_unlock);
                blocked = false;
                PinHelper.resetDefaultSavedPin(context);
            } else {
                SharedPreferences.Editor editor = ((MainActivity)MainActivity.mContext).getPreferences(MODE_PRIVATE).edit();
                editor.putBoolean("blocked", true);
                editor.commit();
                navBlock.setText(R.string.fa_lock);
                blocked = true;
            }
            blocking = false;
        }
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        pinLayout.setVisibility(View.GONE);
    }
    /**
     * Creating a PIN always turns the lock on and ends the lock-button flow.
     */
    public void onPinCreated() {
        SharedPreferences.Editor editor = ((MainActivity)MainActivity.mContext).getPreferences(MODE_PRIVATE).edit();
        editor.putBoolean("blocked", true);
        editor.commit();
        navBlock.setText(R.string.fa_lock);
        blocked = true;
        blocking = false;

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        pinLayout.setVisibility(View.GONE);
    }

}
