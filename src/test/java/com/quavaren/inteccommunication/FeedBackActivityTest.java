/*
 * Sends feedback through FeedBackActivity to the test portal. It checks that the text arrives
 * unchanged and that the field then clears. Blank, over-long or offline messages must stop at a
 * toast and reach nothing.
 */
package com.quavaren.inteccommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest extends PortalTestBase {

  private static String send(FeedBackActivity screen, String message) throws Exception {
    type(screen, R.id.feedback, message);
    return toastAfter(() -> screen.findViewById(R.id.buttonSubmit).performClick());
  }

  @Test
  public void feedbackReachesPortalAndFieldClears() throws Exception {
    logIn();
    FeedBackActivity screen = open(FeedBackActivity.class);
    // Brackets, plus, hash and hyphen in the message must survive encoding and arrive in
    // portal.feedback exactly as typed.
    assertEquals("Feedback sent successfully.", send(screen, "Ladder (3m) + rope missing at site #12 - ok?"));
    assertEquals(List.of("Ladder (3m) + rope missing at site #12 - ok?"), portal.feedback.get("T7"));
    assertEquals("", ((EditText) screen.findViewById(R.id.feedback)).getText().toString());
  }

  @Test
  public void emptyTooLongOrNoNetworkGiveToasts() throws Exception {
    logIn();
    FeedBackActivity screen = open(FeedBackActivity.class);
    assertEquals("Please enter values in all fields", send(screen, "  "));
    // 150 characters is already too long; 149 passes the length check and goes on to the
    // connectivity check.
    assertEquals("Message length should be less than 150 characters.", send(screen, "x".repeat(150)));
    noNetwork();
    assertEquals("Please check your internet connection.", send(screen, "x".repeat(149)));
    assertNull(portal.feedback.get("T7"));
  }
}
