/*
 * Shared static helpers for the activities. They cover blocking HTTP calls that turn any failure
 * into a sentinel string, and a character-to-word rewrite applied to user text before it goes into
 * URLs. They also wrap the default SharedPreferences and provide toast, animation and gallery-path
 * helpers. No state is kept beyond the public URL fields. Callers chain them, for example
 * ReplaceSpecialChar, then Uri.encode, then GET from a background thread. GET and the upload
 * methods block the calling thread until the server answers.
 */
package com.quavaren.inteccommunication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class CommonMethods {
  public static String appUrl = "https://portal.example";
  /**
   * postUrl and postwaitUrl are computed from appUrl once when the class loads, so a later change
   * to appUrl does not reach them.
   */
  public static String postUrl = appUrl + "/AndroidApp.aspx";
  public static String postwaitUrl = appUrl + "/androidpublic/";

  public static String PROJECT_NUMBER="YOUR_PROJECT_NUMBER";

  /**
   * Joins baseUrl and query with no separator or encoding, so query must start with "?" and
   * already be encoded. Body lines are concatenated without line breaks, so "ok\nyes" returns
   * "okyes". A bad URL, a connection failure or an HTTP error status, for which getInputStream
   * throws, gives "". The connection blocks, so callers run this off the main thread.
   */
  public static String GET(String baseUrl,String query) {
    String finalUrl = baseUrl + query;
    String result="";

    try {
      URL url = new URL(finalUrl);
      HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.setRequestMethod("GET");
      urlConnection.setRequestProperty("User-Agent", "");
      BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
      String inputLine;
      StringBuffer response = new StringBuffer();

      while ((inputLine = in.readLine()) != null) {
        response.append(inputLine);
      }
      in.close();
      result = response.toString();
    } catch (Exception e) {
      result = "";
    }
    return result;
  }

  /**
   * Fades the view in over 250 ms while sliding it from one full width to the right into place
   * over 150 ms. The same set becomes the layout animation for child views, with a 0.25 delay
   * fraction. Any exception is ignored and the view is left unanimated.
   */
  public static void animationrighttoleft(WebView mWebView) {
    try {
      AnimationSet set = new AnimationSet(true);
      Animation animation = new AlphaAnimation(0.0f, 1.0f);
      animation.setDuration(250);
      set.addAnimation(animation);
      animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f);
      animation.setDuration(150);
      set.addAnimation(animation);
      LayoutAnimationController controller=new LayoutAnimationController(set, 0.25f);
      mWebView.setLayoutAnimation(controller);
      mWebView.startAnimation(set);
    } catch (Exception e) {

    }
  }

  /**
   * Joins lines without separators. If reading fails midway, the text read so far is returned and
   * the stream stays open, since close runs only after the loop.
   */
  public static String convertInputStreamToString(InputStream inputStream) throws IOException {
    String result = "";

    try {
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
      String line = "";
      while ((line = bufferedReader.readLine()) != null) {
        result += line;
      }
      inputStream.close();
    } catch (Exception e) {

    }
    return result;
  }

  /**
   * Shows a long toast centred on screen; Toast needs a thread with a Looper, which is why the
   * AsyncTasks call this from onPostExecute.
   */
  public static void showtoast(Context context,String message) {
    Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  /**
   * Rewrites each listed punctuation character and the space into a word wrapped in "1", so "a b#"
   * becomes "a1space1b1hash1". The replacement words hold only letters and digits, so no later
   * replace alters an earlier one and the order of the lines does not change the result. Unlisted
   * characters such as quotes and plus signs pass through unchanged.
   */
  public static String ReplaceSpecialChar(String str) {
    str=str.replace("#", "1hash1");
    str=str.replace("*", "1star1");
    str=str.replace("(", "1brac1");
    str=str.replace(")", "1fbrac1");
    str=str.replace("!", "1ex1");
    str=str.replace("@", "1at1");
    str=str.replace("$", "1doll1");
    str=str.replace("%", "1per1");
    str=str.replace("^", "1arr1");
    str=str.replace("&", "1and1");
    str=str.replace("=", "1equal1");
    str=str.replace("_", "1und1");
    str=str.replace("-", "1hi1");
    str=str.replace("{", "1lcur1");
    str=str.replace("}", "1rcur1");
    str=str.replace("[", "1lsqr1");
    str=str.replace("]", "1rsqr1");
    str=str.replace(";", "1col1");
    str=str.replace(":", "1semi1");
    str=str.replace("<", "1less1");
    str=str.replace(">", "1great1");
    str=str.replace(".", "1dot1");
    str=str.replace(",", "1comma1");
    str=str.replace("/", "1slash1");
    str=str.replace("?", "1quest1");
    str=str.replace("|", "1pipe1");
    str=str.replace("`", "1til1");
    str=str.replace("~", "1tilt1");
    str=str.replace(" ", "1space1");
    return str;
  }

  /**
   * A missing key or any error reading preferences gives "".
   */
  public static String LoadPreferences(String key, Context context) {
    String output = "";
    try {
      SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(context);
      output = sp.getString(key, "");
    } catch (Exception e) {
      output = "";
    }
    return output;
  }

  public static void SavePreferences(String key, String data, Context context) {
    try {
      SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor editor = sp.edit();
      editor.putString(key, data);
      // commit writes synchronously, so the value is stored before this returns. Its boolean
      // result and any exception are ignored.
      editor.commit();
    } catch (Exception e) {

    }
  }

  /**
   * True for null or zero length; a string of spaces is not empty here.
   */
  public static boolean CheckIsEmpty(String str) {
    if(str == null || TextUtils.isEmpty(str)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Removes every key, including techid, which the activities treat as being logged out.
   */
  public static void DeletePreference(Context context) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
  }

  /**
   * Posts the base64 text as {"image": ...} with newline characters stripped, then blocks on the
   * latch until either listener counts it down. It must therefore run on a thread other than the
   * one delivering the request's callbacks. Returns the server reply, or "" for a null reply.
   * After a request error it returns null, since image[0] is never set there, and it returns
   * "error" if building the JSON or waiting throws.
   */
  public static String uploadBitMapFile(String url, String base64, final Context context) {
    final String[] image = new String[1];
    final CountDownLatch answered = new CountDownLatch(1);
    try {
      JSONObject object = new JSONObject();
      object.put("image", base64.replaceAll("\\n",""));

      JsonObjectRequestHelper jsonObjReq = new JsonObjectRequestHelper(Request.Method.POST, url, object,
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            Log.d(VolleyLog.TAG + "upload",response);
            if(response!=null) {
              image[0] = response;
            } else {
              image[0] = "";
            }
            answered.countDown();
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            VolleyLog.d(VolleyLog.TAG, "Error: " + error.getMessage());
            answered.countDown();
          }
        }) {
          @Override
          public Map<String, String> getHeaders() throws AuthFailureError {
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json; charset=utf-8");
            return headers;
          }
        };

      // A 20 second timeout with no retries, so a slow server produces one error callback instead
      // of repeated uploads.
      jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
      GlobalClass.getInstance().addToRequestQueue(jsonObjReq, "multi_upload_image");
      answered.await();

      return image[0];
    } catch (Exception e) {
      e.printStackTrace();
      return "error";
    }
  }

  /**
   * Sends the file as one multipart/form-data part named uploaded_file with boundary *****. The
   * file name first goes through ReplaceSpecialChar, so "photo.jpg" is sent as "photo1dot1jpg".
   * The reply is read byte by byte, with each byte cast to a char, and any failure, including a
   * missing file, returns "error".
   */
  public static String uploadFile(String url, String path, Context context) {
    String result = "";
    File file = new File(path);
    String fileName = ReplaceSpecialChar(file.getName());
    String end = "\r\n";
    String twoHyphens ="--";
    String boundary ="*****";

    try {
      FileInputStream fileInputStream=new FileInputStream(file);
      HttpURLConnection httpURLConnection=(HttpURLConnection)new URL(url).openConnection();
      httpURLConnection.setDoInput(true);
      httpURLConnection.setDoOutput(true);
      httpURLConnection.setUseCaches(false);
      httpURLConnection.setRequestMethod("POST");
      httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
      httpURLConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
      httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
      httpURLConnection.setRequestProperty("uploaded_file", fileName);

      DataOutputStream dataOutputStream=new DataOutputStream(httpURLConnection.getOutputStream());
      dataOutputStream.writeBytes(twoHyphens+boundary+end);
      dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\""+fileName +"\""+end);
      dataOutputStream.writeBytes(end);

      // Chunks are sized from available() and capped at 1 MiB; the loop stops once a read returns
      // 0 or -1.
      int bytesAvailable=fileInputStream.available();
      int bufferSize=Math.min(bytesAvailable,1048576);
      byte[] buffer=new byte[bufferSize];
      int bytesRead=fileInputStream.read(buffer, 0, bufferSize);
      while(bytesRead>0) {
        dataOutputStream.write(buffer, 0, bufferSize);
        bytesAvailable=fileInputStream.available();
        bufferSize=Math.min(bytesAvailable,1048576);
        bytesRead=fileInputStream.read(buffer, 0, bufferSize);
      }

      dataOutputStream.writeBytes(end);
      dataOutputStream.writeBytes(twoHyphens+boundary+twoHyphens+end);

      InputStream is= httpURLConnection.getInputStream();
      StringBuffer response = new StringBuffer();
      int ch;
      while( (ch = is.read()) != -1) {
        response.append((char)ch);
      }

      result = response.toString();
      fileInputStream.close();
      dataOutputStream.flush();
      dataOutputStream.close();
    } catch (MalformedURLException ex) {
      result = "error";
    } catch (Exception ex) {
      result = "error";
    }

    return result;
  }

  /**
   * Reads the MediaStore DATA column for the picked content Uri to get a file path. Any failure,
   * such as a null intent or an empty cursor, yields "".
   */
  public static String imageFromGallery(int requestCode, Intent data,Context context) {
    String displayPath = "";
    try {
      Uri selectedImage = data.getData();
      String[] filePathColumn = {MediaStore.Images.Media.DATA};

      Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
      cursor.moveToFirst();

      int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
      String picturePath = cursor.getString(columnIndex);
      cursor.close();

      displayPath = picturePath;
    } catch (Exception e) {
      displayPath = "";
    }

    return displayPath;
  }
}
