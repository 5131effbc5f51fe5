/*
 * Puts the shared configuration into system properties, then starts the Spring context from
 * cortex-test.xml once, when the class is first touched; test classes force this by reading
 * CONTEXT in their static blocks. request builds a GET request for /page from 10.0.0.1. render
 * runs a body tag's start and end on a mock page for that request and returns the response text.
 */
package com.dianping.neocortex;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.http.Cookie;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

/**
 * Settings as system properties (the config client's stand-in reads them), the Spring context
 * with cortex:config on H2, and tags run on a mock page.
 */
public final class TestSupport {

	/**
	 * Assigned only after every property below is set, so beans built by the context see those
	 * values. One context serves all test classes in the run.
	 */
	public static final ClassPathXmlApplicationContext CONTEXT;

	static {
		String ns = "neocortex-4j.static.";
		String[][] settings = { { ns + "jsResourceServer", "js.test" }, { ns + "cssResourceServer", "css.test" },
				{ ns + "imgResourceServer", "[['img.test']]" }, { "StaticServers", "s.test" },
				{ "ImageServers", "i.test" }, { ns + "resourceServer.tmpl", "//r{n}.c{i}.test" },
				{ ns + "path.hash.number", "1" }, { ns + "ip.hash.number", "1" }, { ns + "publishDir", "/mod" },
				{ ns + "comboDir", "/concat" }, { ns + "loader.script", "neuron@2.1.0" },
				{ ns + "loader.content", "<script>neuron</script>" }, { ns + "old.js.framework", "<script>old</script>" },
				{ ns + "needCompress", "true" }, { ns + "needCombo", "true" }, { ns + "useMD5", "true" },
				{ ns + "combo.redundant", "false" }, { ns + "combo.configFn", "fn" }, { ns + "perf.rate", "0" },
				{ "neocortex-4j.analyze.log.url", "" }, { "neocortex-4j.analyze.queue.size", "1" },
				{ "neocortex-4j.analyze.profile.rate", "100" }, { "avatar-biz.IPHttpHeader", "X-Real-IP" } };
		for (String[] s : settings) {
			System.setProperty(s[0], s[1]);
		}
		CONTEXT = new ClassPathXmlApplicationContext("cortex-test.xml");
	}

	private TestSupport() {
	}

	public static MockHttpServletRequest request(Cookie... cookies) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/page");
		request.setRemoteAddr("10.0.0.1");
		// Cookies are set only when some are given, so a call without cookies leaves the mock's
		// cookie list untouched.
		if (cookies.length > 0) {
			request.setCookies(cookies);
		}
		return request;
	}

	/**
	 * Runs the tag on a page of the request, with the body when one is given, and returns what it
	 * wrote.
	 */
	public static String render(MockHttpServletRequest request, BodyTagSupport tag, String body) {
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockPageContext page = new MockPageContext(null, request, response);
		// The tag writes through this page's writer, so the page must be set before doStartTag.
		tag.setPageContext(page);
		try {
			tag.doStartTag();
			if (body != null) {
				// The body is attached after doStartTag and before doEndTag, as a JSP container
				// would buffer it, so doEndTag can read it.
				tag.setBodyContent(new MockBodyContent(body, response));
			}
			tag.doEndTag();
			// Flushing moves what the tag wrote on the page's writer into the response before its
			// content is read.
			page.getOut().flush();
			return response.getContentAsString();
		} catch (JspException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String render(MockHttpServletRequest request, BodyTagSupport tag) {
		return render(request, tag, null);
	}
}
