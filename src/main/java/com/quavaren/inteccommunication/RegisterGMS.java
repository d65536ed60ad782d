/*
 * Asks a signed-in technician to register the device for push notifications or to decline.
 * onCreate reads the tech id from default shared preferences and returns to login when it is
 * empty. Otherwise the register button posts the Firebase token through SaveGCM and HttpAsyncTask,
 * and the decline button posts through SaveNoThanks and HttpAsyncTaskForNoThanks. Both buttons
 * check connectivity first, and both tasks show a spinner and treat an empty reply or "no" as
 * failure. Logout clears preferences before calling LogoutLogic, which relies on the tech id
 * cached in a field.
 */
package com.quavaren.inteccommunication;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class RegisterGMS extends AppCompatActivity {

    Button btnRegId,buttonNo;
    EditText etRegId;
    GoogleCloudMessaging gcm;
    String regid;
    /**
     * Filled in onCreate, and LogoutLogic depends on this copy still holding the id after the
     * preferences are cleared.
     */
    String tech_id="";
    String regionid="";
    String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_gms);
        btnRegId = findViewById(R.id.btnGetRegId);
        buttonNo = findViewById(R.id.buttonNo);

        TextView name=findViewById(R.id.headertext);

        // An empty result, from a missing key or a failed read, sends the user to login.
        tech_id = LoadPreferences("techid");
        if (tech_id==null || TextUtils.isEmpty(tech_id)){
            // All preferences are removed before login opens, and finish takes this screen off the
            // back stack.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().clear().commit();
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
            finish();
        }else{
            // For example, a stored techname of tech1 shows "Welcome tech1!".
            name.setText("Welcome "+LoadPreferences("techname")+"!");
        }

        btnRegId.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Offline taps only show a toast; no request or spinner is started.
                if (isConnected()){

                    SaveGCM("test");

                }else{
                    CommonMethods.showtoast(getBaseContext(),"Please check your internet connection.");
                }
            }
        });

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConnected()){
                    SaveNoThanks(tech_id);
                }else{
                    CommonMethods.showtoast(getBaseContext(),"Please check your internet connection.");
                }
            }
        });

        FloatingActionButton actionButton = new FloatingActionButton.Builder(this)
                .withDrawable(getResources().getDrawable(R.drawable.add))
                .withButtonColor(Color.WHITE)
                .withGravity(Gravity.BOTTOM | Gravity.RIGHT)
                .withMargins(0, 0, 10, 10)
                .create();

        // Opens WebviewActivity with a goto extra of "home", unlike the menu's Home item, which
        // sends no extra.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(RegisterGMS.this,WebviewActivity.class);
                i.putExtra("goto","home");
                startActivity(i);
            }
        });
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Applies the slide animation on every start, not only the first.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
    }

    /**
     * Registers with GCM in the background; a returned id goes to SaveGCM, and an IOException
     * leaves "error", which shows the retry toast.
     */
    public void getRegId(){
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "error";
                try {
                    regid = gcm.register(PROJECT_NUMBER);
                    msg = regid;
                } catch (IOException ex) {
                    // registration failed; "error" is returned
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // An "error" result, even with padding, or an empty one counts as failure.
                if (!msg.trim().equals("error") && !TextUtils.isEmpty(msg)) {
                    SaveGCM(msg);
                } else {
                    CommonMethods.showtoast(getBaseContext(), "Please try after some time.");
                }
            }
        }.execute(null, null, null);


    }

    /**
     * Reads the tech id again from preferences rather than using the tech_id field.
     */
    public void SaveGCM(String msg){
        String tech=LoadPreferences("techid");

        // The token is trimmed and passed through ReplaceSpecialChar before being placed in the
        // query. For example, tech id 42 gives "?id=9091&rid=<token>&tid=42". Until Firebase has
        // made the token there is none to send.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token == null) {
            // Returning before the request means no spinner is shown and nothing is posted.
            CommonMethods.showtoast(getBaseContext(), "Please try after some time.");
            return;
        }
        String postData = "?id=9091&rid="+CommonMethods.ReplaceSpecialChar(token.trim())+"&tid="+tech;

        new HttpAsyncTask().execute(CommonMethods.postUrl,postData);
    }

    /**
     * For example, tech id 42 gives "?id=9094&tid=42", the same decline query the settings screen
     * builds.
     */
    public void SaveNoThanks(String tech_id){
        String postData = "?id=9094&tid="+tech_id;

        new HttpAsyncTaskForNoThanks().execute(CommonMethods.postUrl,postData);
    }

    /**
     * True only with an active, connected network; no active network gives null and therefore
     * false.
     */
    public boolean isConnected(){
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
            return true;
        else
            return false;
    }

    /**
     * Any exception or missing key yields an empty string, which callers treat as "not signed in".
     */
    private String LoadPreferences(String strpref)
    {
        try{
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return pref.getString(strpref, "");
        }catch(Exception e){
            return "";
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.register_gm, menu);

        // Returning true lets the inflated menu show.
        return true;
    }

    /**
     * Records a decline for this tech id, then opens login with EXIT set and closes this screen.
     * Because tech_id is a field, this works even after the preferences have been cleared.
     */
    public void LogoutLogic(){
        SaveNoThanks(tech_id);
        Intent l = new Intent(getApplicationContext(), LoginActivity.class);
        l.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        l.putExtra("EXIT",true);
        l.putExtra("LogoutTechid",tech_id);
        startActivity(l);
        // Because finish runs before the request's reply can reach the main thread, the reply sees
        // isFinishing as true and does not open the web view.
        finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Navigation items start their activity on top of this one without finishing it.
        switch(id) {
            case R.id.Home:
                Intent i = new Intent(this,WebviewActivity.class);
                startActivity(i);
                return true;
            case R.id.NotifySettings:
                Intent k = new Intent(this,NotificationSettingsActivity.class);
                startActivity(k);
                return true;
            case R.id.myprofile:
                Intent p = new Intent(this, MyprofileActivity.class);
                startActivity(p);
                return true;
            case R.id.feedback:
                Intent f = new Intent(this, FeedBackActivity.class);
                startActivity(f);
                return true;
            case R.id.changepassword:
                Intent ch = new Intent(this, ChangePswdActivity.class);
                startActivity(ch);
                return true;
            case R.id.logout:
                // Unlike the settings screen, logout here also posts a decline and closes this
                // screen, both through LogoutLogic.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().clear().commit();
                LogoutLogic();
                return true;
        }
        // Unhandled ids go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the registration reply: success thanks the user and opens the web view on top of
     * this screen, and an empty reply or "no" asks them to retry.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = new ProgressDialog(RegisterGMS.this,R.style.MyTheme);
        @Override
        protected void onPreExecute() {
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {

            // urls[0] is the base URL and urls[1] the query string built by SaveGCM.
            return CommonMethods.GET(urls[0],urls[1]);
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // The literal-first comparison lets a null reply reach isEmpty, which treats null as
            // empty.
            if ("no".equals(result) || TextUtils.isEmpty(result)){
                CommonMethods.showtoast(getBaseContext(),"Please try again.");
            }
            else
            {
                CommonMethods.showtoast(getBaseContext(),"Thank you for registering.");
                Intent in = new Intent(RegisterGMS.this,WebviewActivity.class);
                startActivity(in);
            }
        }
    }

    /**
     * Posts the decline. On success it opens the web view, unless the screen has closed at logout.
     */
    private class HttpAsyncTaskForNoThanks extends AsyncTask<String, Void, String> {
        /**
         * A new spinner is built for each task instance, and outside touches cannot cancel it.
         */
        private ProgressDialog dialog = new ProgressDialog(RegisterGMS.this,R.style.MyTheme);
        @Override
        protected void onPreExecute() {
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {

            // urls[0] is the base URL and urls[1] the decline query built by SaveNoThanks.
            return CommonMethods.GET(urls[0],urls[1]);
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (result.equals("no") || TextUtils.isEmpty(result)){
                CommonMethods.showtoast(getBaseContext(),"Please try again.");
            }
            else
            {
                CommonMethods.showtoast(getBaseContext(),"Thank you. You can register notification any time.");
                if (!isFinishing()) {
                    Intent in = new Intent(RegisterGMS.this,WebviewActivity.class);
                    startActivity(in);
                }
            }
        }
    }
}
