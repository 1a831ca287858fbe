/*
 * Builds and queues POST requests to the configured server with Volley and routes every reply back
 * to the calling Context, which must implement ResponseCB. Success goes to CBResponse tagged with
 * a RequestType, and failure goes to CBError. Each method fills placeholders or joins paths onto
 * the base URL, creates a StringRequest and adds it to the queue from MySingleton.getInstance.
 * Callbacks therefore arrive asynchronously after the method returns. calcSHA1 supplies the hashed
 * key for the login body.
 */
package webservice;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import es.privolin.nfg.MainActivity;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

public class WebService {

    /**
     * Computed once when the class is first loaded, so MainActivity.config must already hold
     * baseURL by then. A later change to the config is not seen by the methods that use this
     * field.
     */
    private static String baseUrl = MainActivity.config.baseURL + "/";

    /**
     * Enumerate with all requests available with the web service
     */
    public static enum RequestType {
        /**
         * Every constant uses requestType 1, so callers tell replies apart by the constant passed
         * to CBResponse.
         */
        RequestTypeLogin(1, "getLogin"),
        RequestTypeGetHome(1, "getHome"),
        RequestTypeGetAlarms(1, "getAlarms"),
        RequestTypeUploadImage(1, "UploadImage"),
        RequestTypeGetConexion(1, "getUserInfo"),
        RequestTypeSetToken(1, "setToken"),
        RequestTypeLogout(1, "logout");

        private String serviceName;
        private int requestType;

        RequestType(int requestType, String serviceName) {
            this.requestType = requestType;
            this.serviceName = serviceName;
        }

        /**
         * Gets the web service name of the request
         * @return Name of the service
         */
        public String serviceName() {
            return serviceName;
        }

        public int requestType() {
            return requestType;
        }
    }

