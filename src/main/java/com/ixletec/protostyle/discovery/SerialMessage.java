package com.ixletec.protostyle.discovery;

import com.ixletec.protostyle.util.ProtostyleLog;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link SerialMessage} represents a serial protocol response.
 * 
 */
public class SerialMessage {

    // Helper constants for the response header and generating the initial
    // response.
    private static final String TAG = SerialMessage.class.getSimpleName();
    /**
     * OkHttp's Response.Builder refuses to build without a request, protocol and code. This URL is
     * used for the request.
     */
    private static String LOCALHOST = "http://localhost";
    private static String TEXT_PLAIN = "text/plain";

    // Server response and headers.
    private int responseCode;
    private Map<String, String> headersData;
    private byte[] data;

    /**
     * Constructor.<p>
     * 
     * @param responseCode
     *            the response code sent by the device.
     * @param headersJSON
     *            the JSON representation of the header parameters sent by the
     *            device
     * @param dataBytes
     *            the file's binary data
     */
    public SerialMessage(int responseCode, String headersJSON, byte[] dataBytes) {
        this.responseCode = responseCode;
        this.data = dataBytes;
        // With a null header string, headersData stays null and getHeaders() returns null.
        if (headersJSON != null) {
            initHeaders(headersJSON);
        }
    }

    /**
     * Use the header JSON string to build a Map object that represents the
     * various HTTP headers of a response fetched from the server.
     *
     * @param headersJSON
     *            the JSON representation of the header parameters sent by the
     *            device
     */
    private void initHeaders(String headersJSON) {
        // On a parse error the map is still non-null. It keeps any entries added before the
        // failure.
        headersData = new HashMap<String, String>();

        try {
            JSONObject json = new JSONObject(headersJSON);
            Iterator<?> keysItr = json.keys();

            while (keysItr.hasNext()) {
                String key = (String) keysItr.next();
                Object value = json.get(key);

                // Only string values are kept. {"content-length":"12"} is kept, but
                // {"content-length":12} is dropped.
                if (value instanceof String) {
                    headersData.put(key, (String) value);
                }
            }
        } catch (JSONException e) {
            ProtostyleLog.e(TAG, e, "Error parsing the JSON headers");
        }
    }

    /**
     * Return the response code sent by the device.
     * 
     * @return the response code sent by the device
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Return the header parameters sent by the device.
     *
     * @return the header parameters sent by the device
     */
    public Map<String, String> getHeaders() {
        return headersData;
    }

    /**
     * Return the data.
     *
     * @return the data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Return the length of the associated data.
     *
     * @return the length of the associated data
     */
    public int getDataLength() {
        return data != null ? data.length : 0;
    }

    /**
     * Check if this serial message has data (asset).
     * <p>
     * 
     * @return true if this serial response has data, false otherwise
     */
    public boolean hasData() {
        return data != null && data.length > 0;
    }

    /**
     * Return this serial message as {@link Response}.
     *
     * @return this serial message as {@link Response}
     */
    public Response getAsResponse() {
        // Fill asset content with the response downloaded from Protostyle
        // device, then build an OkHTTP response.
        byte[] dataBytes = getData();
        // An empty array is used because ResponseBody.create() needs bytes.
        dataBytes = dataBytes == null ? new byte[0] : dataBytes;
        Response.Builder builder = new Response.Builder()
                .body(ResponseBody.create(MediaType.parse(TEXT_PLAIN), dataBytes))
                .code(getResponseCode()).protocol(Protocol.HTTP_1_1)
                .request(new Request.Builder().url(LOCALHOST).build());

        // Loop through the headers and add them to the response.
        Map<String, String> headers = getHeaders();

        if (headers != null) {
            for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
                builder.addHeader(headerEntry.getKey(), headerEntry.getValue());
            }
        }

        return builder.build();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("Response = ");
        builder.append(responseCode);
        if (headersData != null) {
            builder.append(", Headers = ");
            builder.append(headersData);
        } else {
            builder.append(", No headers");
        }
        if (data != null) {
            builder.append(", Data = ");
            // Only the first 50 bytes are printed. This may cut a multibyte character in half.
            if (data.length > 50) {
                builder.append(new String(data, 0, 50));
                builder.append("...");
            } else {
                builder.append(new String(data));
            }
        } else {
            builder.append(", No data.");
        }

        return builder.toString();
    }
}
