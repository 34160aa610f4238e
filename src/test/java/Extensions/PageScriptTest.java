/*
 * Fires page callbacks through the WebViewClient and WebChromeClient that the extension
 * registered, and checks that each event makes its condition true once and sets the matching
 * expression. Script expressions are answered by pageAnswers. Its thread takes the queued HTMLOUT
 * call from PageShadow.scripts and invokes the bridge method with the answer; the test then checks
 * the value the expression returns. The tests also cover navigation modes, dial and mail links,
 * and scripts running only after a page has finished.
 */
package Extensions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Expressions.CValue;
import Runtime.MMFRuntime;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PageScriptTest extends WebViewTestBase {
	@Test
	public void pageEventsMakeTheirConditionsTrueOnce() {
		WebChromeClient chrome = page.getWebChromeClient();
		// Conditions reset on read: the first check after an event is true and the second is
		// false.
		chrome.onProgressChanged(webView, 50);
		assertTrue(condition(CRunWebView2.ONPROGRESS));
		assertFalse(condition(CRunWebView2.ONPROGRESS));
		assertEquals(50, expression(CRunWebView2.GETWEBPROG).getInt());
		// finishPage fires both start and finish and answers the width query with 980; the height
		// of 1500 comes from PageShadow.
		finishPage("https://example.com/");
		assertTrue(condition(CRunWebView2.STARTEDLOADING));
		assertFalse(condition(CRunWebView2.STARTEDLOADING));
		assertTrue(condition(CRunWebView2.ONLOADCOMPLETE));
		assertFalse(condition(CRunWebView2.ONLOADCOMPLETE));
		assertEquals(980, expression(CRunWebView2.GETWEBPAGEWIDTH).getInt());
		assertEquals(1500, expression(CRunWebView2.GETWEBPAGEHEIGHT).getInt());

		WebViewClient client = page.getWebViewClient();
		// Uses the four-argument error callback; its code becomes the error value.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://nowhere.invalid/");
		assertTrue(condition(CRunWebView2.ONERROR));
		assertFalse(condition(CRunWebView2.ONERROR));
		assertEquals(WebViewClient.ERROR_HOST_LOOKUP, expression(CRunWebView2.GETERRORVAL).getInt());
		// A link load marks a click and records the clicked URL.
		client.shouldOverrideUrlLoading(webView, "https://example.com/next.html");
		assertTrue(condition(CRunWebView2.ONWEBCLICK));
		assertFalse(condition(CRunWebView2.ONWEBCLICK));
		assertEquals("https://example.com/next.html", expression(CRunWebView2.GETLASTCLICKED).getString());

		AtomicBoolean confirmed = new AtomicBoolean();
		// onJsAlert returns true and shows a dialog with the expected title and the alert's text;
		// pressing its positive button confirms the JsResult, which the listener records.
		assertTrue(chrome.onJsAlert(webView, "https://example.com/", "Hello", new JsResult(result -> confirmed.set(result.getResult()))));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("EGamesngdwApp01", shadowOf(alert).getTitle().toString());
		assertEquals("Hello", shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the click's queued work before the result is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(confirmed.get());
	}

	@Test
	public void linksFollowInMode0AndOpenTheDialerOrMailOtherwise() {
		WebViewClient client = page.getWebViewClient();
		// In the default mode 0, an http link returns false so the WebView follows it, and
		// ONNAVIGATE fires once.
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost/next.html"));
		assertTrue(condition(CRunWebView2.ONNAVIGATE));
		assertFalse(condition(CRunWebView2.ONNAVIGATE));

		// Mode 1 intercepts tel: and mailto: links, returning true and starting an activity
		// instead.
		act(CRunWebView2.SETNAVMODE, 1);
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5551234"));
		// A tel: link starts ACTION_DIAL with the same URI.
		Intent dial = shadowOf(MMFRuntime.inst).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5551234", dial.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:player@example.com"));
		// A mailto: link is wrapped in a chooser around ACTION_SEND, with the address after
		// mailto: as the only recipient.
		Intent chooser = shadowOf(MMFRuntime.inst).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] {"player@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// Intercepted links fire no navigate condition.
		assertFalse(condition(CRunWebView2.ONNAVIGATE));
	}

	@Test
	public void scriptResultsComeBackThroughTheBridge() throws Exception {
		// Scripts run only after a page has finished, so finishPage comes first; it also answers
		// its own width query.
		finishPage("http://localhost/page.html");
		// Starts the page thread before the expression queues its script, so the answer comes back
		// through the bridge.
		pageAnswers("5");
		// Arguments go inside parentheses, so sum with 2,3 becomes sum(2,3) inside
		// ExecuteIntValue; an empty argument string leaves the bare name, as half shows.
		assertEquals(5, expression(CRunWebView2.GETCALLFUNCTIONINT, new CValue("sum"), new CValue("2,3")).getInt());
		assertEquals(CALL + "ExecuteIntValue(sum(2,3));", answered);
		pageAnswers("2.5");
		assertEquals(2.5, expression(CRunWebView2.GETCALLFUNCTIONFLOAT, new CValue("half"), new CValue("")).getDouble(), 0);
		assertEquals(CALL + "ExecuteFloatValue(half);", answered);
		pageAnswers("abc");
		assertEquals("abc", expression(CRunWebView2.GETCALLFUNCTIONSTR, new CValue("name"), new CValue("")).getString());
		pageAnswers("<body></body>");
		assertEquals("<body></body>", expression(CRunWebView2.GETHTMLSOURCE).getString());
		pageAnswers("Ready");
		// Reading the status also leaves ONSTATUSCHANGE true once.
		assertEquals("Ready", expression(CRunWebView2.GETSTATUSSTR).getString());
		assertEquals(CALL + "GetStatus(window.status);", answered);
		assertTrue(condition(CRunWebView2.ONSTATUSCHANGE));
		assertFalse(condition(CRunWebView2.ONSTATUSCHANGE));
		pageAnswers("bob");
		assertEquals("bob", expression(CRunWebView2.GETFORMITEM, new CValue("user")).getString());

		// Before the page calls Execute, the snippet result is an empty string; callBridge then
		// plays the page calling Execute directly.
		assertEquals("", expression(CRunWebView2.GETEXECUTESNIPPET).getString());
		callBridge("Execute", "42");
		assertEquals("42", expression(CRunWebView2.GETEXECUTESNIPPET).getString());
	}

	@Test
	public void runsScriptsOnlyOnceAPageHasFinished() {
		// scripts is static and shared by every test, so it is cleared first to see only what this
		// test queues.
		PageShadow.scripts.clear();
		// Before a page has finished, EXECUTESNIPPET queues nothing.
		act(CRunWebView2.EXECUTESNIPPET, "startGame", "1,2");
		assertTrue(PageShadow.scripts.isEmpty());
		finishPage("https://example.com/");
		act(CRunWebView2.EXECUTESNIPPET, "startGame", "1,2");
		assertEquals("javascript:startGame(1,2)", PageShadow.scripts.pollLast());
		act(CRunWebView2.EXECUTESNIPPET, "startGame", "");
		assertEquals("javascript:startGame", PageShadow.scripts.pollLast());
		// INSERTHTML takes an element index, an index into the four insertAdjacentHTML positions,
		// and the HTML; quotes are escaped as \" and the slash of </b> as \/.
		act(CRunWebView2.INSERTHTML, 3, 2, "<b>\"Hi\"</b>");
		assertEquals("javascript:document.all[3].insertAdjacentHTML (['beforebegin','afterbegin','beforeend','afterend'][2],\"<b>\\\"Hi\\\"<\\/b>\");", PageShadow.scripts.pollLast());
		// With element 0 and position 5, outside the four positions, nothing is queued.
		act(CRunWebView2.INSERTHTML, 0, 5, "<b>Hi</b>");
		assertTrue(PageShadow.scripts.isEmpty());
	}
}
