/*
 * Covers NotificationSettingsActivity on both sides of Android O. From O on, the tone radios are
 * hidden, and the button creates the default notification channel and opens its system settings.
 * Below O, a picked tone plays at once and is saved locally only after the portal accepts it. A
 * decline is recorded at the portal and leads to the web view.
 */
package com.quavaren.inteccommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsActivityTest extends PortalTestBase {

  @Test
  public void fromOreoTheChannelSettingsOpen() {
    logIn();
    NotificationSettingsActivity screen = open(NotificationSettingsActivity.class);
    // This test runs on Robolectric's default SDK and expects it to be O or later, so the tone
    // list is gone.
    assertEquals(View.GONE, screen.findViewById(R.id.radioTones).getVisibility());
    screen.findViewById(R.id.btnGetRegId).performClick();
    String channel = app.getString(R.string.default_notification_channel_id);
    assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(channel));
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals(channel, settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
  }

  @Test
  public void belowOreoPickedTonePlaysAndIsStoredOnceThePortalAccepts() throws Exception {
    int sdk = Build.VERSION.SDK_INT;
    // SDK_INT is patched by reflection, and the finally block puts it back even when an assertion
    // fails.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
    try {
      logIn();
      CommonMethods.SavePreferences("notifytone", "oringz.mp3", app);
      NotificationSettingsActivity screen = open(NotificationSettingsActivity.class);
      RadioGroup tones = screen.findViewById(R.id.radioTones);
      // The stored notifytone oringz.mp3 selects the oringz radio button when the screen opens.
      assertEquals(R.id.oringz, tones.getCheckedRadioButtonId());

      // ShadowMediaPlayer plays only sources it has been told about, so the paranoid raw resource
      // is registered with a 300 ms duration and no preparation delay.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.paranoid),
          new ShadowMediaPlayer.MediaInfo(300, 0));
      List<MediaPlayer> players = new ArrayList<>();
      // Captures each MediaPlayer the activity creates, so the first one can be checked for its
      // source and its playing state.
      ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
      screen.findViewById(R.id.paranoid).performClick();
      assertEquals(R.raw.paranoid, shadowOf(players.get(0)).getSourceResId());
      assertTrue(players.get(0).isPlaying());

      // An unknown tech makes the portal refuse, and the stored tone must stay oringz.mp3 until a
      // save succeeds.
      CommonMethods.SavePreferences("techid", "T9", app);
      assertEquals("Please try again.", toastAfter(() -> screen.findViewById(R.id.btnGetRegId).performClick()));
      assertEquals("oringz.mp3", CommonMethods.LoadPreferences("notifytone", app));
      CommonMethods.SavePreferences("techid", "T7", app);
      assertEquals("Tone settings saved!", toastAfter(() -> screen.findViewById(R.id.btnGetRegId).performClick()));
      assertEquals("paranoid.mp3", portal.tones.get("T7"));
      assertEquals("paranoid.mp3", CommonMethods.LoadPreferences("notifytone", app));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }

  @Test
  public void noThanksRecordsDecline() throws Exception {
    logIn();
    NotificationSettingsActivity screen = open(NotificationSettingsActivity.class);
    assertEquals("Thank you. You can register notification any time.", toastAfter(() -> screen.findViewById(R.id.buttonNo).performClick()));
    assertTrue(portal.declined.contains("T7"));
    assertStarted(WebviewActivity.class);
  }
}
