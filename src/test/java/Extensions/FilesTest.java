/*
 * Checks that saving the page picture writes a JPEG, PNG or WebP file, chosen by the file name's
 * extension, with WebP for .img. It also checks that a URL download writes the served bytes and
 * pushes progress and completion, or an error carrying the HTTP status. A local HttpServer on a
 * free port serves the file, and awaitEvent polls the events the download thread pushes.
 */
package Extensions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode lets the Picture from PageShadow be drawn and compressed into real image
 * bytes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTest extends WebViewTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Saves the page to the named file in the temporary folder and returns its first length bytes,
	 * padded with zeros if the file is shorter.
	 */
	private byte[] savedPage(String name, int length) throws Exception {
		File file = new File(folder.getRoot(), name);
		act(CRunWebView2.GRABWEBIMAGE, file.getPath());
		return Arrays.copyOf(Files.readAllBytes(file.toPath()), length);
	}

	@Test
	public void savesThePageAsJpegPngOrWebp() throws Exception {
		// The leading bytes are the JPEG and PNG signatures; a WebP file holds ASCII WEBP at bytes
		// 8 to 11, after RIFF and a size.
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, savedPage("page.jpg", 2));
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, savedPage("page.png", 4));
		assertEquals("WEBP", new String(savedPage("page.img", 12), 8, 4, StandardCharsets.US_ASCII));
	}

	@Test
	public void downloadsAFileWithProgressOrFailsWith404() throws Exception {
		byte[] body = new byte[10000];
		Arrays.fill(body, (byte) 7);
		// Port 0 asks for any free port, read back below with getAddress; a backlog of 0 uses the
		// system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().equals("/level.dat")) {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				// A length of -1 sends no body, so the 404 carries only headers.
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			act(CRunWebView2.DOWNURLFILE, base + "/level.dat", folder.getRoot().getPath(), "level.dat");
			// Waits for completion before reading the file, since the download runs on another
			// thread.
			awaitEvent(CRunWebView2.ONLOADCOMPLETE);
			assertArrayEquals(body, Files.readAllBytes(new File(folder.getRoot(), "level.dat").toPath()));
			assertTrue(condition(CRunWebView2.ONPROGRESS));
			assertEquals(100, expression(CRunWebView2.GETWEBPROG).getInt());
			assertTrue(condition(CRunWebView2.ONLOADCOMPLETE));

			act(CRunWebView2.DOWNURLFILE, base + "/missing.dat", folder.getRoot().getPath(), "missing.dat");
			awaitEvent(CRunWebView2.ONERROR);
			assertTrue(condition(CRunWebView2.ONERROR));
			// The error value is the HTTP status, 404.
			assertEquals(404, expression(CRunWebView2.GETERRORVAL).getInt());
		} finally {
			// stop(0) shuts the server at once, even when an assertion has failed.
			server.stop(0);
		}
	}

	/** The download runs on a background thread; the engine sees its events when they are pushed. */
	private void awaitEvent(int code) throws InterruptedException {
		// Polls every 10 ms for up to 10 seconds; on timeout it returns without failing, and the
		// assertions that follow report the problem.
		long end = System.currentTimeMillis() + 10000;
		while (!web.ho.pushedEvents.contains(code) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
	}
}
