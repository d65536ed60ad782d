/*
 * Drives ChangePswdActivity against the test portal. A successful change must update the account,
 * log the tech out and open login. Every refusal or local check must leave the stored password
 * unchanged and answer with its own toast.
 */
package com.quavaren.inteccommunication;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangePswdActivityTest extends PortalTestBase {

  /**
   * Fills the old, new and confirm fields, clicks update and returns the toast that follows,
   * waiting through any background request.
   */
  private static String change(ChangePswdActivity screen, String old, String fresh, String confirm) throws Exception {
    type(screen, R.id.oldpassword, old);
    type(screen, R.id.newpassword, fresh);
    type(screen, R.id.confirmpassword, confirm);
    return toastAfter(() -> screen.findViewById(R.id.buttonupdate).performClick());
  }

  @Test
  public void successStoresNewPasswordAndLogsOut() throws Exception {
    logIn();
    ChangePswdActivity screen = open(ChangePswdActivity.class);
    assertEquals("Password changed successfully.Please login again to continue.", change(screen, "pa$s w0rd", "n3w+#pass", "n3w+#pass"));
    assertEquals("n3w+#pass", portal.accounts.get("T7").password);
    assertEquals("", CommonMethods.LoadPreferences("techid", app));
    assertStarted(LoginActivity.class);
  }

  @Test
  public void portalRefusalsAndChecksGiveToasts() throws Exception {
    logIn();
    ChangePswdActivity screen = open(ChangePswdActivity.class);
    // Toast texts are compared character for character with what the activity shows.
    assertEquals("Please enter vaild old password.", change(screen, "wrong", "n3w", "n3w"));
    assertEquals("Please enter different password.", change(screen, "pa$s w0rd", "pa$s w0rd", "pa$s w0rd"));
    assertEquals("Please enter values in all fields", change(screen, "pa$s w0rd", "", ""));
    assertEquals("Password and Confirm Password not matched.", change(screen, "pa$s w0rd", "n3w", "n4w"));
    assertEquals("pa$s w0rd", portal.accounts.get("T7").password);

    // T9 has no account on the portal, so its refusal maps to the generic retry toast, the same
    // toast that a stopped portal gives.
    CommonMethods.SavePreferences("techid", "T9", app);
    ChangePswdActivity unknown = open(ChangePswdActivity.class);
    assertEquals("Please try again.", change(unknown, "pa$s w0rd", "n3w", "n3w"));
    portal.stop();
    assertEquals("Please try again.", change(unknown, "pa$s w0rd", "n3w", "n3w"));
    // Without an active network, the connection toast appears even for an unknown tech.
    noNetwork();
    assertEquals("Please check your internet connection.", change(unknown, "pa$s w0rd", "n3w", "n3w"));
  }
}
