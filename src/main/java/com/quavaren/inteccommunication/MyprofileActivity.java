/*
 * Reads techid and techname from preferences and fills the header, name and id texts. With no
 * techid it clears all preferences, opens LoginActivity and finishes.
 */
package com.quavaren.inteccommunication;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.TextView;

/** Shows the logged-in tech's name and id. */
public class MyprofileActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_myprofile);

    TextView headertext = findViewById(R.id.headertext);
    String tech_id = CommonMethods.LoadPreferences("techid", getApplicationContext());

    if (TextUtils.isEmpty(tech_id)) {
      // Clears every stored preference, so a stale techname or notifytone does not outlive the
      // missing techid.
      CommonMethods.DeletePreference(getApplicationContext());
      startActivity(new Intent(this, LoginActivity.class));
      finish();
    } else {
      String techname = CommonMethods.LoadPreferences("techname", getApplicationContext());
      // With techname Ann Field the header reads "Welcome Ann Field!".
      headertext.setText("Welcome " + techname + "!");
      ((TextView) findViewById(R.id.techname)).setText("Name: " + techname);
      ((TextView) findViewById(R.id.techid)).setText("Tech ID: " + tech_id);
    }
  }
}
