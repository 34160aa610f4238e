/*
 * Loads one page into a web-view object and prints the events pushed, the load-complete condition
 * and the current URL. It starts Main and builds a 640 by 480 object from property bytes. It then
 * makes the shadow run a successful load's client callbacks and loads the URL taken from the url
 * system property.
 */
import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Extensions.CExtension;
import Extensions.CRunWebView2;
import Extensions.PageShadow;
import RunLoop.CCreateObjectInfo;
import Services.CBinaryFile;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import com.RentaDex.EGamesngdwApp01.Main;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app and loads one page into a web-view object, playing the engine's part.
 * Run: mvn -B test -Dtest=WebView2Example -Durl=https://example.com/
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class WebView2Example {
	@Test
	public void loadPage() {
		Context app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(Main.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();

		CRunWebView2 web = new CRunWebView2();
		web.ho = new CExtension();
		// Two little-endian shorts give the width and height, followed by a zero int.
		byte[] properties = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 640).putShort((short) 480).putInt(0).array();
		web.createRunView(new CBinaryFile(properties), new CCreateObjectInfo(), 0);

		ShadowWebView page = shadowOf((WebView) web.view);
		// Makes the shadow fire started and finished callbacks on later loads, so LOADURL drives
		// the extension's page events.
		page.performSuccessfulPageLoadClientCallbacks();
		web.action(CRunWebView2.LOADURL, new CActExtension(System.getProperty("url", "https://example.com/")));
		// Idling the main looper runs anything the load posted before the results are printed.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Events pushed: " + web.ho.pushedEvents);
		System.out.println("On load complete: " + web.condition(CRunWebView2.ONLOADCOMPLETE, new CCndExtension()));
		System.out.println("Current URL: " + web.expression(CRunWebView2.GETCURRENTURL).getString());
	}
}
