/*
 * Sends a JSONObject as the request body through Volley and hands the raw response body to the
 * listener as a String, without parsing it back into JSON.
 */
package com.quavaren.inteccommunication;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/** Sends a JSON object as the request body and hands the reply's body on as a String. */
public class JsonObjectRequestHelper extends JsonRequest<String> {

  public JsonObjectRequestHelper(int method, String url, JSONObject jsonRequest,
      Response.Listener<String> listener, Response.ErrorListener errorListener) {
    // A null object sends no body at all.
    super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
  }

  @Override
  protected Response<String> parseNetworkResponse(NetworkResponse response) {
    try {
      // The charset comes from the response's Content-Type header and falls back to
      // PROTOCOL_CHARSET; an unknown charset name becomes a ParseError for the error listener.
      String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
      return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    } catch (UnsupportedEncodingException e) {
      return Response.error(new ParseError(e));
    }
  }
}
