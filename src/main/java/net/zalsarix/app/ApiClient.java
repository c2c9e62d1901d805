/*
 * Sends HTTP requests and either parses the response body as a JSON object or streams it into a
 * file. Both paths start with instantiateConnection, which opens the connection, stores it in the
 * shared httpConnection field, attaches the CookieManager cookies for the app's base URL, writes
 * any POST body as URL-encoded or multipart form data, and records the response length in
 * contentLength. getJsonFromUri copies Set-Cookie response headers back into the CookieManager, so
 * later requests send them again. getFile uses contentLength and the running flag, which
 * cancelConnection can clear from another thread, to report progress and to stop early.
 */
package net.zalsarix.app;

import android.os.Build;
import android.os.RecoverySystem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.zalsarix.app.util.Formattach;
import net.zalsarix.app.util.HTime;
import net.zalsarix.app.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class ApiClient {

    protected static final String TAG = "ApiClient";

    protected static final String COOKIES_HEADER = "Set-Cookie";

    protected static final int TIMEOUT_CONNECT = 20000;
    protected static final int TIMEOUT_READ = 20000;

    protected static final String CRLF = "\r\n";
    protected static final String TWOHYPHENS = "--";
    /**
     * Fixed for the life of the instance as "===", the creation time in milliseconds, then "===";
     * the multipart Content-Type header, every part opener and the closing delimiter must all use
     * this same string.
     */
    protected final String boundary = "===" + System.currentTimeMillis() + "===";
    /**
     * Last connection opened by instantiateConnection, kept in a field so cancelConnection can
     * reach it; each new request replaces it, so a cancel affects the most recent connection.
     */
    protected HttpURLConnection httpConnection;
    /**
     * Set true when getFile starts and false by cancelConnection; getFile checks it once per
     * copied chunk.
     */
    protected boolean running;

    protected RecoverySystem.ProgressListener listener = null;
    /**
     * Response body length in bytes, taken in instantiateConnection, or 0 when unknown; getFile
     * turns it into a percentage.
     */
    protected long contentLength = 0;

    /**
     * Disconnect runs on a new thread so the caller does not wait for the socket to close, while
     * running is cleared at once so a getFile loop stops after its current chunk even before the
     * disconnect finishes.
     */
    public void cancelConnection() {
        Log.v(TAG, "cancelConnection");
        if (this.httpConnection != null) {
            // disconnect in a separate thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    httpConnection.disconnect();
                }
            }).start();
        }
        running = false;
    }

    public void setProgressListener(RecoverySystem.ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * These shorter overloads fill in method "get" and null for data and form attachments.
     */
    public JSONObject getJsonFromUri(String url) throws JSONException {
        return getJsonFromUri(url, "get", null, null);
    }
    public JSONObject getJsonFromUri(String url, String method) throws JSONException {
        return getJsonFromUri(url, method, null, null);
    }
    public JSONObject getJsonFromUri(String url, Object data) throws JSONException {
        return getJsonFromUri(url, "get", data, null);
    }
    public JSONObject getJsonFromUri(String url, String method, Object data) throws JSONException {
        return getJsonFromUri(url, method, data, null);
    }

    /**
     * Returns null when the connection cannot be set up, the body cannot be read, or the body is
     * not a JSON object; in the last two cases the connection is disconnected first.
     */
    public JSONObject getJsonFromUri(String url, String method, Object data, Formattach formattach) {
        Log.v(TAG, "getJsonFromUri: url: " + url + ", method: " + method + ", data: " + data + ", formattach: " + formattach);
        HttpURLConnection httpConnection = instantiateConnection(url, method, data, formattach);
        if (httpConnection == null) { return null; }

        InputStream inputStream = null;
        String result = "";
        try {
            // The status code is only logged; for an error status getInputStream throws, and the
            // catch below returns null.
            Log.v(TAG, "getJsonFromUri, responseCode: " + httpConnection.getResponseCode());

            inputStream = httpConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 8096);
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine drops line terminators, so each line gets "\n" back, which the JSON parser
            // treats as whitespace.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line + "\n");
            }
            bufferedReader.close();
            result = sb.toString();
        }
        catch (Exception e) {
            Log.e(TAG, "Error converting result: " + e.toString());
            httpConnection.disconnect();
            return null;
        }
        Log.v(TAG, "result length: " + result.length());

        // save cookies
        Map<String, List<String>> headerFields = httpConnection.getHeaderFields();
        List<String> cookies = null;
        if (headerFields != null) {
            for (Map.Entry<String, List<String>> entry: headerFields.entrySet()) {
                String key = entry.getKey();
                // In HttpURLConnection's header map the null key holds the status line, so it is
                // logged along with the cookie headers.
                if (key == null || COOKIES_HEADER.equalsIgnoreCase(key)) {
                    Log.v(TAG, "header: " + (key != null ? key + ": ": "") + entry.getValue());
                }
                // Header names are case-insensitive; a map that keeps them as sent has "Set-cookie".
                if (COOKIES_HEADER.equalsIgnoreCase(key)) { cookies = entry.getValue(); }
            }
        }
        if (cookies != null) {
            // build cookie strings with explicit expires, path and domain for the CookieManager
            CookieManager cookieManager = CookieManager.getInstance();
            for (String cookie: cookies) {
                // HttpCookie.parse returns a list because one header can carry several cookies;
                // only the first is used.
                HttpCookie httpCookie = HttpCookie.parse(cookie).get(0);
                if (httpCookie == null) { continue; }

                // HttpCookie reports -1 when neither Max-Age nor Expires was given, so such
                // cookies get no expires and stay session cookies; maxAge 3600, for example, sets
                // expires one hour from now, formatted by HTime.ms2gmt.
                long maxAge = httpCookie.getMaxAge();
                String cookiePath = httpCookie.getPath();
                String cookieDomain = httpCookie.getDomain();
                String cookieToSet = httpCookie.getName() + "=" + httpCookie.getValue();
                Log.v(TAG, "cookie maxAge: " + maxAge);
                if (maxAge > -1) {
                    String expires = HTime.ms2gmt(System.currentTimeMillis() + (maxAge * 1000L));
                    cookieToSet += "; expires=" + expires;
                }
                if (cookiePath != null) { cookieToSet += "; path=" + cookiePath; }
                if (cookieDomain != null) { cookieToSet += "; domain=" + cookieDomain; }
                Log.v(TAG, "cookie to set in manager: " + cookieToSet);

                // Every cookie is stored under the current base URL rather than the request URL,
                // the same URL instantiateConnection reads cookies from.
                cookieManager.setCookie(App.getBaseUrl(), cookieToSet);
            }
            // Persists the cookies now instead of waiting for a later sync: flush on API 22 and
            // later, CookieSyncManager.sync before that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                cookieManager.flush();
            }
            else {
                CookieSyncManager.getInstance().sync();
            }
        }

        httpConnection.disconnect();

        try {
            return new JSONObject(result);
        }
        catch (JSONException e) {
            Log.e(TAG, "Error parsing data "+e.toString());
        }
        return null;
    }

    public boolean getFile(File targetFile, String url) {
        return getFile(targetFile, url, "get", null);
    }

    /**
     * Returns true only when the whole body was written to targetFile; on connection failure, an
     * I/O error or cancellation it returns false and targetFile may be left partly written.
     */
    public boolean getFile(File targetFile, String url, String method, Object data) {
        // Set before the connection is opened, so a cancel that arrives while connecting still
        // stops the copy after its first chunk.
        running = true;
        HttpURLConnection httpConnection = instantiateConnection(url, method, data, null);
        if (httpConnection == null) { return false; }

        InputStream inputStream = null;
        try {
            inputStream = httpConnection.getInputStream();
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        int bytesRead = -1;
        byte[] buffer = new byte[8192];
        long read = 0;

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(targetFile);
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);

                if (listener != null) {
                    read = read + bytesRead;
                    if (contentLength != 0) {
                        // The product read * 100 is computed in long, so bodies above about 21 MB
                        // do not overflow int; 4096 bytes read of a 16384-byte body gives 25. With
                        // no known length the listener gets the running byte count instead.
                        int percentage = (int)(read * 100 / contentLength);
                        listener.onProgress(percentage);
                    }
                    else {
                        listener.onProgress((int)read);
                    }
                }

                // The check follows the write, so the chunk read when cancel arrived is still
                // saved before the partial file is closed.
                if (!running) { // cancel was triggered
                    outputStream.close();
                    inputStream.close();

                    httpConnection.disconnect();
                    return false;
                }
            }
            outputStream.close();
            inputStream.close();

            httpConnection.disconnect();
        }
        catch (IOException e) {
            e.printStackTrace();
            // inputStream is non-null here because a failure to open it returned earlier;
            // outputStream is null when the file could not be created.
            try {
                inputStream.close();
                if (outputStream != null) outputStream.close();
                httpConnection.disconnect();
            } catch (IOException inIO) {
                inIO.printStackTrace();
            }
            return false;
        }

        return true;
    }

    // returns null in case of error
    protected HttpURLConnection instantiateConnection(String url, String method, Object data, Formattach formattach) {
        try {
            // Opening only creates the connection object; nothing is sent until a body is written
            // or the response is requested.
            this.httpConnection = (HttpURLConnection) (new URL(url)).openConnection();
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            this.httpConnection.setReadTimeout(TIMEOUT_READ);
            this.httpConnection.setConnectTimeout(TIMEOUT_CONNECT);

            // Every request carries this header and the CookieManager cookies for the base URL,
            // whichever host url points to.
            this.httpConnection.setRequestProperty("X-App-OS", "android");
            String cookies = CookieManager.getInstance().getCookie(App.getBaseUrl());
            Log.v(TAG, "cookies to set in connection: " + cookies);
            if (cookies != null) {
                this.httpConnection.setRequestProperty("Cookie", cookies);
            }
            this.httpConnection.setDoInput(true);

            // Only the exact lowercase "post" sends a body; for any other method HttpURLConnection
            // keeps its default GET and data is not written.
            if (method.equals("post")) {
                Log.v(TAG, "data: " + data);
                this.httpConnection.setDoOutput(true);
                this.httpConnection.setUseCaches(false);
                this.httpConnection.setRequestMethod("POST");
                // This URL-encoded type is the default and is replaced when form fields switch the
                // request to multipart.
                this.httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                boolean multipart = false;
                if (formattach != null) {
                    // Each field maps to a description whose "type" is "file", taking its content
                    // from formattach.file(key), or "field", with its text under "value"; entries
                    // of any other type are skipped.
                    Map<String, Map<String, String>> formFields = (Map) formattach.getFormFields();
                    Log.v(TAG, "formattach fields: " + formFields);
                    if (formFields != null) {
                        Log.v(TAG, "multipart");
                        multipart = true;
                        this.httpConnection.setRequestProperty("Connection", "Keep-Alive");
                        this.httpConnection.setRequestProperty("Cache-Control", "no-cache");

                        this.httpConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                        DataOutputStream request = new DataOutputStream(this.httpConnection.getOutputStream());
                        String key;
                        Map<String, String> data_;
                        for (Map.Entry<String, Map<String, String>> entry : formFields.entrySet()) {
                            key = entry.getKey();
                            data_ = entry.getValue();
                            String type = data_.get("type");
                            if (type.equals("file")) {
                                File file = formattach.file(key);
                                addFilePart(request, key, file);
                            } else if (type.equals("field")) {
                                String value = data_.get("value");
                                addFormField(request, key, value);
                            }
                        }
                        // add normal (not multipart) data in addition
                        if (data != null) {
                            // In multipart mode data must be a flat map of strings, unlike the
                            // nested structures postDataUrlEncoded accepts.
                            Map<String, String> data_additional = (Map<String, String>) data;
                            for (Map.Entry<String, String> entry_additional : data_additional.entrySet()) {
                                String key_additional = entry_additional.getKey();
                                String value_additional = entry_additional.getValue();
                                addFormField(request, key_additional, value_additional);
                            }
                        }

                        // The boundary followed by two more hyphens marks the end of the multipart
                        // body.
                        String ending = TWOHYPHENS + boundary + TWOHYPHENS + CRLF;
                        request.writeBytes(ending);
                        request.flush();
                        request.close();
                        // Temporary files are cleaned only after all parts are written, since
                        // addFilePart reads the files while writing.
                        formattach.cleanTmp();
                    }
                }
                // Skipped in multipart mode because the body was already written and closed above.
                if (data != null && !multipart) {
                    DataOutputStream outputStream = new DataOutputStream(this.httpConnection.getOutputStream());
                    String dataStr = this.postDataUrlEncoded(data);
                    outputStream.writeBytes(dataStr);
                }
            }

        }
        catch (Exception e) {
            Log.e(TAG, "Error in http connection " + e.toString());
            e.printStackTrace();
            return null;
        }

        // Reading the length sends the request and reads the response headers. The value -1 means
        // unknown, which is kept as 0.
        long contentLength = this.httpConnection.getContentLength();
        this.contentLength = contentLength > 0 ? contentLength : 0;
        return this.httpConnection;
    }

    /**
     * Writes one part: the boundary line, the disposition and type headers, a blank line, then the
     * value and a CRLF. writeBytes keeps only the low byte of each char, so the header text must
     * be ASCII, while the value is converted to UTF-8 bytes to keep other characters intact. An
     * IOException is only printed, and the caller goes on writing the remaining parts.
     */
    public void addFormField(DataOutputStream request, String name, String value) {
        Log.v(TAG, "addFormField: " + name + " = " + value);
        try {
            request.writeBytes(TWOHYPHENS + boundary + CRLF);
            request.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF);
            request.writeBytes("Content-Type: text/plain; charset=UTF-8" + CRLF);
            request.writeBytes(CRLF);

            request.write(value.getBytes("UTF-8"));
            request.writeBytes(CRLF);
            request.flush();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null file, for example when formattach has none for the key, adds no part at all. The
     * content type is guessed from the file name, falling back to application/octet-stream, and
     * the file is copied in 4 KB chunks between the part headers and the closing CRLF.
     */
    public void addFilePart(DataOutputStream request, String name, File file) {
        if(file == null) {
            Log.v(TAG, "addFilePart: " + name + " = null");
            return;
        }
        String fileName = file.getName();
        Log.v(TAG, "addFilePart: " + name + " = " + fileName);
        try {
            request.writeBytes(TWOHYPHENS + boundary + CRLF);
            request.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + CRLF);
            String contentType = URLConnection.guessContentTypeFromName(fileName);
            request.writeBytes("Content-Type: " + (contentType != null ? contentType : "application/octet-stream") + CRLF);
            request.writeBytes("Content-Transfer-Encoding: binary" + CRLF);
            request.writeBytes(CRLF);
            request.flush();

            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                byte[] buffer = new byte[4096];
                int bytesRead = -1;
                while ((bytesRead = fileInputStream.read(buffer))!= -1) {
                    request.write(buffer, 0, bytesRead);
                }
            }
            request.writeBytes(CRLF);
            request.flush();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected String postDataUrlEncoded(Object data) throws UnsupportedEncodingException {
        return this.postDataUrlEncoded(data, "");
    }
    // builds nested form keys like key[sub][0]=value, each part followed by '&'
    protected String postDataUrlEncoded(Object data, String prefix) throws UnsupportedEncodingException {
        // For {"a": ["x", "y z"]} the key a becomes prefix "a", the list yields "a[0]=x&" and
        // "a[1]=y+z&", and each Map and Collection level appends its own '&', giving
        // "a[0]=x&a[1]=y+z&&&".
        String parts = "";

        // A null value, including one nested in a map or list, contributes nothing, not even a
        // separator.
        if (data == null) { return ""; }

        if (data instanceof Map) {
            // Below the top level, keys are wrapped in brackets through the {KEYNAME} placeholder,
            // so key b under a becomes a[b]; top-level keys stay bare.
            prefix += prefix.equals("") ? "" : "[{KEYNAME}]";
            for (Object key : ((Map) data).keySet()) {
                String concrete_keyname = URLEncoder.encode(String.valueOf(key), "UTF-8");
                String concrete_prefix = prefix.equals("") ? concrete_keyname : prefix.replace("{KEYNAME}", concrete_keyname);
                parts += this.postDataUrlEncoded(((Map)data).get(key), concrete_prefix);
            }
        }
        else if (data instanceof Collection) {
            // List items are indexed from 0 in iteration order.
            Integer counter = 0;
            for (Object item : (Collection)data) {
                String concrete_prefix = prefix + "[" + counter + "]";
                parts += this.postDataUrlEncoded(item, concrete_prefix);
                counter++;
            }
        }
        else {
            // Only keys and leaf values are URL-encoded; the brackets added around them are not.
            parts += prefix + '=' + URLEncoder.encode(String.valueOf(data), "UTF-8");
        }

        return parts + '&';
    }

}
