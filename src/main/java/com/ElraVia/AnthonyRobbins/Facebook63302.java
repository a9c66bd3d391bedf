/*
 * Shows one web page in a WebView inside a toolbar activity, and routes each link to the page, to
 * another app chosen by URL scheme, or to an external browser. onCreate sets up the WebView,
 * attaches the chrome client, the page client and a download listener, then picks a start URL from
 * an intent extra, saved state or a string resource. The page client's start and finish callbacks
 * toggle pageLoading and swap a progress bar in and out of the refresh menu item. A geolocation
 * prompt parks its callback and origin in fields until onRequestPermissionsResult answers it, and
 * pause and resume are forwarded to the WebView along with stopping and starting cookie sync.
 */
package com.ElraVia.AnthonyRobbins;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook63302 extends AndromoActivity {
	//==============================================================================
	//  Activity members
	//==============================================================================
    private static AndromoActivity.FeatureChecker featureChecker = new AndromoActivity.FeatureChecker();
    /**
     * Holds -1 until onCreate resolves a theme, and is only resolved while it still holds -1.
     */
    int themeId = -1;
	/**
	 * When true, any link not claimed by a download or scheme rule leaves the app instead of
	 * loading in the WebView; asset URLs are the exception.
	 */
	private boolean openExternally = false;
	/**
	 * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu built
	 * during a load still shows the spinner.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and whether a page's location prompt
	 * can ever be granted.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Feeds the built-in zoom, zoom support, overview mode and wide viewport settings together, so
	 * one flag turns all of them on or off.
	 */
	private boolean zoomEnabled = true;

	//==============================================================================
	//  Inner Classes
	//==============================================================================
    private final class ChromeClient extends WebChromeClient {

    	@Override
    	public void onExceededDatabaseQuota(String url, 
    				String databaseIdentifier, 
    				long currentQuota, 
    				long estimatedSize, 
    				long totalUsedQuota, 
    				WebStorage.QuotaUpdater quotaUpdater) {
	        // Grants double the estimated size, so an estimate of 5 MB yields a 10 MB quota.
	        quotaUpdater.updateQuota(estimatedSize * 2);
    	}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
			// With geolocation on, an existing grant answers at once; otherwise the answer is
			// deferred to a rationale dialog or to the system permission request.
			if (geolocationEnabled) {
				// Ask permission from user
				final String permission = Manifest.permission.ACCESS_FINE_LOCATION;
				if (ContextCompat.checkSelfPermission(Facebook63302.this, permission) == PackageManager.PERMISSION_GRANTED) {
					// Permission already granted
					callback.invoke(origin, true, false);
				} else {
					// Need to request permission
					geoCallback = callback;
					// Kept in fields because the answer arrives later, in the dialog listeners or
					// in onRequestPermissionsResult; a second prompt before then overwrites the
					// first one's callback and origin.
					geoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook63302.this, permission)) {
						// Need to show rationale first
						String message = getString(R.string.location_permission_request);
						// Cancel denies the page's request at once, while OK goes on to the system
						// request with code 1, which onRequestPermissionsResult matches in its
						// case 1.
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										final String[] permissions = { permission };
										ActivityCompat.requestPermissions(Facebook63302.this, permissions, 1);
										break;
								}
							}
						};
						// Dismissing the dialog without pressing a button also counts as a denial,
						// so the stored callback still gets an answer.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(Facebook63302.this);
						builder.setMessage(message);
						builder.setNegativeButton(android.R.string.cancel, listener);
						builder.setPositiveButton(android.R.string.ok, listener);
						builder.setOnCancelListener(cancelListener);
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						// No rationale needed, just ask for permission
						final String[] permissions = { permission };
						ActivityCompat.requestPermissions(Facebook63302.this, permissions, 1);
					}
				}
			} else {
				// Geolocation disabled in build
				callback.invoke(origin, false, false);
			}
		}
    };

    private final class PageViewClient extends WebViewClient {
    	/**
    	 * Last URL that was loaded or handed to another app; an about:blank navigation loads this
    	 * URL again instead.
    	 */
    	String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true tells the WebView this client dealt with the URL; returning false
			// lets the WebView load it itself.
			boolean handled = false;
			// Detect file download request
			if ((url!=null) && (!url.equals(""))) {
				Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null) {
					scheme = uri.getScheme();
				}
				
				// Downloads are checked before schemes; if startDownload returns false, the URL
				// falls through to the scheme checks below.
				if (WebHelper.isDownloadUrl(url)
					&& WebHelper.startDownload(Facebook63302.this, url)) {
					// Was a file download request
					handled = true;
				} else if (scheme != null) {
					// Handle special schemes
					if (scheme.equals("tel")) {
						//--------------------
						// Telephone call
						//--------------------
				        try {
				            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				            startActivity(intent);
						    lastUrl = url;
							handled = true;
				        } catch (Exception e) {
							Toast.makeText(getApplicationContext(), 
											R.string.dialer_not_available,
											Toast.LENGTH_SHORT).show();
							// A failed dialer launch still counts as handled, so a tel URL is
							// never loaded into the page.
							handled = true;
				        }
					} else if (   (scheme.equals("mailto")) 
					    	   || (scheme.equals("geo"))
					    	   || (scheme.equals("market")) ) {
						//--------------------
						// Views
						//--------------------
				        try {
				            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				            startActivity(intent);
						    lastUrl = url;
							handled = true;
				        } catch (Exception e) {
							// With no app for the scheme, the WebView is asked to load the URL
							// itself.
							view.loadUrl(url);
						    lastUrl = url;
							handled = true;
				        }
					} else if (scheme.equals("vnd.youtube")) {
						//--------------------
						// Youtube video app content
						//--------------------
				        try {
				            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				            startActivity(intent);
						    lastUrl = url;
							handled = true;
				        } catch (Exception e) {
							view.loadUrl(url);
						    lastUrl = url;
							handled = true;
				        }
					}
				}
			}

			// If the URL was not handled, handle it in the WebView (or browser)
			if (!handled) {
				// Reached for ordinary links and for any scheme not listed above.
				if (openExternally) {
					// Open all URLs in an external application
					try {
						if (URLUtil.isAssetUrl(url)) {
							// Asset URLs always load into the WebView, which has AssetManager access
							view.loadUrl(url);
						    lastUrl = url;
							handled = true;
						} else {
							try {
								// ActivityNotFoundException means no app can open the URL, so it
								// falls back to the WebView; any other exception is caught by the
								// outer handler with the same fallback.
								WebHelper.openExternalUrl(view.getContext(), url);
							    lastUrl = url;
								handled = true;
							} catch (ActivityNotFoundException e) {
							    // Open URL in WebView instead
								view.loadUrl(url);
							    lastUrl = url;
								handled = true;
							}
						}
					} catch (Exception e) {
						// Any other error, just continue and handle it in the WebView
						view.loadUrl(url);
					    lastUrl = url;
						handled = true;
					}
				} else if (!url.equals("file:///android_asset/webkit/")) {
					// Let the WebView load the URL.
					if (!url.equals("about:blank")) {
					    view.loadUrl(url);
					    lastUrl = url;
					} else {
					    // Reload the last "proper" URL to avoid the user being
					    // stuck on a totally blank page.
						view.loadUrl(lastUrl);						
					}
					// In the non-external branch, every URL except the asset webkit folder is
					// loaded here; that one URL leaves handled false, so the WebView loads it
					// itself.
					handled = true;
				}
			}
			
			return handled;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Shows the spinner on the refresh item if the menu already exists.
			pageLoading = true;
			refreshMenuItemState();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				// Clearing the action view puts the plain refresh icon back.
				MenuItemCompat.setActionView(refreshItem, null);
			}
			// Flushes cookies after each page load, using the manager created in onCreate.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}
    }
    
	//==============================================================================
	//  Lifecycle
	//==============================================================================
    @Override
    @SuppressLint("SetJavaScriptEnabled")
	public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	if (themeId == -1) {
    		themeId = ActivityNameResolver.resolveThemeId(this);
    	}
        
        setToolbarTitle(R.string.Facebook63302_activity_title);
        // Must run before any CookieSyncManager.getInstance call in onPageFinished, onPause or
        // onResume.
        CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
    	webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
    	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	webView.getSettings().setLightTouchEnabled(true);
    	webView.getSettings().setDatabaseEnabled(true);
    	// Database files go under the app's own data directory, built from the package name.
    	webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    	webView.getSettings().setDomStorageEnabled(true);
    	// Mixed content and third-party cookie settings apply only from Lollipop on.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    	}
    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
    		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    	}
    	webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    	webView.getSettings().setDisplayZoomControls(false);
    	webView.getSettings().setSupportZoom(zoomEnabled);
    	webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    	webView.getSettings().setUseWideViewPort(zoomEnabled);
    	webView.setDownloadListener(new DownloadListener() {

    		@Override
    		public void onDownloadStart(String url, String userAgent,
    		                               String contentDisposition, String mimetype,
    		                               long contentLength) {
    		    // Offers the download to an app that can view its MIME type; without one, the URL
    		    // is opened externally.
    		    Intent i = new Intent(Intent.ACTION_VIEW);
    		    i.setDataAndType(Uri.parse(url), mimetype);
    		    try {
    		    	startActivity(i);
    		    } catch (ActivityNotFoundException e) {
    		    	// No app found for the download; open the URL externally instead.
					WebHelper.openExternalUrl(webView.getContext(), url);
    		    }
    		}
    	});
    	Intent intent = getIntent();
    	// Check for specific navigation value
    	String path = "";
    	if (intent != null) {
    		path = intent.getStringExtra("com.ElraVia.AnthonyRobbins.NAVIGATION_PAGE");
    	}
    	// Precedence is navigation extra first, then saved state, then the configured start page.
    	if (path == null || path.equals("")) {
    		// Restore the previous state if there is one
    		if (savedInstanceState != null) {
    			webView.restoreState(savedInstanceState);
    		} else {
    	    	// Load the configured start page
    			webView.loadUrl(getString(R.string.Facebook63302_webview_content));
    		}
    	} else {
    		// The extra is appended to the asset folder prefix, so it should begin with a slash; a
    		// path "/a.html" loads that file from the asset folder.
    		webView.loadUrl("file:///android_asset/Facebook63302" + path);
    	}
    	
        // Ads go into their own layout after the WebView is set up.
        AdLoader.loadAds(
        		this,
                findViewById(R.id.contentAdLayout),
                AdConfig.Placement.CONTENT);
    }    

	//==============================================================================
	//  Permissions handling
	//=============================================================================

	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Answers only when a prompt is pending; otherwise control falls through into
				// default and the base class receives the result.
				if (geoCallback != null && geoOrigin != null) {
					// An empty result array counts as denied.
					boolean granted = (grantResults.length > 0 &&
							grantResults[0] == PackageManager.PERMISSION_GRANTED);
					geoCallback.invoke(geoOrigin, granted, false);
					// Cleared after answering so a later result cannot answer the same prompt
					// twice.
					geoCallback = null;
					geoOrigin = null;
					break;
				}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	//==============================================================================
	//  Settings handling
	//=============================================================================

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook63302_activity_title);
	}

	//==============================================================================
	//  AndromoActivity overrides
	//==============================================================================
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent is reachable only when the material feature check passes.
		return featureChecker.isEnabled(this, "material");
	}
	
    // Invokes a no-argument WebView method by name via reflection, ignoring failures
    private void invokeWebViewMethod(String name) {
    	// A null WebView is skipped, and a missing method or a failed call is ignored without any
    	// effect.
    	if (webView != null) {
    		try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
    	}
    }

	//==============================================================================
	//  Navigation
	//==============================================================================
    private int pendingValue = -1;
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	//==============================================================================
	//  Menu handling
	//==============================================================================
    WebView webView;
	MenuItem refreshItem;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so the page client callbacks can swap its action view; it stays null until the menu
		// exists, which is why those callbacks check it.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			refreshMenuItemState();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Reloading triggers onPageStarted, which puts the spinner on this item.
					webView.reload();
				}
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	protected final void refreshMenuItemState() {
		// Update the refresh menu item while a page is loading
		if (refreshItem != null) {
			// A new ProgressBar is made on each call and replaces whatever action view the item
			// had.
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean handled = false;
		// Back steps through the WebView history first, and only leaves the page when there is no
		// history.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
		    handled = true;
		} else {
	        handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

    @Override
    public void onSaveInstanceState(Bundle state) {
    	// Stores the WebView history in the bundle; onCreate restores it when no navigation extra
    	// is given.
    	webView.saveState(state);
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.webview_main);
	}

    @Override
    protected void onPause() {
		super.onPause();
    	// The WebView's onPause is looked up by name and called through reflection.
    	invokeWebViewMethod("onPause");
    	// Cookie syncing stops while paused and restarts in onResume.
    	CookieSyncManager.getInstance().stopSync();
	}

	@Override
    protected void onResume() {
		super.onResume();
    	invokeWebViewMethod("onResume");
    	CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// end Activity
}
