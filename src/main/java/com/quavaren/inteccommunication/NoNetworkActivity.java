/*
 * Shows the activity_no_network layout and nothing else; it keeps no state and handles no input.
 */
package com.quavaren.inteccommunication;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** Opened by the web view when the portal can't be reached. */
public class NoNetworkActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_no_network);
  }
}
