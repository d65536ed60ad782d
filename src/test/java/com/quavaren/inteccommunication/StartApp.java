/*
 * Resolves the launcher activity by name from the package's launch intent, so it follows the
 * manifest rather than a fixed class, and builds that activity through its lifecycle. The decor
 * view's texts are printed by a depth-first walk. The same view is then drawn into an ARGB bitmap,
 * which the native graphics mode fills with real pixels.
 */
package com.quavaren.inteccommunication;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, with Robolectric as the host: mvn -q test -Dtest=StartApp
 * [-Dportal=URL]. It opens the manifest's launcher activity against the portal (default: the
 * stand-in on 127.0.0.1:8080), prints the screen's texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    PortalTestBase.pointAppAt(System.getProperty("portal", "http://127.0.0.1:8080"));

    System.out.println("portal: " + CommonMethods.appUrl);
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // asSubclass fails at once if the manifest's launcher is not an Activity.
    Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();

    View root = screen.getWindow().getDecorView();
    System.out.println("screen: " + screen.getClass().getName());
    printTexts(root);

    Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(picture));
    File png = new File("target/screen.png");
    try (OutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality value of 100 has no effect.
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("picture of the screen: " + png.getAbsolutePath());
  }

  private static void printTexts(View view) {
    // A hidden view is skipped along with its whole subtree, since isShown is also false under a
    // hidden ancestor.
    if (!view.isShown()) {
      return;
    }
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      // An empty field prints its hint instead, so blank login fields still show what they ask
      // for.
      CharSequence shown = TextUtils.isEmpty(text.getText()) ? text.getHint() : text.getText();
      if (!TextUtils.isEmpty(shown)) {
        System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
      }
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
