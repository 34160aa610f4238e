/*
 * Drives one web-view extension object, built by WebViewTestBase at 320 by 240, through its
 * actions and expressions. It checks the results on the Robolectric WebView and on PageShadow,
 * which plays the page. Tests call act or expression with a code from CRunWebView2, then read the
 * WebView's settings, scroll or layout, or the loads and scripts the shadow recorded. The shadow's
 * scripts deque is static and shared, so checks take the newest entry with pollLast.
 */
package Extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Runtime.MMFRuntime;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class CRunWebView2Test extends WebViewTestBase {
	@Test
	public void createsFromPropertiesAndDestroyTakesTheViewOut() {
		// The 320 by 240 size comes from the two little-endian shorts that the base class writes
		// into the property bytes.
		assertEquals(320, web.ho.hoImgWidth);
		assertEquals(240, web.ho.hoImgHeight);
		// Creation must have added the view to the container of the running activity.
		assertSame(MMFRuntime.inst.container, webView.getParent());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().supportZoom());
		// HTMLOUT is the name under which the bridge object is registered; pageAnswers and
		// callBridge look it up by that name.
		assertNotNull(page.getJavascriptInterface("HTMLOUT"));
		assertEquals("about:blank", page.getLastLoadedUrl());
		assertEquals(1, page.getReloadInvocations());

		// After destroy, the view must be out of the container and the view field cleared, so a
		// later setView has nothing left to remove.
		web.destroyRunObject(false);
		assertNull(webView.getParent());
		assertNull(web.view);
	}

	@Test
	public void loadsUrlHtmlBlockAndDocuments() {
		// The extension passes extra headers with the URL, and the test pins the Accept-Charset
		// value it sends.
		act(CRunWebView2.LOADURL, "https://example.com/");
		assertEquals("https://example.com/", page.getLastLoadedUrl());
		assertEquals("ISO-8859-1,utf-8;q=0.7,*;q=0.3", page.getLastAdditionalHttpHeaders().get("Accept-Charset"));
		act(CRunWebView2.BLOCKHTML, "<p>Hi</p>");
		assertEquals("<p>Hi</p>", page.getLastLoadData().data);
		assertEquals("text/html; charset=UTF-8", page.getLastLoadData().mimeType);

		// An empty document loads nothing, so no loadDataWithBaseURL call is recorded.
		act(CRunWebView2.LOADDOCDOCUMENT, "", "text/plain", "https://example.com/");
		assertNull(page.getLastLoadDataWithBaseURL());
		act(CRunWebView2.LOADDOCDOCUMENT, "<svg/>", "image/svg+xml", "https://example.com/art/");
		ShadowWebView.LoadDataWithBaseURL document = page.getLastLoadDataWithBaseURL();
		assertEquals("https://example.com/art/", document.baseUrl);
		assertEquals("<svg/>", document.data);
		assertEquals("image/svg+xml", document.mimeType);
		assertEquals("utf-8", document.encoding);
		// An empty base URL is passed on as null, not as an empty string.
		act(CRunWebView2.LOADDOCDOCUMENT, "text", "text/plain", "");
		assertNull(page.getLastLoadDataWithBaseURL().baseUrl);
	}

	@Test
	public void historyGoesBackForwardStopsAndRefreshes() {
		// Two history entries make the second the current page, so back lands on the first and
		// forward returns to the second.
		page.pushEntryToHistory("https://example.com/1");
		page.pushEntryToHistory("https://example.com/2");
		act(CRunWebView2.GOBACKWEB);
		assertEquals("https://example.com/1", webView.getUrl());
		act(CRunWebView2.GOFORWARDWEB);
		assertEquals("https://example.com/2", webView.getUrl());
		// stops counts PageShadow.stopLoading calls, and comparing against the count taken before
		// the action ignores any earlier stops.
		int stops = page.stops;
		act(CRunWebView2.STOPWEB);
		assertEquals(stops + 1, page.stops);
		// Refresh is sent as a javascript: URL, which PageShadow queues in scripts instead of
		// loading.
		act(CRunWebView2.REFRESHWEB);
		assertEquals("javascript:window.location.reload( true )", PageShadow.scripts.pollLast());
	}

	@Test
	public void placesHidesAndShowsTheView() {
		act(CRunWebView2.HIDEWEBWINDOW);
		assertEquals(View.INVISIBLE, webView.getVisibility());
		act(CRunWebView2.SHOWWEBWINDOW);
		assertEquals(View.VISIBLE, webView.getVisibility());
		// handleRunObject rebuilds the layout params from ho's x, y, width and height, so the
		// placement is read only after it runs.
		act(CRunWebView2.SETWEBXPOSITION, 30);
		act(CRunWebView2.SETWEBYPOSITION, 40);
		act(CRunWebView2.SETWEBWSIZE, 200);
		act(CRunWebView2.SETWEBHSIZE, 100);
		web.handleRunObject();
		FrameLayout.LayoutParams placement = (FrameLayout.LayoutParams) webView.getLayoutParams();
		assertEquals(30, placement.leftMargin);
		assertEquals(40, placement.topMargin);
		assertEquals(200, placement.width);
		assertEquals(100, placement.height);
	}

	@Test
	public void setsFitStorageZoomAndUserAgent() {
		WebSettings settings = webView.getSettings();
		// RESIZETOFIT takes 1 or 0, and both wide viewport and overview mode must follow it.
		act(CRunWebView2.RESIZETOFIT, 1);
		assertTrue(settings.getUseWideViewPort());
		assertTrue(settings.getLoadWithOverviewMode());
		act(CRunWebView2.RESIZETOFIT, 0);
		assertFalse(settings.getUseWideViewPort());
		assertFalse(settings.getLoadWithOverviewMode());
		// INLINEHTML5 with 0 turns DOM storage off; with 1, the database setting is on as well.
		act(CRunWebView2.INLINEHTML5, 0);
		assertFalse(settings.getDomStorageEnabled());
		act(CRunWebView2.INLINEHTML5, 1);
		assertTrue(settings.getDomStorageEnabled());
		assertTrue(settings.getDatabaseEnabled());

		// A zoom of 4.5 or -1 leaves the reload count unchanged while 2 adds one reload, so those
		// two values are ignored.
		int reloads = page.getReloadInvocations();
		act(CRunWebView2.SETZOOMWEB, 4.5f);
		act(CRunWebView2.SETZOOMWEB, -1f);
		assertEquals(reloads, page.getReloadInvocations());
		act(CRunWebView2.SETZOOMWEB, 2f);
		assertEquals(reloads + 1, page.getReloadInvocations());
		// The scale PageShadow records is read after finishPage, once a page has finished
		// following the zoom of 2.
		finishPage("https://example.com/");
		assertEquals(300, page.initialScale);

		act(CRunWebView2.SETUSERAGENT, "GameAgent/1.0");
		assertEquals("GameAgent/1.0", expression(CRunWebView2.GETUSERAGENT).getString());
	}

	@Test
	public void scrollsToXYEndAndTop() {
		// A call with x of -1 and y of 10 leaves Y at 60, so that whole call is ignored.
		act(CRunWebView2.SCROLLWEBXY, 40, 60);
		assertEquals(40, webView.getScrollX());
		assertEquals(60, webView.getScrollY());
		act(CRunWebView2.SCROLLWEBXY, -1, 10);
		assertEquals(60, webView.getScrollY());
		// The end of 2250 matches PageShadow's content height of 1500 times its scale of 1.5, with
		// X back at 0.
		act(CRunWebView2.SCROLLWEBEND);
		assertEquals(0, webView.getScrollX());
		assertEquals(2250, webView.getScrollY());
		act(CRunWebView2.SCROLLWEBTOP);
		assertEquals(0, webView.getScrollY());
	}

	@Test
	public void tellsCurrentAndNavigatedUrlAndOpticalZoom() {
		// Both URL expressions give the URL just loaded, and the optical zoom gives PageShadow's
		// fixed scale of 1.5.
		act(CRunWebView2.LOADURL, "https://example.com/start.html");
		assertEquals("https://example.com/start.html", expression(CRunWebView2.GETCURRENTURL).getString());
		assertEquals("https://example.com/start.html", expression(CRunWebView2.GETNAVIGATEDURL).getString());
		assertEquals(1.5, expression(CRunWebView2.GETWEBOPTICALZOOM).getDouble(), 0);
	}
}
