/*
 * Each start first checks the intent: it closes on an EXIT extra, skips to the web view when a
 * techid is stored, and otherwise shows the login form. A click checks connectivity and that both
 * trimmed fields are filled. It then builds a query from the encoded user and password and sends
 * it to CommonMethods.postUrl in an AsyncTask. onPostExecute splits the reply into techid and
 * techname, saves both as preferences and opens RegisterGMS; a reply without a separator shows an
 * error toast.
 */
package com.quavaren.inteccommunication;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/** The launcher: signs the tech in against the portal. It stays at the bottom of the stack. */
public class LoginActivity extends AppCompatActivity {
  Button buttonLogin;
  EditText username, password;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // logouts and the web view's second back press come here with EXIT: the app closes
    if (getIntent().getBooleanExtra("EXIT", false)) {
      finish();
      return;
    }

    // No layout is set on this path, and the activity is left running without finish().
    if (!TextUtils.isEmpty(CommonMethods.LoadPreferences("techid", getApplicationContext()))) {
      startActivity(new Intent(this, WebviewActivity.class));
      return;
    }

    setContentView(R.layout.activity_login);

    buttonLogin = findViewById(R.id.buttonLogin);
    username = findViewById(R.id.username);
    password = findViewById(R.id.password);

    buttonLogin.setOnClickListener(
      new View.OnClickListener() {
        public void onClick(View view) {
          if (isConnected()) {
            String user = username.getText().toString().trim();
            String pswd = password.getText().toString().trim();

            if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pswd)) {
              CommonMethods.showtoast(getBaseContext(), "Please enter values in all fields");
            } else {
              // Uri.encode percent-encodes the output of ReplaceSpecialChar, so an '&' or '='
              // inside a value cannot break the query into extra parameters.
              String url = "?id=9090&un=" + Uri.encode(CommonMethods.ReplaceSpecialChar(user)) + "&pw=" + Uri.encode(CommonMethods.ReplaceSpecialChar(pswd));
              new HttpAsyncTaskForLogin().execute(CommonMethods.postUrl, url);
            }
          } else {
            CommonMethods.showtoast(getBaseContext(), "Please check your internet connection.");
          }
        }
      }
    );
  }

  public boolean isConnected() {
    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    if (networkInfo != null && networkInfo.isConnected())
      return true;
    else
      return false;
  }

  private class HttpAsyncTaskForLogin extends AsyncTask<String, Void, String> {
    /**
     * The dialog is built when the task is constructed, which happens on the UI thread from the
     * click handler, with this activity as its window context.
     */
    private ProgressDialog dialog = new ProgressDialog(LoginActivity.this, R.style.MyTheme);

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

      // a good pair answers "techid|techname"; "no", an empty reply or an error has no "|"
      if (TextUtils.isEmpty(result) || !result.contains("|")) {
        CommonMethods.showtoast(getBaseContext(), "Please enter valid user name and password.");
      } else {
        // The regex [|] matches a literal bar, because a bare | would split between every
        // character. The limit of 2 keeps any later bars inside the name, so "T7|Ann Field" gives
        // T7 and Ann Field.
        String[] tech = result.split("[|]", 2);
        CommonMethods.SavePreferences("techid", tech[0], getApplicationContext());
        CommonMethods.SavePreferences("techname", tech[1], getApplicationContext());
        // A successful login goes on to notification registration, not straight to the web view.
        startActivity(new Intent(LoginActivity.this, RegisterGMS.class));
      }
    }
  }
}
