package com.quavaren.inteccommunication;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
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
    CommonMethods.appUrl = portal.url();
    CommonMethods.postUrl = CommonMethods.appUrl + "/AndroidApp.aspx";
    CommonMethods.postwaitUrl = CommonMethods.appUrl + "/androidpublic/";
    app = RuntimeEnvironment.getApplication();
  }

  @After
  public void stopPortal() {
    portal.stop();
  }

  protected void logIn() {
    CommonMethods.SavePreferences("techid", "T7", app);
    CommonMethods.SavePreferences("techname", "Ann Field", app);
  }

  /** Runs the main looper until the condition holds, as AsyncTask and Volley answer on it. */
  protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
    }
    fail("timed out");
  }

  protected static String waitForToast() throws InterruptedException {
    waitFor(() -> ShadowToast.getLatestToast() != null);
    return ShadowToast.getTextOfLatestToast();
  }

  protected Intent nextStarted() {
    return shadowOf(app).getNextStartedActivity();
  }
}
