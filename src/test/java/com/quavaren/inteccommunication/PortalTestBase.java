/*
 * Base class for the screen tests. Before each test it starts a PortalServer on a free port with
 * one account (user ann, password pa$s w0rd, techid T7, name Ann Field) and aims the app's static
 * URLs at it; after each test it stops the server. Its helpers log in by writing preferences, open
 * activities through their lifecycle, cut the network, and idle the main looper while waiting for
 * toasts.
 */
package com.quavaren.inteccommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

/** Starts the portal stand-in on 127.0.0.1 and points the app's three URLs at it. */
public abstract class PortalTestBase {
  protected PortalServer portal;
  protected Application app;

  @Before
  public void startPortal() throws Exception {
    portal = new PortalServer(0, "ann:pa$s w0rd:T7:Ann Field");
    // The URLs are static fields, so each test sets them again before the app uses them.
    pointAppAt(portal.url());
    app = RuntimeEnvironment.getApplication();
  }

  /** Points the app's three URLs at a portal, derived from its base as CommonMethods does. */
  static void pointAppAt(String portalUrl) {
    CommonMethods.appUrl = portalUrl;
    CommonMethods.postUrl = CommonMethods.appUrl + "/AndroidApp.aspx";
    CommonMethods.postwaitUrl = CommonMethods.appUrl + "/androidpublic/";
  }

  @After
  public void stopPortal() {
    portal.stop();
  }

  protected void logIn() {
    // Writes techid and techname directly without a request, so tests start logged in without
    // touching the portal.
    CommonMethods.SavePreferences("techid", "T7", app);
    CommonMethods.SavePreferences("techname", "Ann Field", app);
  }

  protected <T extends Activity> T open(Class<T> screen, Intent intent) {
    // setup() runs create, start and resume and makes the window visible.
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  protected <T extends Activity> T open(Class<T> screen) {
    return open(screen, new Intent(app, screen));
  }

  protected static void type(Activity screen, int field, String text) {
    ((EditText) screen.findViewById(field)).setText(text);
  }

  protected void noNetwork() {
    // With no active network, the screens' isConnected checks report no connection.
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
  }

  /** Runs the main looper until the condition holds, as AsyncTask and Volley answer on it. */
  protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Gives up after 10 seconds, idling queued main-looper work every 10 ms.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
    }
    fail("timed out");
  }

  /** Runs the action and answers the text of the toast that it brings. */
  protected static String toastAfter(Runnable action) throws InterruptedException {
    // The count is read before the action runs, so only a toast raised by that action ends the
    // wait; an action that shows no toast fails with "timed out".
    int shown = ShadowToast.shownToastCount();
    action.run();
    waitFor(() -> ShadowToast.shownToastCount() > shown);
    return ShadowToast.getTextOfLatestToast();
  }

  /** The next activity started, which must be of that class. */
  protected Intent assertStarted(Class<? extends Activity> screen) {
    // getNextStartedActivity removes the intent it returns, so successive calls check started
    // activities in order. If no activity was started, the comparison is against null and fails.
    Intent next = shadowOf(app).getNextStartedActivity();
    assertEquals(screen.getName(), next == null ? null : next.getComponent().getClassName());
    return next;
  }
}
