/*
 * Tests RegisterGMS against the portal. Registering sends the device's Firebase token for T7 and
 * opens the web view, while declining or logging out records a decline. A stopped portal or a
 * missing network leaves the screen in place with a toast.
 */
package com.quavaren.inteccommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterGMSTest extends PortalTestBase {

  @Test
  public void registerSendsTokenAndOpensPortal() throws Exception {
    logIn();
    RegisterGMS screen = open(RegisterGMS.class);
    assertEquals("Thank you for registering.", toastAfter(() -> screen.findViewById(R.id.btnGetRegId).performClick()));
    assertEquals(FirebaseInstanceId.getInstance().getToken(), portal.tokens.get("T7"));
    assertStarted(WebviewActivity.class);
  }

  @Test
  public void noThanksRecordsDeclineAndNoNetworkSendsNothing() throws Exception {
    logIn();
    RegisterGMS screen = open(RegisterGMS.class);
    assertEquals("Thank you. You can register notification any time.", toastAfter(() -> screen.findViewById(R.id.buttonNo).performClick()));
    assertTrue(portal.declined.contains("T7"));
    assertStarted(WebviewActivity.class);

    // Clearing the first decline lets the final assertion see only what the later clicks send.
    portal.declined.clear();
    portal.stop();
    assertEquals("Please try again.", toastAfter(() -> screen.findViewById(R.id.buttonNo).performClick()));
    // A failed decline must not move on to the web view.
    assertNull(shadowOf(app).getNextStartedActivity());
    noNetwork();
    assertEquals("Please check your internet connection.", toastAfter(() -> screen.findViewById(R.id.btnGetRegId).performClick()));
    assertEquals("Please check your internet connection.", toastAfter(() -> screen.findViewById(R.id.buttonNo).performClick()));
    // Neither button may reach the portal without a network.
    assertFalse(portal.declined.contains("T7") || portal.tokens.containsKey("T7"));
  }

  @Test
  public void logoutRecordsDeclineAndOpensOnlyLogin() throws Exception {
    logIn();
    RegisterGMS screen = open(RegisterGMS.class);
    toastAfter(() -> shadowOf(screen).clickMenuItem(R.id.logout));
    assertTrue(portal.declined.contains("T7"));
    assertStarted(LoginActivity.class);
    // Logout opens LoginActivity and nothing after it, not the web view that a decline otherwise
    // leads to.
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
