/*
 * Stores the running Application in a static field when it is created. It also builds a single
 * Volley RequestQueue on first use, and every request added through addToRequestQueue goes into
 * that queue.
 */
package com.quavaren.inteccommunication;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** The application: holds the one Volley request queue of the app. */
public class GlobalClass extends Application {
  public static final String TAG = GlobalClass.class.getSimpleName();

  private static GlobalClass mInstance;
  private RequestQueue mRequestQueue;

  @Override
  public void onCreate() {
    super.onCreate();
    mInstance = this;
  }

  public static synchronized GlobalClass getInstance() {
    return mInstance;
  }

  public <T> void addToRequestQueue(Request<T> req, String tag) {
    if (mRequestQueue == null) {
      mRequestQueue = Volley.newRequestQueue(getApplicationContext());
    }
    // A null or empty tag falls back to the class's simple name.
    req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
    mRequestQueue.add(req);
  }
}
