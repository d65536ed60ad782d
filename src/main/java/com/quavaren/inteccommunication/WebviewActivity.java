/*
 * Hosts the signed-in technician's web portal in a WebView and links it to native screens.
 * onCreate checks the stored techid and sends the user to login when it is missing; otherwise it
 * picks a start page from the launching intent's extras and loads it behind a spinner. The inner
 * client keeps links to the app's own hosts inside the view, hands other links to outside apps,
 * and swaps the spinner for the page as each load starts and finishes. Page scripts call the
 * "Android" bridge to show toasts, open screens, pick gallery images and upload them. A picked
 * file comes back through onActivityResult into a JavaScript callback, and jobimgdiv carries the
 * page's target from the pick request to that result.
 */
package com.quavaren.inteccommunication;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

/** this class opens the hosted URL Web page. */

@SuppressLint("SetJavaScriptEnabled")
public class WebviewActivity extends AppCompatActivity {
	
	/**
	 * Replaced with a new dialog in onPageStarted whenever none is showing, and dismissed in
	 * onPageFinished.
	 */
	private ProgressDialog dialog;
	private WebView webView;
	/**
	 * Set by SelectImageFromGalery, then read and cleared in onActivityResult, so it ties one pick
	 * request to its result.
	 */
	String jobimgdiv="";
	/**
	 * Copy of techid taken at creation, so logout can still pass it to LoginActivity after the
	 * preferences are deleted.
	 */
	String LogoutTechid="";
	String currentUrl;	
	 /**
	  * Stays true for three seconds after a first back press on the root page; a second press in
	  * that window leaves.
	  */
	 private Boolean exit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_webview);
		
		String techid=CommonMethods.LoadPreferences("techid", getApplicationContext());
		LogoutTechid=techid;
		// With no stored techid the user goes to login, and finish() keeps back navigation from
		// returning here.
		if (techid == null || TextUtils.isEmpty(techid)) {
			Intent intent = new Intent(WebviewActivity.this,
					LoginActivity.class);
			startActivity(intent);
			finish();
		} else {
	    
		dialog = new ProgressDialog(this, R.style.MyTheme);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		webView = findViewById(R.id.webView1);
		// Stays hidden until onPageFinished, so a half-rendered page is never shown.
		webView.setVisibility(View.INVISIBLE);
		webView.setWebViewClient(new myWebClient());
		WebSettings w = webView.getSettings();
		w.setJavaScriptEnabled(true);
		
		// Expose the interface to the page's JavaScript as "Android"
		webView.addJavascriptInterface(new WebAppInterface(this), "Android");
		
		// LOAD_NO_CACHE makes every page load fetch from the network.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		Intent pushIntent = getIntent();
		String url = "";

		// Extras are tested in a fixed order and the first key present wins; an intent carrying
		// both "gcm" and "chat" opens notification.htm.
		if (pushIntent.hasExtra("gcm")) {
			url = CommonMethods.postwaitUrl + "notification.htm";
			webView.loadUrl(url);
     	}else if (pushIntent.hasExtra("chat")) {
			// ChatID is appended to the query string exactly as received, with no encoding.
			String chatID = getIntent().getExtras().getString("ChatID");
			url = CommonMethods.postwaitUrl + "Chat.html?ChatID=" + chatID;
			webView.loadUrl(url);
			
		}
		else if (pushIntent.hasExtra("receivedchat")) {
			String chatID = getIntent().getExtras().getString("ChatID");
			url = CommonMethods.postwaitUrl + "received_chat.html?ChatID=" + chatID;
			webView.loadUrl(url);
			
		}
        else if (pushIntent.hasExtra("gcmteamnotify")) {
			url = CommonMethods.postwaitUrl + "teamnotification.htm";
			webView.loadUrl(url);
        }
        else if (pushIntent.hasExtra("goto")) {
	
        	// The "home" target loads the LogRequest page for this techid.
        	if (getIntent().getExtras().getString("goto").equals("home")) {
				url = CommonMethods.postwaitUrl + "LogRequest.aspx?id=9092&tid=" + techid;
				webView.loadUrl(url);
			} 
        }
 		
      else {
			// Used when no known extra is present.
			url = CommonMethods.postwaitUrl + "home.aspx?id=9092&tid=" + techid;
			webView.loadUrl(url);

		
		}
		}

	}
	@Override
	protected void onStart() {
		super.onStart();
		 // The slide animation runs each time the activity starts or becomes visible again.
		 overridePendingTransition(R.anim.anim_slide_in_left,
                 R.anim.anim_slide_out_left);
	}
	
	/**
	 * True only when there is an active network and it reports itself connected.
	 */
	public boolean isConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		if (activeInfo != null && activeInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}


	public class myWebClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (isAppUrl(url)) {
				view.loadUrl(url);
			} else {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					Log.d("WebviewActivity.this", url);
				}
			}
			return true;
		}

		private boolean isAppUrl(String url) {
			// URLs without a host, such as mailto:, give null here and go to an outside app. Other
			// hosts are compared case-insensitively with the hosts of the three configured base
			// URLs.
			String host = Uri.parse(url).getHost();
			if (host == null) {
				return false;
			}
			return host.equalsIgnoreCase(Uri.parse(CommonMethods.postwaitUrl).getHost())
					|| host.equalsIgnoreCase(Uri.parse(CommonMethods.appUrl).getHost())
					|| host.equalsIgnoreCase(Uri.parse(CommonMethods.postUrl).getHost());
		}
		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any load error opens NoNetworkActivity on top of this one.
			Intent intent = new Intent(WebviewActivity.this, NoNetworkActivity.class);
			startActivity(intent);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("WebviewActivity.this", url);
			super.onPageStarted(view, url, favicon);
			// A new spinner is created only when none is showing, so loads that start while the
			// onCreate dialog is still up reuse it.
			if (!dialog.isShowing()){
				webView.setVisibility(View.INVISIBLE);
				dialog = new ProgressDialog(
						WebviewActivity.this, R.style.MyTheme);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}

		}

		@Override
		public void onPageFinished(WebView view, String url) {

			Log.d("WebviewActivity.this", url);
			
			// The if covers only the dismiss; the animation and the reveal run after every
			// finished load.
			if (dialog.isShowing())
				dialog.dismiss();
				CommonMethods.animationrighttoleft(view);
				view.setVisibility(View.VISIBLE);
		}

	}
	public class WebAppInterface {
	    /**
	     * The activity passed in from onCreate, used for toasts.
	     */
	    Context mContext;

	    /** Instantiate the interface and set the context */
	    WebAppInterface(Context c) {
	        mContext = c;
	    }

	    /** Show a toast from the web page */
	    @JavascriptInterface
	    public void showToast(String toast) {
	        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	    }
	    
	    @JavascriptInterface
	    public void RedirectLogin() {
	    	 Toast.makeText(mContext, "Please Login to continue.", Toast.LENGTH_SHORT).show();
	    	// Clears the stored preferences, then opens RegisterGMS without finishing this
	    	// activity.
	    	CommonMethods.DeletePreference(getApplicationContext());
	    	Intent intent = new Intent(WebviewActivity.this,
					RegisterGMS.class);
			startActivity(intent);
	    }
	    @JavascriptInterface
	    public void RedirectMyProfile() {
	    	
	    	Intent intent = new Intent(WebviewActivity.this,
	    			MyprofileActivity.class);
			startActivity(intent);
	    }
	    @JavascriptInterface
	    public void SelectImageFromGalery(String divvalue) {
	    	 // Remembers the page's target for onActivityResult; the chooser uses request code
	    	 // 302.
	    	 jobimgdiv=divvalue;
	    	Intent intent = new Intent(
		            Intent.ACTION_PICK,
		            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		    intent.setType("image/*");
		     startActivityForResult(Intent.createChooser(intent, "Images from gal"), 302);
	    }
	    @JavascriptInterface
	    public void DownLoadApp() {
	    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/app.apk"));
	    	startActivity(browserIntent);
	    }
	    
	    
	    
	    @JavascriptInterface
	    public String UploadJobImages(String imagearray,String JobID) {
	    	
	    	// The result goes back to the calling script and holds only the last upload's
	    	// response. It stays empty when every entry is blank.
	    	String result="",tid=CommonMethods.LoadPreferences("techid",getApplicationContext());
	    	// The character class splits on a literal '|'. For "a.jpg| |b.png" the pieces are
	    	// "a.jpg", " " and "b.png"; the blank one is skipped, so two uploads run.
	    	String ar[]=imagearray.split("[|]");
	    	if(ar.length>0)
	    	{
	    		for(int j=0;j<ar.length;j++){
	    			if(!TextUtils.isEmpty(ar[j].trim()))
	    			{
	    				result= CommonMethods.uploadFile(CommonMethods.postUrl+"?id=9099&jid="+JobID+"&tid="+tid, ar[j].trim(), getBaseContext());
	    				
	    			}
	    		}
	    		
	    	}
			return result;
	    }
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String jsEscape(String value) {
		// Backslashes are doubled first so that the backslashes added before quotes are not
		// doubled again: it's becomes it\'s, and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		try {
			String fname = CommonMethods.imageFromGallery(resultCode, imageReturnedIntent,getBaseContext());
		// The extension is the text after the last dot, lowercased: "/x/IMG.JPG" gives "jpg". A
		// path with no dot yields the whole path, which fails the image test.
		String extension = fname.substring(fname.lastIndexOf('.')+1);
		extension=extension.toLowerCase(Locale.getDefault());
		File f=new File(fname);
		// The limit is 5 MB, or 5,242,880 bytes. Larger files only get a toast, and jobimgdiv is
		// kept.
		if(f.length() < (1024*1024*5))
		{			
		if (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png") || extension.equals("gif") 
				|| extension.equals("tiff") || extension.equals("bmp")) {
			// Calls the page's GetJobImagePath with the full path, the target div and the bare
			// file name, each escaped for single quotes.
			webView.loadUrl("javascript:GetJobImagePath('"+ jsEscape(fname) +"','"+ jsEscape(jobimgdiv) +"','"+ jsEscape(f.getName()) +"')");
			jobimgdiv="";
		}else{
			// Files with other extensions report 'notimage' with empty fields, and the target is
			// cleared the same way.
			webView.loadUrl("javascript:GetJobImagePath('notimage','','')");
			jobimgdiv="";
		}
		}
		else {
            Toast.makeText(this, "file size is greater than 5mb.", Toast.LENGTH_SHORT).show();
        }
		}catch(Exception ex){
			
		}
	}
	@Override
	public void onBackPressed() {
	
		// Back steps through web history first, then falls through to the double-press exit.
		if(webView.canGoBack())
		{
		      webView.goBack();
		}
        else if (exit) {
        	// On a second press, CLEAR_TOP with the EXIT extra goes back to LoginActivity.
        	Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intent.putExtra("EXIT", true);
    		startActivity(intent);
        } else {
            Toast.makeText(this, "Press back again to exit.",
                    Toast.LENGTH_SHORT).show();
            exit = true;
            // The Handler is created on the main thread and resets the flag after 3000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);

        }
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.webview, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.changepassword:
			Intent ch = new Intent(WebviewActivity.this,ChangePswdActivity.class);
    		startActivity(ch);
			return true;
		case R.id.feedback:
			Intent intent = new Intent(WebviewActivity.this,FeedBackActivity.class);
    		startActivity(intent);
			return true;
		case R.id.logout:
			
				// Logout clears the appUrl cookies by name, deletes preferences, then removes all
				// cookies before returning to login with EXIT and the earlier techid.
				CookieManager c = CookieManager.getInstance();
				CookieSyncManager s = CookieSyncManager.createInstance(getApplicationContext());
				clearCookieByUrl(CommonMethods.appUrl, c, s);
	    		CommonMethods.DeletePreference(getApplicationContext());
	    		CookieManager.getInstance().removeAllCookie();
	    		Intent ln = new Intent(getApplicationContext(),LoginActivity.class);
				ln.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ln.putExtra("EXIT", true);
				ln.putExtra("LogoutTechid", LogoutTechid);
				startActivity(ln);
				return true;
				
		case R.id.myprofile:
			Intent profile = new Intent(WebviewActivity.this,MyprofileActivity.class);
			startActivity(profile);
			return true;
		case R.id.NotifySettings:
			Intent notsetting = new Intent(WebviewActivity.this,NotificationSettingsActivity.class);
			startActivity(notsetting);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	
	public static void clearCookieByUrl(String url, CookieManager c, CookieSyncManager s) {
		final String host = Uri.parse(url).getHost();
		clearCookieByUrlInternal(url, c, s);
		clearCookieByUrlInternal("http://." + host, c, s);
		clearCookieByUrlInternal("https://." + host, c, s);
	}

	private static void clearCookieByUrlInternal(String url, CookieManager c, CookieSyncManager s) {
		if (TextUtils.isEmpty(url)) return;

		//遍历所有的cookie键值对
		Vector<String> keys = getCookieNamesByUrl(c.getCookie(url));
		if (keys == null || keys.isEmpty()) return;

		int length = keys.size();
		for (int i = 0; i < length; i++) {
			// Each named cookie is overwritten with the value -1 for this URL, and sync runs once
			// after the loop.
			c.setCookie(url, keys.get(i) +"=-1");
		}
		s.sync();
	}
	
	
	private static Vector<String> getCookieNamesByUrl(String cookie) {
		if (TextUtils.isEmpty(cookie)) {
			return null;
		}
 
		// "a=1; b=2; c" yields keys [a, b]; entries without '=' are skipped. Null means no keys,
		// which the caller treats as nothing to clear.
		String[] kvs = cookie.split(";");
		int length = kvs.length;
		for (int i = 0; i < length; i++) {
			kvs[i] = kvs[i].trim();
		}
 
		Vector<String> keys = new Vector<String>();
		for (int i = 0; i < length; i++) {
			if (TextUtils.isEmpty(kvs[i]) || !kvs[i].contains("=")) {
				continue;
			}
 
			// The key is the text before the first '='.
			String key = kvs[i].split("=")[0];
			keys.add(key);
		}
		if (keys.isEmpty()) {
			return null;
		}
		return keys;
	}
}
