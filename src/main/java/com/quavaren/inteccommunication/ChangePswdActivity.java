/*
 * Lets a signed-in technician change their password. onCreate checks the stored techid, and the
 * update button validates the three fields. When they pass, SaveNewPassword builds a query that
 * HttpAsyncTaskForChangePassword sends through CommonMethods.GET off the main thread. The reply
 * word picks the toast, and success clears all stored preferences and opens LoginActivity. tech_id
 * is read once in onCreate and reused by both the request and logout.
 */
package com.quavaren.inteccommunication;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ChangePswdActivity extends AppCompatActivity {
  Button buttonupdate;
  EditText oldpassword, newpassword, confirmpassword;

  String tech_id = "", regionid = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_change_pswd);

    buttonupdate = findViewById(R.id.buttonupdate);
    oldpassword = findViewById(R.id.oldpassword);
    newpassword = findViewById(R.id.newpassword);
    confirmpassword = findViewById(R.id.confirmpassword);

    TextView headertext = findViewById(R.id.headertext);
    tech_id = LoadPreferences("techid");

    // LoadPreferences returns "" for a missing key, so a signed-out user lands here. finish() does
    // not end onCreate, so the listeners below are still attached before the activity closes.
    if(tech_id == null || TextUtils.isEmpty(tech_id)) {
      PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().clear().commit();
      startActivity(new Intent(this, LoginActivity.class));
      finish();
    } else {
      String techname = LoadPreferences("techname");
      headertext.setText("Welcome " + techname + "!");
    }

    buttonupdate.setOnClickListener(
      new View.OnClickListener() {
        public void onClick(View view) {
          if (isConnected()) {
            // Trimming makes fields of only spaces count as empty, and a password with leading or
            // trailing spaces is sent without them.
            String oldpsd = oldpassword.getText().toString().trim();
            String newpsd = newpassword.getText().toString().trim();
            String confirmpsd = confirmpassword.getText().toString().trim();

            if(TextUtils.isEmpty(oldpsd) || TextUtils.isEmpty(newpsd) || TextUtils.isEmpty(confirmpsd)) {
              CommonMethods.showtoast(getBaseContext(), "Please enter values in all fields");
            } else {
              if (newpsd.equals(confirmpsd)) {
                // Each password goes through ReplaceSpecialChar before SaveNewPassword URL-encodes
                // it, so "a.b" travels as "a1dot1b".
                SaveNewPassword(tech_id, CommonMethods.ReplaceSpecialChar(oldpsd), CommonMethods.ReplaceSpecialChar(newpsd));
              } else {
                CommonMethods.showtoast(getBaseContext(), "Password and Confirm Password not matched.");
              }
            }
          } else {
            CommonMethods.showtoast(getBaseContext(), "Please check your internet connection.");
          }
        }
      }
    );

    // Adds a white floating button in the bottom-right corner that opens WebviewActivity with
    // goto=home.
    FloatingActionButton button = new FloatingActionButton.Builder(this)
      .withDrawable(getResources().getDrawable(R.drawable.add))
      .withButtonColor(Color.WHITE)
      .withGravity(Gravity.BOTTOM | Gravity.RIGHT)
      .withMargins(0, 0, 10, 10)
      .create();

    button.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Intent webviewIntent = new Intent(ChangePswdActivity.this, WebviewActivity.class);
          webviewIntent.putExtra("goto","home");
          startActivity(webviewIntent);
        }
      }
    );
  }

  /**
   * Builds only the query part, and GET appends it to postUrl as given, so the passwords are
   * URL-encoded here. Uri.encode covers characters ReplaceSpecialChar leaves, such as quotes, plus
   * signs or non-ASCII letters.
   */
  public void SaveNewPassword(String tech_id, String oldpsd, String newpsd) {
    String url = "?id=9097&tid=" + tech_id +"&op=" + Uri.encode(oldpsd) + "&np=" + Uri.encode(newpsd);
    new HttpAsyncTaskForChangePassword().execute(CommonMethods.postUrl, url);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Runs on every start, so the slide animation also plays when returning to this screen.
    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
  }

  /**
   * True only when there is an active network that reports itself connected; it does not check
   * that the server is reachable.
   */
  public boolean isConnected() {
    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    if (networkInfo != null && networkInfo.isConnected())
      return true;
    else
      return false;
  }

  /**
   * Any failure reading preferences becomes "", the same value as a missing key.
   */
  private String LoadPreferences(String key) {
    String output = "";
    try {
      SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      output = sp.getString(key, "");
    } catch (Exception e) {
      output = "";
    }
    return output;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.change_pswd, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.Home:
        startActivity(new Intent(this, WebviewActivity.class));
        return true;

      case R.id.feedback:
        startActivity(new Intent(this, FeedBackActivity.class));
        return true;

      case R.id.logout:
        // Every stored key is cleared, but the tech_id field still holds the value, so the intent
        // can pass it as LogoutTechid. CLEAR_TOP removes activities above an existing
        // LoginActivity in the task.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().clear().commit();
        Intent logoutintent = new Intent(getApplicationContext(), LoginActivity.class);
        logoutintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        logoutintent.putExtra("EXIT", true);
        logoutintent.putExtra("LogoutTechid", tech_id);
        startActivity(logoutintent);
        return true;

      case R.id.myprofile:
        startActivity(new Intent(this, MyprofileActivity.class));
        return true;

      case R.id.NotifySettings:
        startActivity(new Intent(this, NotificationSettingsActivity.class));
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * A new task is made per click; execute is called on the main thread, so the dialog is built and
   * shown there while only the GET runs in the background.
   */
  private class HttpAsyncTaskForChangePassword extends AsyncTask<String, Void, String> {
    private ProgressDialog dialog = new ProgressDialog(ChangePswdActivity.this, R.style.MyTheme);

    protected void onPreExecute() {
      dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      dialog.setCanceledOnTouchOutside(false);
      dialog.show();
    }

    @Override
    protected String doInBackground(String... urls) {
      return CommonMethods.GET(urls[0], urls[1]);
    }

    protected void onPostExecute(String result) {
      if (dialog.isShowing()) {
        dialog.dismiss();
      }

      // GET returns "" on any network or HTTP failure, so an empty result always takes this first
      // branch. A reply matching none of the four words shows no message.
      if (result.equals("no") || TextUtils.isEmpty(result)) {
        CommonMethods.showtoast(getBaseContext(), "Please try again.");
      } else if (result.equals("not") || TextUtils.isEmpty(result)) {
        CommonMethods.showtoast(getBaseContext(), "Please enter vaild old password.");
      } else if (result.equals("other") || TextUtils.isEmpty(result)) {
        CommonMethods.showtoast(getBaseContext(), "Please enter different password.");
      } else if (result.equals("success") || TextUtils.isEmpty(result)) {
        CommonMethods.showtoast(getBaseContext(), "Password changed successfully.Please login again to continue.");
        // Clearing preferences removes techid, so screens that check it send the user to login.
        // This activity itself is not finished.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().clear().commit();
        Intent changepasswordintent = new Intent(ChangePswdActivity.this, LoginActivity.class);
        startActivity(changepasswordintent);
      }
    }
  }
}
