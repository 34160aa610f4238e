package Extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Expressions.CValue;
import Runtime.MMFRuntime;
import android.content.Intent;
import android.webkit.WebViewClient;
import org.junit.Test;

public class PageScriptTest extends WebViewTestBase {
	@Test
	public void linksFollowInMode0AndOpenTheDialerOrMailOtherwise() {
		WebViewClient client = page.getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost/next.html"));
		assertTrue(condition(CRunWebView2.ONNAVIGATE));
		assertFalse(condition(CRunWebView2.ONNAVIGATE));

		act(CRunWebView2.SETNAVMODE, 1);
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5551234"));
		Intent dial = shadowOf(MMFRuntime.inst).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5551234", dial.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:player@example.com"));
		Intent chooser = shadowOf(MMFRuntime.inst).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("player@example.com", send.getStringExtra(Intent.EXTRA_EMAIL));
		assertFalse(condition(CRunWebView2.ONNAVIGATE));
	}

	@Test
	public void scriptResultsComeBackThroughTheBridge() throws Exception {
		finishPage("http://localhost/page.html");
		pageAnswers("5");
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
		assertEquals("Ready", expression(CRunWebView2.GETSTATUSSTR).getString());
		assertEquals(CALL + "GetStatus(window.status);", answered);
		assertTrue(condition(CRunWebView2.ONSTATUSCHANGE));
		assertFalse(condition(CRunWebView2.ONSTATUSCHANGE));
		pageAnswers("bob");
		assertEquals("bob", expression(CRunWebView2.GETFORMITEM, new CValue("user")).getString());

		assertEquals("", expression(CRunWebView2.GETEXECUTESNIPPET).getString());
		callBridge("Execute", "42");
		assertEquals("42", expression(CRunWebView2.GETEXECUTESNIPPET).getString());
	}
}
