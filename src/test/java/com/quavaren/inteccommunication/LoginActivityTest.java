package com.quavaren.inteccommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends PortalTestBase {

  private LoginActivity start() {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, launch);
    return controller.setup().get();
  }

  @Test
  public void goodPairStoresTechAndOpensRegistration() throws Exception {
    LoginActivity login = start();
    ((EditText) login.findViewById(R.id.username)).setText("ann");
    ((EditText) login.findViewById(R.id.password)).setText("pa$s w0rd");
    login.findViewById(R.id.buttonLogin).performClick();
    waitFor(() -> !CommonMethods.LoadPreferences("techid", app).isEmpty());
    assertEquals("Ann Field", CommonMethods.LoadPreferences("techname", app));
    assertEquals(RegisterGMS.class.getName(), nextStarted().getComponent().getClassName());
    assertTrue(app instanceof GlobalClass);
  }
}
