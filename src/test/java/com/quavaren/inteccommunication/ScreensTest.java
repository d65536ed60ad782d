/*
 * Checks the behaviour every logged-in screen repeats. With no techid they clear preferences,
 * finish and open LoginActivity, and their options menus open the other screens. Logout clears the
 * tech and cookies and returns to LoginActivity with EXIT. The floating button opens the portal
 * home, and the profile and no-network screens show their texts.
 */
package com.quavaren.inteccommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** What every screen shares: the logged-out guard, the options menus and the floating button. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends PortalTestBase {
  /**
   * Maps each menu item id to the activity its click must start; the menus test looks up each
   * clicked item here.
   */
  private static final Map<Integer, Class<? extends Activity>> OPENS = Map.of(
      R.id.Home, WebviewActivity.class,
      R.id.changepassword, ChangePswdActivity.class,
      R.id.feedback, FeedBackActivity.class,
      R.id.myprofile, MyprofileActivity.class,
      R.id.NotifySettings, NotificationSettingsActivity.class);

  @Test
  public void loggedOutScreensClearPreferencesAndOpenLogin() {
    for (Class<? extends Activity> screen : List.of(ChangePswdActivity.class, FeedBackActivity.class,
        RegisterGMS.class, NotificationSettingsActivity.class, MyprofileActivity.class)) {
      // notifytone is set before each open, so the test can see that all preferences are cleared,
      // not only techid.
      CommonMethods.SavePreferences("notifytone", "oringz.mp3", app);
      assertTrue(screen.getName(), open(screen).isFinishing());
      assertStarted(LoginActivity.class);
      assertEquals(screen.getName(), "", CommonMethods.LoadPreferences("notifytone", app));
    }
    // For the web view, the test checks only that it finishes and opens login; preferences are not
    // checked.
    assertTrue(open(WebviewActivity.class).isFinishing());
    assertStarted(LoginActivity.class);
  }

  @Test
  public void menusOpenTheirScreens() {
    logIn();
    // Each screen lists every item except the one leading to itself; RegisterGMS and
    // NotificationSettingsActivity list all five.
    Map<Class<? extends Activity>, List<Integer>> menus = Map.of(
        ChangePswdActivity.class, List.of(R.id.Home, R.id.feedback, R.id.myprofile, R.id.NotifySettings),
        FeedBackActivity.class, List.of(R.id.Home, R.id.changepassword, R.id.myprofile, R.id.NotifySettings),
        RegisterGMS.class, List.copyOf(OPENS.keySet()),
        NotificationSettingsActivity.class, List.copyOf(OPENS.keySet()),
        WebviewActivity.class, List.of(R.id.changepassword, R.id.feedback, R.id.myprofile, R.id.NotifySettings));
    menus.forEach((screen, items) -> {
      Activity activity = open(screen);
      RoboMenu menu = new RoboMenu(activity);
      // onCreateOptionsMenu is called on a RoboMenu so the test can find each item and read its
      // visibility.
      activity.onCreateOptionsMenu(menu);
      for (int item : items) {
        assertTrue(menu.findItem(item).isVisible());
        shadowOf(activity).clickMenuItem(item);
        assertStarted(OPENS.get(item));
      }
    });
  }

  @Test
  public void logoutClearsPreferencesAndClosesAtLogin() throws Exception {
    for (Class<? extends Activity> screen : List.of(ChangePswdActivity.class, FeedBackActivity.class,
        RegisterGMS.class, NotificationSettingsActivity.class, WebviewActivity.class)) {
      logIn();
      // A cookie is set for the portal so the final check can see that logout removes it.
      CookieManager.getInstance().setCookie(CommonMethods.appUrl, "session=abc");
      shadowOf(open(screen)).clickMenuItem(R.id.logout);
      Intent login = assertStarted(LoginActivity.class);
      assertTrue(login.getBooleanExtra("EXIT", false));
      assertEquals("T7", login.getStringExtra("LogoutTechid"));
      // CLEAR_TOP together with EXIT recreates the LoginActivity kept at the bottom of the stack,
      // and its onCreate then finishes, closing the app.
      assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
      assertEquals(screen.getName(), "", CommonMethods.LoadPreferences("techid", app));
      // RegisterGMS's logout also records a decline
      waitFor(() -> screen != RegisterGMS.class || portal.declined.contains("T7"));
      // Drops any intents left over from this round, so the next screen's assertStarted sees only
      // its own.
      shadowOf(app).clearNextStartedActivities();
    }
    assertNull(CookieManager.getInstance().getCookie(CommonMethods.appUrl));
  }

  @Test
  public void floatingButtonOpensPortalHome() {
    logIn();
    for (Class<? extends Activity> screen : List.of(ChangePswdActivity.class, FeedBackActivity.class,
        RegisterGMS.class, NotificationSettingsActivity.class)) {
      ViewGroup content = open(screen).findViewById(android.R.id.content);
      // The floating button is the content frame's last child because Builder.create adds it after
      // the layout.
      content.getChildAt(content.getChildCount() - 1).performClick();
      assertEquals("home", assertStarted(WebviewActivity.class).getStringExtra("goto"));
    }
  }

  @Test
  public void myProfileShowsTechAndNoNetworkSaysSo() {
    logIn();
    Activity profile = open(MyprofileActivity.class);
    assertEquals("Welcome Ann Field!", ((TextView) profile.findViewById(R.id.headertext)).getText().toString());
    assertTrue(((TextView) profile.findViewById(R.id.techid)).getText().toString().contains("T7"));
    ViewGroup message = open(NoNetworkActivity.class).findViewById(android.R.id.content);
    // The first text of the no-network layout must say that the portal cannot be reached.
    assertTrue(((TextView) ((ViewGroup) message.getChildAt(0)).getChildAt(0)).getText().toString().contains("cannot be reached"));
  }
}
