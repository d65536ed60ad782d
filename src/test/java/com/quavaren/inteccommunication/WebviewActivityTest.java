/*
 * Drives WebviewActivity under Robolectric after logIn() and checks three things: what its WebView
 * was told to load, what its WebViewClient does with links, errors and the back key, and what the
 * JavaScript object registered as "Android" does when the page calls it. Every test builds the
 * screen through portalView, so each one starts logged in. The helpers web and bridge reach the
 * shadowed WebView and that object. Gallery is a content provider whose only row is the path
 * carried in the URI's "path" parameter, so each pick can name any file. Uploads are compared byte
 * for byte with what lands under portal.uploads.
 */
package com.quavaren.inteccommunication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest extends PortalTestBase {

  /** The gallery: answers the path of the picked file, which its content URI names. */
  public static class Gallery extends ContentProvider {
    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      // Each query answers one row whose single value is the decoded "path" parameter.
      // MatrixCursor.addRow throws if the projection asks for more than one column, since the row
      // must match the column count.
      MatrixCursor cursor = new MatrixCursor(projection);
      cursor.addRow(new Object[] {uri.getQueryParameter("path")});
      return cursor;
    }

    @Override
    public String getType(Uri uri) {
      return "image/*";
    }

    /**
     * The gallery is read-only here: insert answers null, and delete and update change zero rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  private WebviewActivity portalView(Intent intent) {
    // The login comes before the open, so the activity starts with a signed-in tech.
    logIn();
    return open(WebviewActivity.class, intent);
  }

  private static ShadowWebView web(Activity screen) {
    // Only the view with id webView1 is inspected. Its shadow records loaded URLs, the client and
    // the JavaScript interfaces.
    return shadowOf((WebView) screen.findViewById(R.id.webView1));
  }

  private static WebviewActivity.WebAppInterface bridge(WebviewActivity screen) {
    // This is the object the page reaches under the name "Android", cast to the activity's bridge
    // type.
    return (WebviewActivity.WebAppInterface) web(screen).getJavascriptInterface("Android");
  }

  @Test
  public void eachWayInLoadsItsPortalPage() {
    String pages = CommonMethods.postwaitUrl;
    Intent plain = new Intent(app, WebviewActivity.class);
    // With no extras the activity loads home.aspx with id 9092 and tid T7. Each extra below
    // selects another page, and ChatID is passed on as the chat page's query.
    assertEquals(pages + "home.aspx?id=9092&tid=T7", web(portalView(plain)).getLastLoadedUrl());
    // goto=home leads to LogRequest.aspx, not to home.aspx.
    assertEquals(pages + "LogRequest.aspx?id=9092&tid=T7", web(portalView(new Intent(plain).putExtra("goto", "home"))).getLastLoadedUrl());
    assertEquals(pages + "notification.htm", web(portalView(new Intent(plain).putExtra("gcm", "1"))).getLastLoadedUrl());
    assertEquals(pages + "Chat.html?ChatID=C4", web(portalView(new Intent(plain).putExtra("chat", "1").putExtra("ChatID", "C4"))).getLastLoadedUrl());
    assertEquals(pages + "received_chat.html?ChatID=C5", web(portalView(new Intent(plain).putExtra("receivedchat", "1").putExtra("ChatID", "C5"))).getLastLoadedUrl());
    assertEquals(pages + "teamnotification.htm", web(portalView(new Intent(plain).putExtra("gcmteamnotify", "1"))).getLastLoadedUrl());
    // Fetches the chat page from the portal directly, to show that the ChatID reaches it.
    assertTrue(CommonMethods.GET(pages, "Chat.html?ChatID=C4").contains("C4"));
  }

  @Test
  public void linksErrorsAndBackKey() throws Exception {
    WebviewActivity screen = portalView(new Intent(app, WebviewActivity.class));
    WebView view = screen.findViewById(R.id.webView1);
    WebViewClient client = web(screen).getWebViewClient();

    String portalPage = CommonMethods.postwaitUrl + "Chat.html?ChatID=C1";
    // A link under postwaitUrl stays inside the WebView: the client claims it by returning true
    // and loads it itself.
    assertTrue(client.shouldOverrideUrlLoading(view, portalPage));
    assertEquals(portalPage, web(screen).getLastLoadedUrl());
    // Any other address is handed to the system as an ACTION_VIEW intent carrying the same URL.
    client.shouldOverrideUrlLoading(view, "https://elsewhere.example/page");
    Intent outside = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, outside.getAction());
    assertEquals("https://elsewhere.example/page", outside.getDataString());

    // A host-lookup failure on a page sends the user to NoNetworkActivity.
    client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", portalPage);
    assertStarted(NoNetworkActivity.class);

    // While the WebView has history, back steps it back once instead of leaving.
    web(screen).setCanGoBack(true);
    screen.onBackPressed();
    assertEquals(1, web(screen).getGoBackInvocations());
    web(screen).setCanGoBack(false);
    // Without history, the first press only shows a toast. The second press, right after, starts
    // LoginActivity with EXIT set to true.
    assertEquals("Press back again to exit.", toastAfter(screen::onBackPressed));
    screen.onBackPressed();
    assertTrue(assertStarted(LoginActivity.class).getBooleanExtra("EXIT", false));
  }

  @Test
  public void bridgeShowsToastsAndRedirects() throws Exception {
    WebviewActivity screen = portalView(new Intent(app, WebviewActivity.class));
    WebviewActivity.WebAppInterface bridge = bridge(screen);

    assertEquals("Saved", toastAfter(() -> bridge.showToast("Saved")));
    bridge.RedirectMyProfile();
    assertStarted(MyprofileActivity.class);
    // DownLoadApp opens an ACTION_VIEW intent.
    bridge.DownLoadApp();
    assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    // RedirectLogin starts RegisterGMS and also clears the stored techid to "".
    bridge.RedirectLogin();
    assertStarted(RegisterGMS.class);
    assertEquals("", CommonMethods.LoadPreferences("techid", app));
  }

  @Test
  public void galleryAnswerGoesToThePageByTypeAndSize() throws Exception {
    WebviewActivity screen = portalView(new Intent(app, WebviewActivity.class));
    WebviewActivity.WebAppInterface bridge = bridge(screen);
    Robolectric.setupContentProvider(Gallery.class, "gallery");
    File folder = Files.createTempDirectory("gallery").toFile();
    File photo = new File(folder, "site photo.jpg");
    Files.write(photo.toPath(), new byte[] {1, 2, 3});
    File notes = new File(folder, "notes.txt");
    Files.write(notes.toPath(), new byte[] {4});
    File large = new File(folder, "large.png");
    try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
      // The file is exactly 5 * 1024 * 1024 = 5,242,880 bytes, and the activity still rejects it
      // with the toast checked below.
      file.setLength(5 * 1024 * 1024);
    }

    // An image goes to the page as GetJobImagePath(full path, the div id given to
    // SelectImageFromGalery, file name), with the space in "site photo.jpg" kept as is.
    assertEquals("javascript:GetJobImagePath('" + photo + "','div3','site photo.jpg')", pick(screen, bridge, photo));
    // notes.txt is not taken as an image, so the page gets 'notimage' with an empty div and an
    // empty name.
    assertEquals("javascript:GetJobImagePath('notimage','','')", pick(screen, bridge, notes));
    assertEquals("file size is greater than 5mb.", toastAfter(() -> pick(screen, bridge, large)));
  }

  private String pick(WebviewActivity screen, WebviewActivity.WebAppInterface bridge, File file) {
    bridge.SelectImageFromGalery("div3");
    ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(302, chooser.requestCode);
    Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_PICK + " image/*", pick.getAction() + " " + pick.getType());
    // appendQueryParameter encodes the path, for example the space in "site photo.jpg", and
    // getQueryParameter in Gallery decodes it back.
    Uri answer = Uri.parse("content://gallery/images/1").buildUpon().appendQueryParameter("path", file.getPath()).build();
    shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(answer));
    return web(screen).getLastLoadedUrl();
  }

  @Test
  public void uploadJobImagesPostsEachFileToThePortal() throws Exception {
    WebviewActivity screen = portalView(new Intent(app, WebviewActivity.class));
    WebviewActivity.WebAppInterface bridge = bridge(screen);
    File folder = Files.createTempDirectory("photos").toFile();
    File front = new File(folder, "front_1.jpg");
    // The bytes include CR, LF and zero, so any text conversion during upload would break the
    // byte-for-byte comparison.
    Files.write(front.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 13, 10, 0, 45});
    File back = new File(folder, "back.png");
    Files.write(back.toPath(), new byte[] {(byte) 0x89, 80, 78, 71});

    // Paths are joined with '|'. The answer here is the last file's name, back.png.
    assertEquals("back.png", bridge.UploadJobImages(front + "|" + back, "J5"));
    // The portal stores each file under its job id, as J5/NAME.
    assertArrayEquals(Files.readAllBytes(front.toPath()), Files.readAllBytes(portal.uploads.resolve("J5/front_1.jpg")));
    assertArrayEquals(Files.readAllBytes(back.toPath()), Files.readAllBytes(portal.uploads.resolve("J5/back.png")));
  }
}
