/*
 * Tests LoginActivity as the launcher. A correct pair stores the techid and techname from the
 * portal and opens RegisterGMS. Wrong or empty input and a missing network each give a toast, and
 * an EXIT extra or a stored techid decides how the activity starts.
 */
package com.quavaren.inteccommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends PortalTestBase {

  private LoginActivity start() {
    // Uses the manifest's launch intent, so the test also proves that LoginActivity is the
    // launcher.
    return open(LoginActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
  }

  private static void logIn(LoginActivity login, String user, String password) {
    type(login, R.id.username, user);
    type(login, R.id.password, password);
    login.findViewById(R.id.buttonLogin).performClick();
  }

  @Test
  public void goodPairStoresTechAndOpensRegistration() throws Exception {
    assertTrue(app instanceof GlobalClass);
    logIn(start(), "ann", "pa$s w0rd");
    // The login reply arrives through an AsyncTask, so the test idles the looper until the
    // preference appears.
    waitFor(() -> !CommonMethods.LoadPreferences("techid", app).isEmpty());
    assertEquals("T7", CommonMethods.LoadPreferences("techid", app));
    assertEquals("Ann Field", CommonMethods.LoadPreferences("techname", app));
    assertStarted(RegisterGMS.class);
  }

  @Test
  public void badPairEmptyFieldOrNoNetworkGiveToasts() throws Exception {
    LoginActivity login = start();
    assertEquals("Please enter valid user name and password.", toastAfter(() -> logIn(login, "ann", "pa$s")));
    // A password of a single space is trimmed to empty.
    assertEquals("Please enter values in all fields", toastAfter(() -> logIn(login, "ann", " ")));
    noNetwork();
    assertEquals("Please check your internet connection.", toastAfter(() -> logIn(login, "ann", "pa$s w0rd")));
    assertEquals("", CommonMethods.LoadPreferences("techid", app));
  }

  @Test
  public void exitClosesAndStoredTechidGoesOnToPortal() {
    assertTrue(open(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("EXIT", true)).isFinishing());
    logIn();
    LoginActivity login = start();
    assertStarted(WebviewActivity.class);
    // With a stored techid the activity opens the web view but does not finish.
    assertFalse(login.isFinishing());
  }
}
