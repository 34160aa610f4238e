package Extensions;

import android.graphics.Color;
import android.graphics.Picture;
import android.webkit.WebView;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the renderer's part of a WebView. A javascript: URL runs in the current page on a device and
 * navigates nowhere: it is handed to the page's part (the tests) instead of being loaded.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
	/**
	 * This queue is static and shared across tests, so tests clear it before relying on its
	 * contents.
	 */
	public static final BlockingDeque<String> scripts = new LinkedBlockingDeque<>();
	int stops;
	int initialScale;

	@Implementation
	protected void loadUrl(String url) {
		// javascript: URLs are queued rather than loaded, so the URL and history stay unchanged.
		if (url.startsWith("javascript:")) {
			scripts.add(url);
		} else {
			super.loadUrl(url);
		}
	}

	@Implementation
	protected void stopLoading() {
		stops++;
	}

	@Implementation
	protected void setInitialScale(int scale) {
		initialScale = scale;
	}

	/**
	 * A fixed scale and content height let tests compute expected values, such as a scroll end of
	 * 1500 × 1.5 = 2250.
	 */
	@Implementation
	protected float getScale() {
		return 1.5f;
	}

	@Implementation
	protected int getContentHeight() {
		return 1500;
	}

	@Implementation
	protected Picture capturePicture() {
		Picture picture = new Picture();
		picture.beginRecording(8, 8).drawColor(Color.RED);
		picture.endRecording();
		return picture;
	}
}
