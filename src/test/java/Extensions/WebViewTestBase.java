package Extensions;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import RunLoop.CCreateObjectInfo;
import Services.CBinaryFile;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.RentaDex.EGamesngdwApp01.Main;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** Plays the engine's part: starts Main, creates one CRunWebView2 from its property bytes and drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public abstract class WebViewTestBase {
	/**
	 * The prefix of every script that answers through the HTMLOUT bridge.
	 */
	static final String CALL = "javascript:window.HTMLOUT.";
	CRunWebView2 web;
	WebView webView;
	PageShadow page;
	/** The last script that the page answered. */
	volatile String answered;

	@Before
	public void createObject() {
		Context app = RuntimeEnvironment.getApplication();
		// Setting up Main sets MMFRuntime.inst and its container, which createRunView places the
		// view into.
		Robolectric.buildActivity(Main.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		web = new CRunWebView2();
		web.ho = new CExtension();
		// The properties hold width 320 and height 240 as little-endian shorts, followed by an int
		// 0, in 8 bytes in all.
		byte[] properties = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 320).putShort((short) 240).putInt(0).array();
		web.createRunView(new CBinaryFile(properties), new CCreateObjectInfo(), 0);
		webView = (WebView) web.view;
		page = Shadow.extract(webView);
	}

	void act(int num, Object... params) {
		web.action(num, new CActExtension(params));
	}

	boolean condition(int num) {
		return web.condition(num, new CCndExtension());
	}

	CValue expression(int num, CValue... params) {
		// Parameters are set before evaluation; each getExpParam call takes the next one in order.
		web.ho.setExpParams(params);
		return web.expression(num);
	}

	/** Plays the page: another thread waits for the next script that calls HTMLOUT back and answers through the bridge, as a device's WebView does. */
	void pageAnswers(String value) {
		PageShadow.scripts.clear();
		new Thread(() -> {
			try {
				String url;
				// Scripts that don't call HTMLOUT are skipped; if none arrives within 2 seconds,
				// nothing is answered.
				do {
					url = PageShadow.scripts.poll(2, TimeUnit.SECONDS);
				} while (url != null && !url.startsWith(CALL));
				if (url != null) {
					answered = url;
					// The method name is the text between CALL and the first '(', for example
					// ExecuteIntValue.
					callBridge(url.substring(CALL.length(), url.indexOf('(')), value);
				}
			} catch (ReflectiveOperationException | InterruptedException e) {
				throw new AssertionError(e);
			}
		}).start();
	}

	/** The page calls a method of the registered HTMLOUT object; the bridge lets it reach annotated methods only. */
	void callBridge(String name, String value) throws ReflectiveOperationException {
		Object bridge = page.getJavascriptInterface("HTMLOUT");
		Method method = bridge.getClass().getMethod(name, String.class);
		// Methods without @JavascriptInterface are skipped without any error.
		if (method.isAnnotationPresent(JavascriptInterface.class)) {
			method.setAccessible(true);
			method.invoke(bridge, value);
		}
	}

	/** A page starts and finishes loading; the page answers its width. */
	void finishPage(String url) {
		WebViewClient client = page.getWebViewClient();
		client.onPageStarted(webView, url, null);
		// The answering thread starts before onPageFinished so that it is waiting when the width
		// script is queued.
		pageAnswers("980");
		client.onPageFinished(webView, url);
	}
}
