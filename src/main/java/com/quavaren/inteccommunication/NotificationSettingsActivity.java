/*
 * Lets a signed-in technician choose how incoming notifications sound and reports that choice to
 * the server. onCreate reads the tech id and stored tone from default shared preferences,
 * pre-selects the matching radio button through BindToneRadio, and sends the user back to login
 * when no tech id is stored. On Android O and later the register button creates the notification
 * channel and opens its system settings, and the radio group is hidden. Before O the button posts
 * the checked tone through SaveGCM and HttpAsyncTask, which writes the tone to preferences only
 * after a non-empty reply other than "no". The decline button posts through SaveNoThanks and
 * HttpAsyncTaskForNoThanks, which opens the web view on success.
 */
package com.quavaren.inteccommunication;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class NotificationSettingsActivity extends AppCompatActivity {

    private Button btnDisplay;
    Button btnRegId,buttonNo;
    EditText etRegId;
    GoogleCloudMessaging gcm;
    String regid;
    /**
     * Tech id read once in onCreate; the decline button and the logout menu item both use this
     * copy rather than reading preferences again.
     */
    String tech_id="";
    String regionid="";
    String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
    private RadioGroup radioTonesGroup;
    private RadioButton radioToneButton;
    /**
     * Tone file name shared by two steps: SaveGCM sets it just before posting, and
     * HttpAsyncTask.onPostExecute persists it once the server accepts.
     */
    String notifyTone="";

    /**
     * Assigned only on Android O and later, when the register button creates the channel.
     */
    private NotificationManager mNotificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);
        btnRegId = findViewById(R.id.btnGetRegId);
        buttonNo = findViewById(R.id.buttonNo);

        TextView name=findViewById(R.id.headertext);
        // A missing key and a failed read both give an empty string, which triggers the return to
        // login below.
        tech_id = LoadPreferences("techid");
        // The stored value decides which radio button starts checked; on a first visit it is
        // empty.
        notifyTone = CommonMethods.LoadPreferences("notifytone",  getApplicationContext());
        // Must run before the checked-change listener is attached further down, because
        // BindToneRadio assigns radioTonesGroup and that registration uses it; since no listener
        // exists yet, checking a button here plays no tone.
        BindToneRadio(notifyTone);

        if (tech_id==null || TextUtils.isEmpty(tech_id)){
            // Every stored preference is removed so login starts from a blank session, and finish
            // takes this screen off the back stack.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().clear().commit();
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
            finish();
        }else{
            // For example, a stored techname of tech1 shows "Welcome tech1!", and a missing name
            // shows "Welcome !".
            name.setText("Welcome "+LoadPreferences("techname")+"!");
        }

        btnRegId.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Connectivity is checked before either branch, so an offline tap only shows a
                // toast and neither creates a channel nor posts anything.
                if (isConnected()){

                    // From Android O the sound belongs to the notification channel, so the user
                    // picks it in system settings instead of this screen's radio group.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mNotificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        // Creating a channel whose id already exists does not reset the sound or
                        // importance the user chose, so repeated taps leave earlier settings in
                        // place.
                        NotificationChannel mChannel = new NotificationChannel(getString(R.string.default_notification_channel_id), "IM Tool", NotificationManager.IMPORTANCE_HIGH);


                        mNotificationManager.createNotificationChannel(mChannel);


                        // Opens the settings page for this one channel, found by package name and
                        // the same channel id resource used to create it.
                        Intent intent = new  Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        intent.putExtra(Settings.EXTRA_CHANNEL_ID, getString(R.string.default_notification_channel_id));
                        startActivity(intent);

                    }else{

                        radioTonesGroup = findViewById(R.id.radioTones);

                        // get selected radio button from radioGroup
                        int selectedId = radioTonesGroup.getCheckedRadioButtonId();

                        // find the radiobutton by returned id
                        radioToneButton = findViewById(selectedId);

                        // The checked button's label plus ".mp3" becomes the tone name; for
                        // example, a button labelled oringz sends "oringz.mp3". BindToneRadio can
                        // reselect it on a later visit only when the result equals one of the
                        // names it tests.
                        SaveGCM(radioToneButton.getText().toString()+".mp3");
                    }


                }else{
                    CommonMethods.showtoast(getBaseContext(),"Please check your internet connection.");
                }
            }
        });

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConnected()){
                    // Sends the tech id cached in onCreate, whereas SaveGCM reads it from
                    // preferences again.
                    SaveNoThanks(tech_id);
                }else{
                    CommonMethods.showtoast(getBaseContext(),"Please check your internet connection.");
                }
            }
        });

        // Every later change of selection plays the newly chosen tone as a preview; nothing is
        // saved until the register button is pressed.
        radioTonesGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedId) {

                        radioTonesGroup = findViewById(R.id.radioTones);

                        // get selected radio button from radioGroup
                        int selectedId = radioTonesGroup.getCheckedRadioButtonId();

                        // find the radiobutton by returned id
                        radioToneButton = findViewById(selectedId);

                        // Uses the same label-plus-".mp3" rule as the register button, so the
                        // preview and the saved name agree.
                        PlayToneSound(radioToneButton.getText().toString()+".mp3");
                    }

                });

        FloatingActionButton actionButton = new FloatingActionButton.Builder(this)
                .withDrawable(getResources().getDrawable(R.drawable.add))
                .withButtonColor(Color.WHITE)
                .withGravity(Gravity.BOTTOM | Gravity.RIGHT)
                .withMargins(0, 0, 10, 10)
                .create();

        // Opens WebviewActivity with a goto extra of "home"; the options-menu Home item starts the
        // same activity without that extra.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(NotificationSettingsActivity.this,WebviewActivity.class);
                i.putExtra("goto","home");
                startActivity(i);
            }
        });
    }

    /**
     * Maps a stored tone file name to its radio button, and any other value, including the empty
     * string from a first visit, falls back to sharp. On Android O and later the group is hidden
     * and nothing is checked. It also assigns radioTonesGroup, which onCreate needs before
     * attaching the listener.
     */
    public void BindToneRadio(String notifyTone){
        radioTonesGroup = findViewById(R.id.radioTones);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            radioTonesGroup.setVisibility(View.GONE);
        }else{
            if (notifyTone.equals("sharp.mp3")){
                radioTonesGroup.check(R.id.sharp);
            }
            else if (notifyTone.equals("chimes_glassy.mp3")){
                radioTonesGroup.check(R.id.chimes_glassy);
            }
            else if (notifyTone.equals("do_not.mp3")){
                radioTonesGroup.check(R.id.do_not);
            }
            else if (notifyTone.equals("eventually.mp3")){
                radioTonesGroup.check(R.id.eventually);
            }
            else if (notifyTone.equals("oh_really.mp3")){
                radioTonesGroup.check(R.id.oh_really);
            }
            else if (notifyTone.equals("oringz.mp3")){
                radioTonesGroup.check(R.id.oringz);
            }
            else if (notifyTone.equals("paranoid.mp3")){
                radioTonesGroup.check(R.id.paranoid);
            }else{
                radioTonesGroup.check(R.id.sharp);
            }
        }

    }

    /**
     * Plays the raw resource named after the tone file; an unrecognised name plays nothing, unlike
     * BindToneRadio, which falls back to sharp. Each call creates a new MediaPlayer that starts at
     * once.
     */
    public void PlayToneSound(String tone){ radioTonesGroup = findViewById(R.id.radioTones);

        if (tone.equals("sharp.mp3")){
            MediaPlayer mp = MediaPlayer.create(NotificationSettingsActivity.this, R.raw.sharp);
            mp.start();
        }

        else if (tone.equals("chimes_glassy.mp3")){
            MediaPlayer mp = MediaPlayer.create(NotificationSettingsActivity.this, R.raw.chimes_glassy);
            mp.start();
        }

        else if (tone.equals("do_not.mp3")){
            MediaPlayer mp = MediaPlayer.create(NotificationSettingsActivity.this, R.raw.do_not);
            mp.start();

        }

        else if (tone.equals("eventually.mp3")){
            MediaPlayer mp = MediaPlayer.create(NotificationSettingsActivity.this, R.raw.eventually);
            mp.start();

        }

        else if (tone.equals("oh_really.mp3")){
            MediaPlayer mp = MediaPlayer.create(NotificationSettingsActivity.this, R.raw.oh_really);
            mp.start();

        }

        else if (tone.equals("oringz.mp3")){
            MediaPlayer mp = MediaPlayer.create(NotificationSettingsActivity.this, R.raw.oringz);
            mp.start();

        }

        else if (tone.equals("paranoid.mp3")){
            MediaPlayer mp = MediaPlayer.create(NotificationSettingsActivity.this, R.raw.paranoid);
            mp.start();
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Runs on every return to the foreground, so the slide animation is applied each time the
        // screen becomes visible, not only on first creation.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
    }

    /**
     * Registers with GCM off the main thread and hands a successful id to SaveGCM on the main
     * thread; an IOException leaves the result as "error", which shows the retry toast.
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
                // Both the "error" marker and an empty id count as failure; trimming lets a padded
                // "error" match as well.
                if (!msg.trim().equals("error") && !TextUtils.isEmpty(msg)) {
                    SaveGCM(msg);
                } else {
                    CommonMethods.showtoast(getBaseContext(), "Please try after some time.");
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Sends a tone file name. notifyTone is set before the request so that HttpAsyncTask can store
     * it on success. For example, tone "sharp.mp3" and tech id 42 give
     * "?id=9073&tone=sharp.mp3&tid=42".
     */
    public void SaveGCM(String tone){
        String tech=LoadPreferences("techid");
        notifyTone = tone;
        String postData = "?id=9073&tone="+tone+"&tid="+tech;

        new HttpAsyncTask().execute(CommonMethods.postUrl,postData);
    }

    /**
     * Records a decline for the tech id; for example, 42 gives "?id=9094&tid=42".
     */
    public void SaveNoThanks(String tech_id){
        String postData = "?id=9094&tid="+tech_id;

        new HttpAsyncTaskForNoThanks().execute(CommonMethods.postUrl,postData);
    }

    /**
     * True only when an active network exists and reports itself connected; with no active network
     * the info is null and the result is false.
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
     * Returns an empty string both for a missing key and for any exception, so callers need only
     * an emptiness check.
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

        // Returning true is what makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each navigation item starts its activity on top of this one without finishing it;
        // NotifySettings opens another copy of this same screen.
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
                // Preferences are cleared first, so the cached tech_id field is what carries the
                // id to login as LogoutTechid. FLAG_ACTIVITY_CLEAR_TOP drops the activities above
                // an existing login instance in the task.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().clear().commit();
                Intent l = new Intent(getApplicationContext(), LoginActivity.class);
                l.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                l.putExtra("EXIT",true);
                l.putExtra("LogoutTechid",tech_id);
                startActivity(l);
                return true;
        }
        // Ids not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a spinner that outside touches cannot cancel, runs CommonMethods.GET on a background
     * thread, and judges the reply on the main thread.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * The dialog is built with the task object, so each execute gets its own spinner.
         */
        private ProgressDialog dialog = new ProgressDialog(NotificationSettingsActivity.this,R.style.MyTheme);
        @Override
        protected void onPreExecute() {
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {

            // urls[0] is the base URL and urls[1] the query string, the order in which SaveGCM
            // passes them.
            return CommonMethods.GET(urls[0],urls[1]);
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // Putting the "no" literal first means a null reply reaches isEmpty instead of
            // throwing, and TextUtils.isEmpty counts null as empty.
            if ("no".equals(result) || TextUtils.isEmpty(result)){
                CommonMethods.showtoast(getBaseContext(),"Please try again.");
            }
            else
            {
                // The tone is saved only after the server accepts it, so after a failed post the
                // previous preference stays and the next visit reselects the old button.
                CommonMethods.SavePreferences("notifytone", notifyTone,  getApplicationContext());

                CommonMethods.showtoast(getBaseContext(),"Tone settings saved!");
            }
        }
    }

    /**
     * Sends the same kind of request with the same spinner as HttpAsyncTask, but stores nothing
     * locally; success thanks the user and opens the web view.
     */
    private class HttpAsyncTaskForNoThanks extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = new ProgressDialog(NotificationSettingsActivity.this,R.style.MyTheme);
        @Override
        protected void onPreExecute() {
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {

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
                // The web view is started on top of this screen, which stays in the back stack.
                Intent in = new Intent(NotificationSettingsActivity.this,WebviewActivity.class);
                startActivity(in);
            }
        }
    }
}
