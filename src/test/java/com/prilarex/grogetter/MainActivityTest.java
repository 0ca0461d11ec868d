/*
 * Robolectric tests that drive MainActivity through its WebViewClient, the same way its page does.
 * Each test feeds links of the form "jscall:command:encodedJson" to the client. It then checks two
 * things: the javascript:buildPage(...) URL the activity loads in reply, and the Favorites.json
 * and Notes.json files under GrowGetterData. setUp builds a fresh activity before every test, so
 * each test saves its own data before retrieving it.
 */
package com.prilarex.grogetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The asset page the activity loads at start, also used below as the earlier history entry.
	 */
	private static final String Splash = "file:///android_asset/splash.htm";
	private MainActivity activity;
	private WebView webView;

	@Before
	public void setUp() {
		// setup() runs the activity's lifecycle through to resumed, so the WebView has already
		// loaded Splash when a test begins.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = activity.findViewById(R.id.activity_main_webview);
	}

	// sends a link as the page does and returns what the WebView loads last
	private String send(String command, String json) throws Exception {
		// The JSON is URL-encoded so its colons and quotes cannot be taken for the command
		// separator; {"phid":"1"} becomes %7B%22phid%22%3A%221%22%7D.
		String url = "jscall:" + command + ":" + URLEncoder.encode(json, "UTF-8");
		// The client's return value is ignored; the last loaded URL is only meaningful after a
		// retrieve command, which answers by loading buildPage.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		return shadowOf(webView).getLastLoadedUrl();
	}

	private File stored(String filename) {
		// Directory and file names the activity writes its lists to, checked to see when a file is
		// deleted.
		return new File(activity.getFilesDir(), "GrowGetterData/" + filename);
	}

	@Test
	public void startsFullScreenOnItsPage() throws Exception {
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(Splash, shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		InputStream page = activity.getAssets().open("splash.htm");
		assertTrue(page.read() != -1);
		page.close();
	}

	@Test
	public void savedFavoritesAreListedOnce() throws Exception {
		send("savefav", "{\"phid\":\"1\",\"name\":\"Basil\"}");
		send("savefav", "{\"phid\":\"2\",\"name\":\"Mint\"}");
		send("savefav", "{\"phid\":\"1\",\"name\":\"Basil again\"}");
		// A second save with phid 1 leaves the first entry "Basil" in place, and the list arrives
		// as one escaped JSON string argument.
		assertEquals("javascript:buildPage(\"[{\\\"phid\\\":\\\"1\\\",\\\"name\\\":\\\"Basil\\\"},"
				+ "{\\\"phid\\\":\\\"2\\\",\\\"name\\\":\\\"Mint\\\"}]\")", send("retrievefav", "{}"));
	}

	@Test
	public void aNewNoteReplacesTheOld() throws Exception {
		send("savefav", "{\"phid\":\"1\",\"name\":\"Basil\"}");
		send("savenote", "{\"phid\":\"1\",\"note\":\"water daily\"}");
		send("savenote", "{\"phid\":\"1\",\"note\":\"full sun\"}");
		// retrievefavnote passes favorites first and notes second; the later note for phid 1
		// replaced the earlier one.
		assertEquals("javascript:buildPage(\"[{\\\"phid\\\":\\\"1\\\",\\\"name\\\":\\\"Basil\\\"}]\","
				+ "\"[{\\\"phid\\\":\\\"1\\\",\\\"note\\\":\\\"full sun\\\"}]\")", send("retrievefavnote", "{}"));
	}

	@Test
	public void removingANoteKeepsTheFavorite() throws Exception {
		send("savefav", "{\"phid\":\"1\",\"name\":\"Basil\"}");
		send("savenote", "{\"phid\":\"1\",\"note\":\"full sun\"}");
		send("removenote", "{\"phid\":\"1\"}");
		// Removing the only note deletes Notes.json, and the notes argument becomes an empty
		// string while the favorite stays.
		assertFalse(stored("Notes.json").exists());
		assertEquals("javascript:buildPage(\"[{\\\"phid\\\":\\\"1\\\",\\\"name\\\":\\\"Basil\\\"}]\",\"\")",
				send("retrievefavnote", "{}"));
	}

	@Test
	public void removingAFavoriteDropsItsNote() throws Exception {
		send("savefav", "{\"phid\":\"1\",\"name\":\"Basil\"}");
		send("savefav", "{\"phid\":\"2\",\"name\":\"Mint\"}");
		send("savenote", "{\"phid\":\"1\",\"note\":\"full sun\"}");
		send("savenote", "{\"phid\":\"2\",\"note\":\"shade\"}");
		// Removing a favorite also drops the note with the same phid, leaving phid 2's entries
		// untouched.
		send("removefav", "{\"phid\":\"1\"}");
		assertEquals("javascript:buildPage(\"[{\\\"phid\\\":\\\"2\\\",\\\"name\\\":\\\"Mint\\\"}]\","
				+ "\"[{\\\"phid\\\":\\\"2\\\",\\\"note\\\":\\\"shade\\\"}]\")", send("retrievefavnote", "{}"));
		send("removefav", "{\"phid\":\"2\"}");
		// Removing the last favorite deletes the file, so both buildPage arguments are empty.
		assertFalse(stored("Favorites.json").exists());
		assertEquals("javascript:buildPage(\"\",\"\")", send("retrievefavnote", "{}"));
	}

	@Test
	public void otherLinksOpenInTheWebViewAndBackReturns() throws Exception {
		String other = "file:///android_asset/other.htm";
		// A link without the jscall prefix is loaded in the WebView itself.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, other);
		assertEquals(other, shadowOf(webView).getLastLoadedUrl());
		// Two history entries let the first back press return to Splash without closing; the
		// second, with nothing left to go back to, finishes the activity.
		shadowOf(webView).pushEntryToHistory(Splash);
		shadowOf(webView).pushEntryToHistory(other);
		activity.onBackPressed();
		assertEquals(Splash, webView.getUrl());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aFavoriteWithoutAnIdIsNotStored() throws Exception {
		// A favorite without phid is not written, so retrievefav gets an empty string.
		send("savefav", "{\"name\":\"Basil\"}");
		assertFalse(stored("Favorites.json").exists());
		assertEquals("javascript:buildPage(\"\")", send("retrievefav", "{}"));
	}
}
