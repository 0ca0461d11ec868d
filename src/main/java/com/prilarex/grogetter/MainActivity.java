/*
 * Shows a fullscreen WebView that starts at a bundled splash page and connects that page to the
 * on-device favorites and notes store. The page asks for storage work by navigating to a URL
 * containing "jscall". The client intercepts that URL, decodes its JSON payload and calls Info to
 * save, remove or read entries. Reads are answered by loading a javascript: URL that calls the
 * page's buildPage function with the stored JSON text.
 */
package com.prilarex.grogetter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	private WebView mWebView;
	private static final String FavoritesFile = "Favorites.json";
	private static final String NotesFile = "Notes.json";
	private static final String InfoKey = "phid";
	private static final String InfoTypeFavorites = "favorites";
	private static final String InfoTypeNotes = "notes";

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// hide the statusbar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The window feature request above has to come before this call, because Android rejects
		// feature requests once content is set.
		setContentView(R.layout.activity_main);
		
		
		mWebView = findViewById(R.id.activity_main_webview);
		mWebView.setWebViewClient( new myWebClient(this));
		// Pages are always fetched fresh rather than from the WebView cache.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(false);
		webSettings.setDomStorageEnabled(true);
		// Lets pages loaded from file URLs, such as the bundled assets, reach other file URLs, and
		// with the next setting any origin.
		webSettings.setAllowFileAccessFromFileURLs(true);
		webSettings.setAllowUniversalAccessFromFileURLs(true);
		webSettings.setBuiltInZoomControls(false);

		mWebView.loadUrl("file:///android_asset/splash.htm");

	}

	@Override
	public void onBackPressed() {
		// Back first steps through pages visited inside the WebView, and the activity closes only
		// when there is no history.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}


	public class myWebClient extends WebViewClient {
		
		protected Context context;

        public myWebClient(Context ctx) {
            context = ctx;
        }
        
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{   
			// Any URL containing "jscall" anywhere is handled as a command instead of a page to
			// show.
			if (!(url.contains("jscall"))) {
				view.loadUrl(url);
			} else {
				view.stopLoading();
				// Expects scheme:command:data. For example,
				// "jscall:savefav:%7B%22phid%22%3A%227%22%7D" gives the command "savefav" and data
				// that decodes to {"phid":"7"}. A colon left unencoded in the data would cut it
				// short.
				String[] components = url.split(":");
				String commandname = components[1];
				String data = components[2]; // decode this data

				try {
					String decodedata = URLDecoder.decode(data, "UTF-8");
					Info myFavorites = new Info(context);
					// Every command parses the payload as a JSON object, including the read
					// commands, so the page must send one even when it is unused; invalid JSON
					// skips the command.
					JSONObject tmpFav = new JSONObject(decodedata);
					if (commandname.equals("savefav")) {
						myFavorites.saveInfo(tmpFav, InfoTypeFavorites);
					}	else 	if (commandname.equals("retrievefav")) {
						String Favs = myFavorites.retrieveInfoAsString(FavoritesFile);
						// pass the stored data as a properly escaped JS string literal
						mWebView.loadUrl("javascript:buildPage("+JSONObject.quote(Favs)+")");
					}
					else	if (commandname.equals("removefav")) {
						// Removing a favorite also removes the note stored under the same key.
						myFavorites.removeInfoForKey(tmpFav.getString(InfoKey), InfoTypeFavorites);
						myFavorites.removeInfoForKey(tmpFav.getString(InfoKey), InfoTypeNotes);
					}
					else	if (commandname.equals("savenote")) {
						// saveInfo keeps an existing entry with the same key, so the old note is
						// removed first to let the new one replace it.
						myFavorites.removeInfoForKey(tmpFav.getString(InfoKey), InfoTypeNotes);
						myFavorites.saveInfo(tmpFav, InfoTypeNotes);
					}
					else	if (commandname.equals("retrievefavnote")) {
						String Favs = myFavorites.retrieveInfoAsString(FavoritesFile);
						String Notes = myFavorites.retrieveInfoAsString(NotesFile);
						// buildPage gets two quoted strings, favorites then notes, and either may
						// be "" when its file does not exist.
						mWebView.loadUrl("javascript:buildPage("+JSONObject.quote(Favs)+","+JSONObject.quote(Notes)+")");
					}
					else	if (commandname.equals("removenote")) {
						myFavorites.removeInfoForKey(tmpFav.getString(InfoKey), InfoTypeNotes);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// Returning true means WebView never loads any URL on its own; ordinary pages were
			// already loaded above.
			return true;

		}
	}



}
