package Extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Runtime.MMFRuntime;
import org.junit.Test;

public class CRunWebView2Test extends WebViewTestBase {
	@Test
	public void createsFromPropertiesAndDestroyTakesTheViewOut() {
		assertEquals(320, web.ho.hoImgWidth);
		assertEquals(240, web.ho.hoImgHeight);
		assertSame(MMFRuntime.inst.container, webView.getParent());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().supportZoom());
		assertNotNull(page.getJavascriptInterface("HTMLOUT"));
		assertEquals("about:blank", page.getLastLoadedUrl());
		assertEquals(1, page.getReloadInvocations());

		web.destroyRunObject(false);
		assertNull(webView.getParent());
		assertNull(web.view);
	}
}
