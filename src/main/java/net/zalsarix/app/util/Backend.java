/*
 * Sends HTTP requests through one shared OkHttp client, runs each request on a background
 * AsyncTask and reports the outcome to a BackendCallback on the main thread. A request starts in
 * call(): the form body is built from postData and the cookies held by the WebView CookieManager
 * for the URL's scheme and authority are attached. The Call is then handed to a BackendTask. The
 * task executes it and parses the JSON envelope, where the status sits under "status" or
 * "head.status" and the payload under "body". On success it stores any Set-Cookie headers back
 * into the same CookieManager, so cookies persist across requests and are shared with WebViews.
 */
package net.zalsarix.app.util;

import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend
{

    private final static String TAG = "Backend";

    /**
     * Created lazily by getClient() and reused, so every request shares one connection pool, the
     * logging interceptor and the 20-second timeouts.
     */
    private static OkHttpClient client;

    private final static int CONNECT_TIMEOUT = 20;
    private final static int WRITE_TIMEOUT = 20;
    private final static int READ_TIMEOUT = 20;


    /* === OkHttpClient singleton ===
    */
    public static OkHttpClient getClient()
    {
        // The builder runs only while the field is still null, so later calls return the same
        // instance.
        if(Backend.client == null)
        {
            Log.v(TAG, "getClient, create client singleton");
            Backend.client =
            new OkHttpClient.Builder()
                .addNetworkInterceptor(new LogInterceptor())
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .build();
        }
        return Backend.client;
    }


    /* === HTTP call methods ===
    */
    public static Call call(String sUrl, BackendCallback callback)
    {
        // The shorter overloads always ask for the body as a map (bWantBodyAsString false); the
        // GET overload sends no body.
        return call(sUrl, "GET", null, callback, false);
    }
    public static Call call(String sUrl, String sMethod, Map<String,Object> postData, BackendCallback callback)
    {
        return call(sUrl, sMethod, postData, callback, false);
    }
    public static Call call(String sUrl, String sMethod, Map<String,Object> postData, BackendCallback callback, boolean bWantBodyAsString)
    {
        // A null URL yields a null Call and the callback is never invoked.
        if(sUrl == null)
        {
            return null;
        }

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(sUrl);
        // OkHttp rejects a GET with a body and a POST without one, so non-null postData needs a
        // method such as POST, and POST needs non-null postData.
        requestBuilder.method( (sMethod!=null) ? sMethod : "GET", createRequestBody(postData) );
        // Adds a Cookie header only when the CookieManager has cookies for this URL's base.
        addCookies(requestBuilder, sUrl);

        Request request = requestBuilder.build();
        Call call = Backend.getClient().newCall(request);

        // The task executes the Call synchronously on the shared thread pool, so several requests
        // can run at once and their callbacks arrive in completion order.
        BackendTask backendTask = new BackendTask(call, callback, bWantBodyAsString);
        backendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Callers get the Call back before it has run; cancelling it makes execute() throw
        // IOException, which reaches onFailure.
        return call;

    }


    /* === cookies management ===
    */

    /*
         add cookies to request
    */
    protected static void addCookies(Request.Builder requestBuilder, String sUrl)
    {
        // Cookies are looked up by scheme and authority only, so every path on the same host and
        // port gets the same cookie string.
        String sBaseUrl = getBaseUrl(sUrl);
        CookieManager cm = CookieManager.getInstance();
        String sCookie = cm.getCookie(sBaseUrl);
        if(sCookie != null)
        {
            Log.v(TAG, "addCookies, cookies added for: "+sBaseUrl);
            // header() replaces any existing Cookie value instead of adding a second header.
            requestBuilder.header("Cookie", sCookie).build();
        }
    }


    /* === postData management ===
    */

    /*
         create body request object for post data
    */
    protected static RequestBody createRequestBody(Map<String,Object> postData)
    {

        MultipartBody.Builder multipartBuilder = null;

        if(postData != null)
        {
            // Every request body is multipart/form-data, even when all values are plain strings.
            multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

            Collection<String> keys = postData.keySet();
            for(String key : keys)
            {
                // Collections are expanded into indexed fields; for example "ids" mapped to [5, 7]
                // becomes the parts ids[0]=5 and ids[1]=7, with each element turned into a string.
                if(postData.get(key) instanceof Collection)
                {
                    int i = 0;
                    for(Object value : (Collection) postData.get(key))
                    {
                        String key_index = key+"["+i+"]";
                        multipartBuilder.addFormDataPart(key_index, ""+value);
                        i++;
                        Log.v(TAG, "createRequestBody, postData, added: " + key_index + " => " + value);
                    }
                }
                else
                {
                    // Any value that is not a Collection must be a String; another type makes this
                    // cast throw ClassCastException.
                    String value = (String) postData.get(key);
                    multipartBuilder.addFormDataPart(key, value);
                    Log.v(TAG, "createRequestBody, postData, added: " + key + " => " + value);
                }
            }

        }

        // Null postData gives a request with no body. An empty map still reaches build(), which
        // OkHttp refuses with IllegalStateException because a multipart body needs at least one
        // part.
        if(multipartBuilder == null)
        {
            return null;
        }
        else
        {
            return multipartBuilder.build();
        }

    }



    /* === helper methods === */

    /*
         parse backend json response
    */
    private static Object parseJsonResponse(JSONObject json) throws Exception
    {

        // Returns null, which doInBackground reports as "Response JSON result is null".
        if(json == null)
        {
            return null;
        }

        // An empty object is rejected outright rather than being reported as a missing status.
        if(json.toString().equals("{}"))
        {
            throw new Exception("Empty JSON {}");
        }

        //get status
        Object status = null;
        // A top-level "status" wins; otherwise "head.status" is used, but only when "head" is an
        // object.
        if( json.has("status") || json.has("head") )
        {
            if( json.has("status") )
            {
                status = json.get("status");
            }
            else
            {
                Object head = json.get("head");
                if(head instanceof JSONObject)
                {
                    JSONObject jhead = (JSONObject) head;
                    if( jhead.has("status") )
                    {
                       status = jhead.get("status");
                    }
                }
            }
        }
        if(status == null)
        {
            throw new Exception("Missing 'status' in response");
        }

        //process response
        if("ok".equals(status))
        {
            // With status "ok", a "body" is required. Only a JSON object or a string body yields a
            // result; any other body type falls through to the final null.
            if(json.has("body"))
            {
                Object body = json.get("body");
                if(body instanceof JSONObject)
                {
                    Map<String,Object> bodyMap = new HashMap<>();
                    JSONObject jbody = (JSONObject) body;
                    // Each top-level key is converted on its own. For example, body
                    // {"n":1,"a":[],"o":{"x":2}} gives n as "1", a as an empty ArrayList and o as
                    // a map built by HJSON.objectToMap.
                    Iterator<String> it = jbody.keys();
                    while(it.hasNext())
                    {
                        String key = it.next();
                        Object val;
                        if(jbody.get(key) instanceof JSONObject)
                        {
                            val = HJSON.objectToMap( jbody.getJSONObject(key) );
                        }
                        else if(jbody.get(key) instanceof JSONArray)
                        {
                            JSONArray jarray = jbody.getJSONArray(key);
                            if(jarray.length() == 0)
                            {
                                val = new ArrayList<>();
                            }
                            else
                            {
                                val = HJSON.arrayToList(jarray);
                            }
                        }
                        else
                        {
                            // getString coerces numbers and booleans to their text, so every
                            // scalar in the map is a String.
                            val = jbody.getString(key);
                        }
                        bodyMap.put(key, val);
                    }
                    return bodyMap;
                }
                else if(body instanceof String)
                {
                    // A string body is returned as is; callers asking for bodyAsString depend on
                    // this branch.
                    return body;
                }
            }
            else
            {
                throw new Exception("Missing 'body' in response");
            }
        }
        else if(status != null)
        {
            // A non-empty "msg" array becomes a BackendException carrying the message list, which
            // onPostExecute passes to onFailure as errorMsg.
            if( json.has("msg") && (json.get("msg") instanceof  JSONArray) )
            {
                JSONArray jmsg = json.getJSONArray("msg");
                if(jmsg.length() > 0)
                {
                    List msgs = HJSON.arrayToList(jmsg);
                    if(msgs != null)
                    {
                        BackendException e = new BackendException("Response in head status: " + status + ", messages: " + msgs);
                        e.setMsgs(msgs);
                        throw e;
                    }
                }
            }
            // Otherwise the failure message includes the body, or says that none was present.
            if( !json.has("body") )
            {
                throw new Exception("Response in head status: " + status + ", no body");
            }
            Object body = json.get("body");
            throw new Exception("Response in head status: " + status + ", body: " + body);
        }

        // Reached only for status "ok" with a body that is neither an object nor a string.
        return null;

    }

    /*
         get base url, without paths+params
    */
    private static String getBaseUrl(String sUrl)
    {
        URL url = null;
        try{
            url = new URL(sUrl);
        }catch(Exception e){
            Log.e(TAG, "getBaseUrl, Exception: " + e.getMessage());
        }
        if(url == null)
        {
            return null;
        }
        // Drops path, query and fragment; a URL whose authority is host:8443 and whose path is
        // /a?b=1 yields its scheme, "://", then host:8443. A malformed URL yields null.
        return url.getProtocol()+"://"+url.getAuthority();
    }



    /* === InnerClasses === */

    /*
         interceptor class for inspecting requests+responses
    */
    static class LogInterceptor implements Interceptor
    {
        /**
         * Installed as a network interceptor, so it sees each request as actually sent, including
         * any Cookie header.
         */
        private final static String TAG = "Backend > LogInterceptor";

        @Override public Response intercept(Interceptor.Chain chain) throws IOException
        {
            // User-Agent header with non-ASCII characters removed
            Request originalRequest = chain.request();
            // The platform http.agent string is NFD-normalised and stripped of non-ASCII
            // characters, so an accented "é" becomes a plain "e" once its combining mark is
            // removed.
            Request request =
                originalRequest
                .newBuilder()
                .header("User-Agent", Normalizer.normalize(System.getProperty("http.agent"),Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]","") )
                .build();


            long t1 = System.nanoTime();
            // The request headers are logged with Cookie removed, so cookie values never reach the
            // log.
            Log.v(TAG, String.format("SENDING: request %s on %s%n%s", request.url(), chain.connection(), request.headers().newBuilder().removeAll("Cookie").build()));


            Response response = chain.proceed(request);


            long t2 = System.nanoTime();
            // Elapsed nanoseconds are divided by 1e6 for milliseconds; Set-Cookie headers are left
            // out of the log.
            String sResponse = String.format("RECEIVED: response for %s%nCODE: %s, protocol: %s, in: %.1f ms%n%s",
                    response.request().url(), response.code(), response.protocol(), (t2 - t1) / 1e6d, response.headers().newBuilder().removeAll("Set-Cookie").build());
            // Non-2xx responses are logged at error level but still returned unchanged to OkHttp.
            if(response.isSuccessful())
            {
                Log.v(TAG, sResponse);
            }
            else
            {
                Log.e(TAG, sResponse);
            }

            return response;

        }

    }


    /*
         asynctask class for backend calls
    */
    public static class BackendTask extends AsyncTask<Void, Void, Void>
    {
        private static final String TAG = "Backend > BackendTask";

        protected final Call call;
        private final BackendCallback callback;

        /**
         * Stays 0 when no HTTP response arrived (null call, I/O error), so callbacks can tell that
         * apart from an HTTP error code.
         */
        protected int code = 0;
        /**
         * Holds the HTTP reason phrase for unsuccessful codes, or the message list from a
         * BackendException, before onFailure receives it.
         */
        protected Object errorMsg = null;

        protected Exception exception = null;
        private final boolean bWantBodyAsString;

        /**
         * At most one of these two is set by a successful parse, depending on whether the JSON
         * body was a string or an object.
         */
        protected String bodyAsString = null;
        protected Map<String,Object> bodyAsMap = null;
        protected Response response = null;

        public BackendTask(Call call, BackendCallback callback, boolean bWantBodyAsString)
        {
            this.call = call;
            this.callback = callback;
            this.bWantBodyAsString = bWantBodyAsString;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            Log.v(TAG, "doInBackground: " + getCallRequestString());

            // Each early return leaves exception set; onPostExecute then reports onFailure.
            if(call == null)
            {
                exception = new Exception("Call is null");
                return null;
            }

            //send call
            try
            {
                // Blocking execute on this worker thread; the fields it fills are read later by
                // onPostExecute on the main thread.
                response = call.execute();
            }
            catch (IOException e)
            {
                exception = e;
                return null;
            }

            //get code
            code = response.code();

            //handle unsuccessful response => return null
            if(!response.isSuccessful())
            {
                // The response is closed here because its body is never read on this path.
                exception = new IOException("Unexpected code " + response);
                errorMsg = response.message();
                response.close();
                return null;
            }

            //get body string
            String body = null;
            try
            {
                ResponseBody responseBody = response.body();
                if(responseBody != null)
                {
                    // string() reads the whole body and closes it.
                    body = responseBody.string();
                }
            }
            catch (IOException e)
            {
                exception = e;
                return null;
            }

            //check for body string
            if(body == null)
            {
                exception = new Exception("Body string is null");
                return null;
            }

            //parse json string
            Object result;
            try
            {
                // Non-JSON text makes the JSONObject constructor throw, which lands in the catch
                // below as the failure exception.
                JSONObject json = new JSONObject(body);
                result = parseJsonResponse(json);
                if(result == null)
                {
                    exception = new Exception("Response JSON result is null");
                    return null;
                }
                // Which field gets the result decides which of bodyAsString or bodyAsMap the
                // callback receives.
                if(result instanceof String)
                {
                    this.bodyAsString = (String) result;
                }
                else if(result instanceof Map)
                {
                    this.bodyAsMap = (Map<String, Object>) result;
                }

            }
            catch(Exception e)
            {
                exception = e;
                return null;
            }

            //parse received cookies
            parseReceivedCookies();

            //last check if body string/map is set
            if(bWantBodyAsString)
            {
                // The requested body form must match what the server sent; a mismatch fails the
                // call even though cookies have already been stored.
                if(bodyAsString == null)
                {
                    exception = new Exception("Response body string is null");
                }
            }
            else
            {
                if(bodyAsMap == null)
                {
                    exception = new Exception("Response body map is null");
                }
            }

            return null;
            
        }

        /**
         * Runs only after a successful status and a valid JSON envelope, so cookies from error
         * responses are not stored.
         */
        protected void parseReceivedCookies()
        {
            if(response == null)
            {
                return;
            }

            if(!response.headers("Set-Cookie").isEmpty())
            {
                // All cookies are stored under the request's scheme and authority, with their own
                // path and domain kept as attributes.
                String sBaseUrl = getCallBaseUrl();

                //get cookie manager
                CookieManager cookieManager = CookieManager.getInstance();

                //parse and store cookies
                for(String sSetCookie : response.headers("Set-Cookie"))
                {
                    // Only the first cookie that HttpCookie.parse finds in each header is used.
                    HttpCookie httpCookie = HttpCookie.parse(sSetCookie).get(0);
                    if(httpCookie != null)
                    {
                        long maxAge = httpCookie.getMaxAge();
                        String sPath = httpCookie.getPath();
                        String sDomain = httpCookie.getDomain();
                        String sCookie = httpCookie.getName() + "=" + httpCookie.getValue();
                        // HttpCookie reports -1 when no lifetime was given, which keeps the cookie
                        // session-only; otherwise seconds become an absolute time, e.g. Max-Age
                        // 3600 gives now plus 3,600,000 ms.
                        if(maxAge > -1)
                        {
                            sCookie = sCookie + "; expires=" + HTime.ms2gmt( System.currentTimeMillis() + maxAge*1000 );
                        }
                        if(sPath != null)
                        {
                            sCookie = sCookie + "; path=" + sPath;
                        }
                        if(sDomain != null)
                        {
                            sCookie = sCookie + "; domain=" + sDomain;
                        }
                        Log.v(TAG, "parseReceivedCookies, cookie to set in manager: " + httpCookie.getName());
                        cookieManager.setCookie(sBaseUrl, sCookie);
                    }
                }

                //sync cookie manager
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                {
                    // Cookies are flushed to persistent storage right away; older platforms use
                    // CookieSyncManager, whose failure is only logged.
                    cookieManager.flush();
                }
                else
                {
                    try
                    {
                        CookieSyncManager.getInstance().sync();
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "parseReceivedCookies, exception: " + e.getMessage());
                    }
                }

            }

        }

        @Override
        protected void onPostExecute(Void voids)
        {
            // Runs on the main thread, so both callback methods may touch UI state.
            if(exception == null)
            {
                Log.v(TAG, "onPostExecute: backend response is OK, for: " + getCallRequestString());
                if (callback != null)
                {
                    callback.onResponse(call, response, bodyAsMap, bodyAsString);
                }
            }
            else
            {
                Log.e(TAG, "onPostExecute, FAILURE, code: " + code + ", errorMsg: " + errorMsg + ", " + exception.getClass().getSimpleName() + ": " + exception.getMessage() + ", for: "+ getCallRequestString() );
                if(callback != null)
                {
                    // When the server sent a message list, it replaces the HTTP reason phrase as
                    // errorMsg.
                    if(exception instanceof BackendException)
                    {
                        Object msgs = ((BackendException) exception).getMsgs();
                        if(msgs != null)
                        {
                            errorMsg = msgs;
                        }
                    }
                    callback.onFailure(call, code, errorMsg, exception);
                }
            }
            // A null callback only produces a warning; the result is dropped.
            if(callback == null)
            {
                Log.w(TAG, "onPostExecute: callback is null, do nothing, for: " + getCallRequestString() );
            }
        }

        /**
         * Used only for logging; it is null when there is no Call.
         */
        protected String getCallRequestString()
        {
            if(call == null)
            {
                return null;
            }
            if(call.request() == null)
            {
                return null;
            }
            return call.request().toString();
        }
        /**
         * Same scheme and authority reduction as getBaseUrl, but taken from the parsed OkHttp URL
         * of the request that was actually made.
         */
        private String getCallBaseUrl()
        {
            if(call == null)
            {
                return null;
            }
            if(call.request() == null)
            {
                return null;
            }

            URL url = null;
            try{
                url = call.request().url().url();
            }catch(Exception e){
                Log.e(TAG, "getCallBaseUrl, Exception: " + e.getMessage());
            }
            if(url == null)
            {
                return null;
            }
            return url.getProtocol()+"://"+url.getAuthority();
        }

    }

    /*
         interface
    */
    public interface BackendCallback
    {
        /**
         * Receives the raw Response plus at most one non-null body form, matching the
         * bWantBodyAsString flag given to call().
         */
        void onResponse(Call call, Response response, Map<String, Object> bodyAsMap, String bodyAsString);
        /**
         * code is 0 and errorMsg null for failures that happened before an HTTP status was known.
         */
        void onFailure(Call call, int code, Object errorMsg, Exception e);
    }

    /*
         BackendException class
    */
    static class BackendException extends Exception
    {
        /**
         * Holds the server's "msg" list so it can be passed to the callback instead of a plain
         * message string.
         */
        private Object msgsList = null;
        public BackendException(String message)
        {
            super(message);
        }
        public void setMsgs(Object msgsList)
        {
            this.msgsList = msgsList;
        }
        public Object getMsgs()
        {
            return this.msgsList;
        }
    }

}
