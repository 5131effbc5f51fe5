/*
 * Renders each JSP tag on a mock page and compares its exact output, using the servers,
 * directories and loader settings that TestSupport puts in system properties. Single resources get
 * a minified name with their digest, and lists become one combo URL. Module resources use the
 * resolved version under the module directory. facadesPage registers two facades and a combo rule
 * on a request; the placeholder tags then read them back to write the loader config, scripts and
 * stylesheets. The last test catches the analytics request on a local HTTP server and checks that
 * closing the logger ends the publisher thread.
 */
package com.dianping.neocortex.tag;

import static com.dianping.neocortex.TestSupport.render;
import static com.dianping.neocortex.TestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dianping.neocortex.TestSupport;
import com.dianping.neocortex.analyze.AnalyzePublisher;
import com.dianping.neocortex.analyze.AsyncAnalyzeLogger;
import com.dianping.neocortex.api.NeocortexBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class TagsTest {

	static {
		// Makes the shared context and properties exist before any tag runs.
		TestSupport.CONTEXT.getId();
	}

	/**
	 * Sets the four shared attributes. decorate is passed as a string, as a JSP page would pass
	 * it.
	 */
	private static <T extends AbstractStaticResourcesTag> T tag(T tag, String resource, Object resources,
			String module, boolean decorate) {
		tag.setResource(resource);
		tag.setResources(resources);
		tag.setModule(module);
		tag.setDecorate(String.valueOf(decorate));
		return tag;
	}

	@Test
	public void jsWritesStampedCombinedAndModuleScripts() {
		// A single path on the static server gets .min and the stored digest m1 inserted before
		// its extension.
		assertEquals("<script src=\"http://s.test/js/app.min.m1.js\"></script>",
				render(request(), tag(new JsTag(), "/js/app.js", null, null, true)));
		// Several files become one combo URL: each slash turns into ~, the paths are joined by
		// commas, and their digests ma,mb follow. Braces and mixed quotes in the list are
		// accepted.
		assertEquals("<script src=\"http://s.test/combos/~js~a.js,~js~b.js/ma,mb.js\"></script>",
				render(request(), tag(new JsTag(), null, "{'/js/a.js', \"/js/b.js\"}", null, true)));
		// With a module, the resource path is relative to it. a@~1.0.0 resolves to 1.0.0, and the
		// host is the resource server template with both placeholders filled as 1.
		assertEquals("<script src=\"//r1.c1.test/mod/a/1.0.0/app.min.js\"></script>",
				render(request(), tag(new JsTag(), "app.js", null, "a@~1.0.0", true)));
	}

	@Test
	public void cssWritesLinks() {
		// Stylesheets follow the same rules as scripts, and resources also accept an array of
		// paths.
		assertEquals("<link rel=\"stylesheet\" href=\"http://s.test/css/site.min.mc.css\" type=\"text/css\"/>",
				render(request(), tag(new CssTag(), "/css/site.css", null, null, true)));
		assertEquals("<link rel=\"stylesheet\" href=\"http://s.test/combos/~css~a.css,~css~b.css/mca,mcb.css\" type=\"text/css\"/>",
				render(request(), tag(new CssTag(), null, new String[] { "/css/a.css", "/css/b.css" }, null, true)));
	}

	@Test
	public void imgWritesTagAndRefusesSeveralUndecorated() {
		ImgTag img = tag(new ImgTag(), "/img/logo.png", null, null, true);
		img.setAlt("Logo");
		// Images come from the image server, which is given in the nested list form.
		assertEquals("<img src=\"http://img.test/img/logo.mi.png\" alt=\"Logo\" />", render(request(), img));
		// Several resources without decorate give no output at all.
		assertEquals("", render(request(), tag(new ImgTag(), null, "a.png,b.png", "a", false)));
	}

	@Test
	public void severalDecoratedOneByOneGiveOneTagALine() {
		// With decorate and a module, each resource gets its own tag ending in a newline. a has no
		// version, so it resolves to 1.1.0.
		assertEquals("<img src=\"//r1.c1.test/mod/a/1.1.0/a.png\" alt=\"\" />\n"
				+ "<img src=\"//r1.c1.test/mod/a/1.1.0/b.png\" alt=\"\" />\n",
				render(request(), tag(new ImgTag(), null, Arrays.asList("a.png", "b.png"), "a", true)));
	}

	@Test
	public void staticResourcePicksTemplateByTypeOrExtension() {
		// With no type, the extension picks the template. The type CSS is matched regardless of
		// case, and an undecorated font gives the bare URL.
		assertEquals("<script src=\"http://s.test/js/app.min.m1.js\"></script>",
				render(request(), tag(new StaticResourceTag(), "/js/app.js", null, null, true)));
		StaticResourceTag css = tag(new StaticResourceTag(), null, "/css/a.css,/css/b.css", null, true);
		css.setType("CSS");
		assertEquals("<link rel=\"stylesheet\" href=\"http://s.test/combos/~css~a.css,~css~b.css/mca,mcb.css\" type=\"text/css\"/>",
				render(request(), css));
		StaticResourceTag img = tag(new StaticResourceTag(), "/img/logo.png", null, null, true);
		img.setAlt("L");
		assertEquals("<img src=\"http://img.test/img/logo.mi.png\" alt=\"L\" />", render(request(), img));
		assertEquals("http://s.test/fonts/f.mf.woff",
				render(request(), tag(new StaticResourceTag(), "/fonts/f.woff", null, null, false)));
	}

	/**
	 * Every tag gets the same request, so each render adds to state the placeholders later read
	 * back. The body of a is trimmed and becomes that facade's data, while c, with no body,
	 * carries none.
	 */
	private static MockHttpServletRequest facadesPage(Cookie... cookies) {
		MockHttpServletRequest request = request(cookies);
		FacadeTag a = new FacadeTag();
		a.setMod("a");
		render(request, a, " {k: 1} ");
		FacadeTag c = new FacadeTag();
		c.setMod("c@~1.0.0");
		render(request, c, null);
		ComboRuleTag rule = new ComboRuleTag();
		rule.setRule("c@^1.0.0");
		render(request, rule);
		return request;
	}

	@Test
	public void facadesPlaceholderWritesLoaderConfigScriptsAndCalls() {
		String out = render(facadesPage(), new FacadesPlaceholderTag());
		assertTrue(out, out.startsWith("<script>neuron.config({ext: \".min.js\", path: \"\\/\\/r{n}.c1.test\\/mod\", "
				+ "loaded:[\"b@1.0.5\",\"c@1.0.0\",\"a@1.1.0\"], ranges:{"));
		assertTrue(out, out.contains("\"a\":{\"latest\":\"1.1.0\"}"));
		assertTrue(out, out.contains("\"c\":{") && out.contains("\"~1.0.0\":\"1.0.0\"") && out.contains("\"^1.0.0\":\"1.2.0\""));
		assertTrue(out, out.contains("\"a\":{\"1.1.0\":[{\"b\":\"~1.0.0\"},{\"c\":\"^1.0.0\"}]}"));
		assertTrue(out, out.contains("\"1.2.0\":[{\"b\":\"^1.0.0\"},{}]"));
		assertTrue(out, out.contains("combo:fn})</script>\n"
				+ "<script async src=\"//r1.c1.test/concat/~mod~b~1.0.5~b.min.js,~mod~c~1.0.0~c.min.js\"></script>\n"
				+ "<script async src=\"//r1.c1.test/mod/a/1.1.0/a.min.js\"></script>\n"
				+ "<script>\nfacade({mod:\"a\", data: {k: 1}});\nfacade({mod:\"c@~1.0.0\"});\n</script>"));
	}

	@Test
	public void facadesCssPlaceholderCombinesOrSplitsStylesheets() {
		// Stylesheets of the loaded modules are combined into one link by default, and c adds
		// none. A cortex_combo=false cookie splits them into one link each.
		assertEquals("<link rel=\"stylesheet\" href=\"//r1.c1.test/concat/~mod~b~1.0.5~b.min.css,"
				+ "~mod~a~1.1.0~a.min.css,~mod~a~1.1.0~a2.min.css\" type=\"text/css\"/>",
				render(facadesPage(), new FacadesCSSPlaceholderTag()));
		assertEquals("<link rel=\"stylesheet\" href=\"//r1.c1.test/mod/b/1.0.5/b.min.css\" type=\"text/css\"/>"
				+ "<link rel=\"stylesheet\" href=\"//r1.c1.test/mod/a/1.1.0/a.min.css\" type=\"text/css\"/>"
				+ "<link rel=\"stylesheet\" href=\"//r1.c1.test/mod/a/1.1.0/a2.min.css\" type=\"text/css\"/>",
				render(facadesPage(new Cookie("cortex_combo", "false")), new FacadesCSSPlaceholderTag()));
	}

	@Test
	public void contentIsWrittenAtItsPlaceholder() {
		MockHttpServletRequest request = request();
		ContentTag content = new ContentTag();
		content.setHolderid("title");
		// ContentTag writes nothing itself. It keeps its trimmed body on the request under the
		// holder id, and the placeholder with that id writes it.
		assertEquals("", render(request, content, "  Hello  "));
		ContentPlaceholderTag holder = new ContentPlaceholderTag();
		holder.setId("title");
		assertEquals("Hello", render(request, holder));
	}

	@Test
	public void domainFillsTheServerTemplate() {
		assertEquals("//r1.c1.test", render(request(), new DomainTag()));
	}

	@Test
	public void jsFrameworkWritesLoaderScriptOrContent() {
		assertEquals("<script src=\"//r1.c1.test/mod/neuron/2.1.0/neuron.min.js\" id=\"neuron-js\"></script>",
				render(request(), new JsFrameworkTag()));
		JsFrameworkTag inline = new JsFrameworkTag();
		inline.setInline(true);
		assertEquals("<script>neuron</script>", render(request(), inline));
		String key = "neocortex-4j.static.loader.script";
		System.setProperty(key, "neuron");
		try {
			assertEquals("", render(request(), new JsFrameworkTag()));
		} finally {
			System.setProperty(key, "neuron@2.1.0");
		}
	}

	@Test
	public void oldJsFrameworkWritesSnippetActiveScriptAndLoad() {
		// Writes the old.js.framework snippet, then an active script and a DP.load call for a
		// version file, both with digests.
		assertEquals("<script>old</script><script src=\"http://s.test/lib/1.0/neuron-active.min.mn.js\"></script>"
				+ "<script>DP.load(\"http://s.test/x_x/version.min.mv.js\")</script>",
				render(request(), new OldJsFrameworkTag()));
	}

	@Test
	public void builderGivesScriptUrlsOfModules() {
		// The builder gives script URLs the way the placeholder does: c and b share one combo URL,
		// while a@~1.0.0 resolves to 1.0.0 and stands alone.
		assertEquals(Arrays.asList("//r1.c1.test/concat/~mod~b~1.0.5~b.min.js,~mod~c~1.2.0~c.min.js",
				"//r1.c1.test/mod/a/1.0.0/a.min.js"),
				Arrays.asList(NeocortexBuilder.getScriptURLs(request(), "c", "a@~1.0.0").toArray()));
		try {
			NeocortexBuilder.getScriptURLs(request(), "a@b@c");
			throw new AssertionError("a malformed module is refused");
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * Finds the publisher by looking for an AnalyzePublisher frame on any live thread's stack.
	 */
	private static boolean publisherRuns() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(AnalyzePublisher.class.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void facadesPlaceholderSendsAnalytics() throws Exception {
		final BlockingQueue<String> queries = new ArrayBlockingQueue<String>(10);
		// Port 0 lets the system pick a free port, which is read back to build log.url.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			queries.offer(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8"));
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		String key = "neocortex-4j.analyze.log.url";
		System.setProperty(key, "http://localhost:" + server.getAddress().getPort() + "/a.gif");
		try {
			render(facadesPage(), new FacadesPlaceholderTag());
			// The query carries the facades, the loaded modules and the page URL as __hlh. The
			// test waits up to ten seconds for it to arrive.
			String query = queries.poll(10, TimeUnit.SECONDS);
			assertTrue(String.valueOf(query), query != null
					&& query.contains("|a,c@~1.0.0|b@1.0.5,c@1.0.0,a@1.1.0\"}")
					&& query.contains("__hlh=http://localhost/page"));
			AsyncAnalyzeLogger.close();
			// The thread may take a moment to end after close, so the check is retried for up to
			// five seconds, 50 tries of 100 ms.
			for (int i = 0; i < 50 && publisherRuns(); i++) {
				Thread.sleep(100);
			}
			assertFalse("close() ends the publisher's thread", publisherRuns());
		} finally {
			// Puts back the empty log.url that TestSupport sets.
			System.setProperty(key, "");
			server.stop(0);
		}
	}
}