    /**
     * Requests the connection data from the web service
     *
     * @param mCtx      Context that receives the callbacks.
     */
    public static void getConexion(final Context mCtx) {
        String url = baseUrl + "nfg";

        Log.d("TESTJSON", "url:" + url);

        // The cast to ResponseCB happens only when Volley delivers a reply, so a Context without
        // the interface fails then, not when the request is queued.
        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("TESTRESPONSE", "response: " + response);
                ((ResponseCB) mCtx).CBResponse(response, RequestType.RequestTypeGetConexion);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ((ResponseCB) mCtx).CBError(error);
            }
        });
        MySingleton.getInstance(mCtx).addToRequestQueue(sr);
    }


    /**
     * Executes a login call with the web service
     *
     * @param mCtx        Context that receives the callbacks.
     * @param user        User name
     * @param pass        User password
     * @param servicio    Service (path) to call in the web service
     * @param key         Value sent as SHA-1 hash in the "key" body parameter
     */
    public static void loginNoSesion(final Context mCtx, String user, String pass, String servicio, String key) {
        String url = baseUrl + servicio;
        // The #user# and #pass# placeholders in the path are replaced by the URL-encoded values,
        // and quoteReplacement keeps any $ or \ from being read as group references. Example: user
        // "ana maria" becomes "ana%20maria".
        url = url.replaceAll("#user#", Matcher.quoteReplacement(Uri.encode(user))).replaceAll("#pass#", Matcher.quoteReplacement(Uri.encode(pass)));
        // Only the hash of key is sent, as the form body "key=" followed by 40 hex digits.
        final String bodyFinal = "key=" + calcSHA1(key);
        Log.i("TESTJSON", baseUrl + servicio);

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ((ResponseCB) mCtx).CBResponse(response, RequestType.RequestTypeLogin);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ((ResponseCB) mCtx).CBError(error);
            }
        }) {

            @Override
            public byte[] getBody() {
                // Overriding getBody sends this fixed string in place of any parameter map.
                return bodyFinal.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }

            @Override
            protected String getParamsEncoding() {
                return "utf-8";
            }
        };

        MySingleton.getInstance(mCtx).addToRequestQueue(sr);
    }

    /**
     * Upload the photo taken from the camera
     *
     * @param mCtx      Context that receives the callbacks.
     * @param servicio  Service (path) with the #fichero_img# and #nombre_img# placeholders
     * @param img       Image data
     * @param nombre    Image name
     */
    public static void uploadImage(final Context mCtx, String servicio, String img, String nombre) {
        // "nfg" is inserted after baseUrl, so servicio is expected to start with a slash. The
        // #fichero_img# and #nombre_img# placeholders are replaced with the encoded image and
        // name, so the image travels in the query string.
        String url = baseUrl + "nfg" + servicio;
        url = url.replaceAll("#fichero_img#", Matcher.quoteReplacement(Uri.encode(img))).replaceAll("#nombre_img#", Matcher.quoteReplacement(Uri.encode(nombre)));

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ((ResponseCB) mCtx).CBResponse(response, RequestType.RequestTypeUploadImage);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ((ResponseCB) mCtx).CBError(error);
            }
        });
        MySingleton.getInstance(mCtx).addToRequestQueue(sr);
    }

    public static void uploadImageBody(final Context mCtx, String servicio, final String img, final String nombre) {
        // servicio must contain "?". The part before it becomes the path after config.baseURL,
        // which is not baseUrl, so no extra slash is added. Without "?", divisor[1] throws
        // ArrayIndexOutOfBoundsException.
        String[] divisor = servicio.split("\\?");
        String path = divisor[0];
        String queryParams = divisor[1];

        String url = MainActivity.config.baseURL + path;


        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ((ResponseCB) mCtx).CBResponse(response, RequestType.RequestTypeUploadImage);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ((ResponseCB) mCtx).CBError(error);
            }
        }) {
            // Volley form-encodes this map as the request body, so here the image data goes in the
            // body instead of the URL as in uploadImage.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("codigo_fichero", img);
                params.put("nombre_fichero", nombre);
                return params;
            }
        };

        // Each attempt gets a 50-second timeout; retry throws the error, so a timed-out or refused
        // upload is not sent again and reaches the error callback.
        sr.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });

        MySingleton.getInstance(mCtx).addToRequestQueue(sr);
    }

    public static void logout(final Context mCtx, String servicio) {
        // servicio is appended as it is, and the reply is tagged RequestTypeLogout.
        String url = baseUrl + servicio;

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ((ResponseCB) mCtx).CBResponse(response, RequestType.RequestTypeLogout);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ((ResponseCB) mCtx).CBError(error);
            }
        });
        MySingleton.getInstance(mCtx).addToRequestQueue(sr);
    }

    /**
     * Requests the alarms from the given service
     *
     * @param mCtx      Context that receives the callbacks.
     */
    public static void getAlarms(final Context mCtx, String servicio) {
        // Strips one leading slash because baseUrl already ends in one. An empty servicio throws
        // StringIndexOutOfBoundsException from substring.
        if (servicio.substring(0, 1).equals("/")) {
            servicio = servicio.substring(1);
        }
        String url = baseUrl + servicio;
        // Example: a joined url "h/nfg//nfg/NFG_Alarmas" becomes "h/nfg/NFG_Alarmas".
        if (url.contains("/nfg//nfg/"))
            url = url.replace("/nfg//nfg/", "/nfg/");
        StringRequest sr = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ((ResponseCB) mCtx).CBResponse(response, RequestType.RequestTypeGetAlarms);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ((ResponseCB) mCtx).CBError(error);
                    }
                });
        MySingleton.getInstance(mCtx).addToRequestQueue(sr);
    }

    /**
     * Sends the push token to the given service
     *
     * @param mCtx      Context that receives the callbacks.
     */
    public static void pushToken(final Context mCtx, String service, String tokenId) {
        String url = baseUrl + service;

        // tokenId replaces #tokenid# without URL encoding, and then any "//nfg" collapses to
        // "/nfg". Example: baseUrl "h/" plus "/nfg/x" gives "h//nfg/x", which becomes "h/nfg/x".
        url = url.replaceAll("#tokenid#", tokenId).replaceAll("//nfg", "/nfg");
        Log.d("TESTURLTOKEN", url + "   ");

        StringRequest sr = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ((ResponseCB) mCtx).CBResponse(response, RequestType.RequestTypeSetToken);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ((ResponseCB) mCtx).CBError(error);
                    }
                });
        MySingleton.getInstance(mCtx).addToRequestQueue(sr);
    }


    /**
     * Returns the lowercase hex SHA-1 of the UTF-8 bytes ("SHA" names SHA-1 in MessageDigest), so
     * 20 bytes give 40 characters. Any exception, such as one from a null s, ends the work and
     * returns what was built so far, which is empty for null.
     */
    public static String calcSHA1(String s) {
        StringBuffer sb = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(s.getBytes(Charset.forName("UTF8")));
            byte[] resultBytes = md.digest();
            for (int i = 0; i < resultBytes.length; ++i) {
                String hexRes;
                // Integer.toHexString sign-extends a byte, so -1 gives "ffffffff" and substring(6)
                // leaves "ff".
                hexRes = Integer.toHexString(resultBytes[i]);

                // negative bytes give 8 hex digits; keep the last two
                if (resultBytes[i] < 0) {
                    hexRes = hexRes.substring(6);
                }

                // A byte below 16, such as 10, gives the single digit "a", which is padded to "0a"
                // so every byte takes two characters.
                if (hexRes.length() < 2) {
                    hexRes = "0" + hexRes;
                }

                sb.append(hexRes);
            }
        } catch (Exception ex) {

        }
        return sb.toString();
    }

}
