/*
 * Drives the web screen through Robolectric, starting it from the launcher's own list click so
 * that the real launch intent is tested. The open and shown helpers refresh screen, webView and
 * client after every launch or recreate, and the tests then call the screen's WebViewClient and
 * WebChromeClient callbacks directly in place of a real page. The tests cover which page is loaded
 * first, where links are routed, the refresh indicator, back through history, geolocation and
 * quota answers, and Up navigation on this screen and the episode screen.
 */
package com.ElraVia.AnthonyRobbins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private static final String START_PAGE = "https://m.facebook.com/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reassigned by every open and by shown after a recreate, so later assertions read the live
     * activity's views and never the destroyed one's.
     */
    private ActivityController<Facebook63302> controller;
    private Facebook63302 screen;
    private WebView webView;
    private WebViewClient client;

    /** The intent the launcher builds when the web screen's entry is tapped. */
    private Intent launcherIntent() {
        // setup() takes the launcher to resumed, so its list view exists and can be clicked.
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        // The list is the first child of the content frame; item 1 opens the web screen, as the
        // START_PAGE assertions rely on.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(1);
        // Robolectric records a started activity without launching it, so the intent is returned
        // here for open to use.
        return shadowOf(launcher).getNextStartedActivity();
    }

    private void open(Intent intent) {
        // setup() runs through resume, so the screen's first page load has already happened when
        // the assertions run.
        controller = Robolectric.buildActivity(Facebook63302.class, intent).setup();
        shown(controller.get());
    }

    private void shown(Facebook63302 activity) {
        screen = activity;
        webView = screen.findViewById(R.id.webView1);
        // The client that the screen installed on its WebView; tests call its callbacks directly,
        // as a WebView would.
        client = shadowOf(webView).getWebViewClient();
    }

    private void pressBack() {
        // Sends a full press, down then up, as a device does.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void opensTheConfiguredPageTheNavigationPageOrTheSavedState() {
        open(launcherIntent());
        assertEquals(START_PAGE, shadowOf(webView).getLastLoadedUrl());

        // Two history entries give the WebView a state to save; recreate saves and restores it,
        // and the restored screen shows the last entry instead of START_PAGE.
        shadowOf(webView).pushEntryToHistory(START_PAGE);
        shadowOf(webView).pushEntryToHistory(START_PAGE + "later");
        shown(controller.recreate().get());
        assertEquals(START_PAGE + "later", shadowOf(webView).getLastLoadedUrl());

        open(launcherIntent().putExtra("com.ElraVia.AnthonyRobbins.NAVIGATION_PAGE", "/about.html"));
        assertEquals("file:///android_asset/Facebook63302/about.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksGoToTheirAppsTheDownloadManagerOrTheWebView() {
        open(launcherIntent());
        // A true result means the screen dealt with the link itself, here by starting the dialer.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5550100"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@example.org"));
        assertEquals("mailto:a@example.org", shadowOf(screen).getNextStartedActivity().getDataString());

        // The .pdf link is queued as DownloadManager request 0, the first one recorded, and the
        // WebView stays on START_PAGE.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/files/book.pdf"));
        DownloadManager downloads = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("https://example.org/files/book.pdf",
                shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        assertEquals(START_PAGE, shadowOf(webView).getLastLoadedUrl());

        // An ordinary web link is loaded by the client into this same WebView and still reports
        // true.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/page"));
        assertEquals("https://example.org/page", shadowOf(webView).getLastLoadedUrl());
        webView.loadUrl("about:blank");
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals("https://example.org/page", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksWithoutTheirAppShowAToastOrLoadInTheWebView() {
        open(launcherIntent());
        // With checkActivities on, Robolectric throws for intents that no activity resolves, so
        // the screen's fallbacks run: a toast for tel:, and a load in the WebView for
        // vnd.youtube:.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5550100"));
        assertEquals(app.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(START_PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, "vnd.youtube:abc"));
        assertEquals("vnd.youtube:abc", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshShowsLoadingUntilThePageFinishesAndBackStepsThroughHistoryThenLeaves() {
        open(launcherIntent());
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The click only triggers the reload; the loading indicator follows the client callbacks
        // below, which are called by hand because the Robolectric WebView loads nothing.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        client.onPageStarted(webView, START_PAGE, null);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        client.onPageFinished(webView, START_PAGE);
        assertNull(refresh.getActionView());

        // With two entries the first back press goes back inside the WebView; after that goBack
        // the history no longer allows going back, so the second press finishes the screen.
        shadowOf(webView).pushEntryToHistory(START_PAGE);
        shadowOf(webView).pushEntryToHistory(START_PAGE + "later");
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        pressBack();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void geolocationIsRefusedAndTheDatabaseQuotaDoubles() {
        open(launcherIntent());
        // One-element arrays let the lambdas, which may capture only effectively final variables,
        // keep the values the callbacks get.
        final Boolean[] allowed = {null};
        final long[] quota = {0};
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.org",
                (origin, allow, retain) -> allowed[0] = allow);
        // The estimated size is 5000000 and the current quota 0; the client answers with twice the
        // estimate, 10000000.
        shadowOf(webView).getWebChromeClient().onExceededDatabaseQuota("https://example.org", "db", 0, 5000000, 0,
                newQuota -> quota[0] = newQuota);
        assertEquals(Boolean.FALSE, allowed[0]);
        assertEquals(10000000, quota[0]);
    }

    @Test
    public void upGoesToTheLauncherFromTheWebScreenAndBackFromTheEpisodeScreen() {
        open(launcherIntent());
        // A RoboMenuItem with android.R.id.home plays the Up button press.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // The episode screen is built after both services are registered with these bind actions,
        // so its binds connect to running instances.
        TestSystem system = new TestSystem();
        system.service(AudioService.class, "com.ElraVia.AnthonyRobbins.audio.action.START");
        system.service(AudioCacheService.class, "com.ElraVia.AnthonyRobbins.AudioCache.action.START");
        Podcast27947_Episode episode = Robolectric.buildActivity(Podcast27947_Episode.class).setup().get();
        assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // Up there starts nothing and only finishes, returning to whichever screen opened it.
        assertNull(shadowOf(episode).getNextStartedActivity());
        assertTrue(episode.isFinishing());
    }
}
