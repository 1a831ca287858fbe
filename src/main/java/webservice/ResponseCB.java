package webservice;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * The Interface used for callback methods (this way the implementation of the web service does
 * not depend on a specific component/class)
 */
public interface ResponseCB {

    /**
     * Called when getting an error from the web service
     * @param error Error generated
     */
    public void CBError(VolleyError error);


    /**
     * Called when the plain text response is received
     * @param response Response (in plain text) the web service returned
     * @param requestType Request type
     */
    public void CBResponse(String response, WebService.RequestType requestType);


    /**
     * Called when the JSON response is received
     * @param response Response (in JSON) the web service returned
     * @param requestType Request type
     */
    public void CBResponse(JSONObject response, WebService.RequestType requestType);
}
