/*
 * Volley string request that delivers a body to OnSuccessListener only if the body's CRC32 matches
 * the check-sum response header. Bodies starting with <CheckDomainAnswer are passed through
 * without that check.
 */
package com.renranor.datalock_resources;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.renranor.datalock_resources.utils.AppConstants;

import java.io.UnsupportedEncodingException;

public class VolleyRequest extends Request<String> {

    OnSuccessListener successListener;
    String checksum;

    public VolleyRequest(int method, String url, OnSuccessListener listener,
                         Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        successListener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Stored in a field because deliverResponse, which runs later for the same request, needs
        // it; it is null when the header is absent.
        checksum = response.headers.get("check-sum");
        String parsed;
        // Decodes with the charset named in the Content-Type header, falling back to Volley's
        // default, and attaches cache entries derived from the response headers.
        try {
            parsed = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            return Response.success(parsed,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void deliverResponse(String response) {
        // When the checksum fails nothing is delivered, so neither the success listener nor the
        // error listener is called.
        if (!response.startsWith("<CheckDomainAnswer")) {
            boolean isValid = AppConstants.checkCRC32Checksum(response, checksum);
            if (isValid){
                successListener.onResponse(response);
            }
        } else {
            successListener.onResponse(response);
        }
    }

}
