/*
 * Checks the parsing and matching rules that page output builds on: module and entry strings,
 * combo rules, the resolver's load order, combo grouping, the multi-key cache helper, server-list
 * parsing and the values read from a request. Each test builds its inputs through m or plain
 * constructors and asserts the exact result, so the expected lists also serve as worked examples
 * of each rule. The static block touches the shared context first, so the system properties and
 * the Spring context exist before any test body runs.
 */
package com.dianping.neocortex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dianping.avatar.cache.CacheKey;
import com.dianping.avatar.cache.CacheService;
import com.dianping.neocortex.bean.ComboRule;
import com.dianping.neocortex.bean.CortexEntry;
import com.dianping.neocortex.bean.CortexModule;
import com.dianping.neocortex.bean.Facade;
import com.dianping.neocortex.build.FacadesCombor;
import com.dianping.neocortex.build.FacadesResolver;
import com.dianping.neocortex.configure.ConfigurableSettings;
import com.dianping.neocortex.util.MultiKeyCacheUtils;
import com.dianping.neocortex.util.RequestUtils;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The rules that the tags, services and loader output rest on.
 */
public class RulesTest {

	static {
		// Reading CONTEXT forces TestSupport's static block to run, which sets every property and
		// starts the context.
		TestSupport.CONTEXT.getId();
	}

	/**
	 * Short parser used throughout. A description without a version gets latest, as the first test
	 * shows.
	 */
	private static CortexModule m(String desc) {
		return CortexModule.fromString(desc);
	}

	/**
	 * Passes only when CortexEntry.fromString throws IllegalArgumentException. A successful parse
	 * raises AssertionError, which the catch does not swallow because it is not an
	 * IllegalArgumentException.
	 */
	private static void refused(String desc) {
		try {
			CortexEntry.fromString(desc);
			throw new AssertionError(desc + " is refused");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void modulesAndEntriesParse() {
		assertEquals(new CortexModule("a", "1.0.0"), m("a@1.0.0"));
		// A missing version and an empty one after @ both default to latest. A second @, an empty
		// name and an empty string are refused.
		assertEquals("latest", m("a").getVersion());
		assertEquals("latest", m("a@").getVersion());
		refused("a@b@c");
		refused("@1.0");
		refused("");
		// An entry without a path is the main entry, and its path is the module name with a
		// leading slash.
		CortexEntry main = CortexEntry.fromString("a@1.0.0");
		assertEquals("/a", main.getPath());
		assertTrue(main.isMainEntry());
		// The trailing space is trimmed, so the path is just /views/list and toString gives back
		// the module followed by that path.
		CortexEntry sub = CortexEntry.fromString("a@1.0.0/views/list ");
		assertEquals("/views/list", sub.getPath());
		assertFalse(sub.isMainEntry());
		assertEquals("a@1.0.0/views/list", sub.toString());
	}

	@Test
	public void comboRulesMatchRootsThenTheirDependencies() {
		ComboRule rule = new ComboRule("c@^1.0.0, a@1.0.0");
		assertFalse(rule.satisfyRoot(m("c@latest")));
		assertFalse(rule.satisfyRoot(m("c@2.0.0")));
		assertFalse(rule.satisfyDeps(m("b@1.0.5")));
		assertTrue(rule.satisfyRoot(m("c@1.2.0")));
		assertTrue(rule.satisfyDeps(m("b@1.0.5")));
		assertFalse(rule.satisfyDeps(m("b@2.0.0")));

		// Built with false, the rule still matches c but, as asserted, accepts no dependency even
		// after that match.
		ComboRule flat = new ComboRule(false, "c");
		assertTrue(flat.satisfyRoot(m("c@1.2.0")));
		assertFalse(flat.satisfyDeps(m("b@1.0.5")));
		try {
			// A range that cannot be parsed makes the constructor throw a RuntimeException with
			// exactly the message asserted below.
			new ComboRule("a@1.0.0, c@>=x<<");
			throw new AssertionError("an unparsable range rejects the rule");
		} catch (RuntimeException expected) {
			assertEquals("Invalid combo rule expression", expected.getMessage());
		}
	}

	@Test
	public void resolverOrdersDependenciesFirstAndLeavesCyclesOut() {
		Facade a = new Facade("a");
		FacadesResolver resolver = new FacadesResolver(a);
		assertEquals(Arrays.asList(m("b@1.0.5"), m("a@1.1.0")), resolver.getStaticLoadedModules());
		assertEquals(m("a@1.1.0"), a.getCortexEntry().getModule());
		assertEquals(m("c@1.2.0"), resolver.getResolvedMap().get(m("c@^1.0.0")));

		// c is a facade that the facade d needs, and c needs b.
		assertEquals(Arrays.asList(m("b@1.0.5"), m("c@1.2.0"), m("d@1.0.0")),
				new FacadesResolver(new Facade("c"), new Facade("d")).getStaticLoadedModules());
		// p resolves to a single module. The unknown facade zzz gives an empty list rather than an
		// error.
		assertEquals(Arrays.asList(m("p@1.0.0")), new FacadesResolver(new Facade("p")).getStaticLoadedModules());
		assertTrue(new FacadesResolver(new Facade("zzz")).getStaticLoadedModules().isEmpty());
	}

	/**
	 * Turns each group into a HashSet, so the comparison ignores order inside a group but still
	 * checks the order of the groups.
	 */
	private static List<HashSet<CortexModule>> combo(FacadesCombor combor, CortexModule... modules) {
		List<HashSet<CortexModule>> groups = new ArrayList<HashSet<CortexModule>>();
		for (Collection<CortexModule> group : combor.combo(Arrays.asList(modules))) {
			groups.add(Sets.newHashSet(group));
		}
		return groups;
	}

	@Test
	public void comborPutsRuleGroupsBeforeTheServiceCombos() {
		FacadesCombor combor = new FacadesCombor(false, Arrays.asList(new ComboRule(false, "a")));
		assertEquals(Arrays.asList(Sets.newHashSet(m("a@1.1.0")), Sets.newHashSet(m("b@1.0.5"), m("c@1.2.0"))),
				combo(combor, m("b@1.0.5"), m("c@1.2.0"), m("a@1.1.0")));

		// needCombo takes effect on the next call, so setting it false here splits b and c into
		// separate groups. The finally block puts back true so later tests keep combining.
		String key = "neocortex-4j.static.needCombo";
		System.setProperty(key, "false");
		try {
			assertEquals(Arrays.asList(Sets.newHashSet(m("b@1.0.5")), Sets.newHashSet(m("c@1.2.0"))),
					combo(combor, m("b@1.0.5"), m("c@1.2.0")));
			// Forcing the combo overrides needCombo=false and brings back a single group.
			combor.setForceCombo(true);
			assertEquals(Arrays.asList(Sets.newHashSet(m("b@1.0.5"), m("c@1.2.0"))),
					combo(combor, m("b@1.0.5"), m("c@1.2.0")));
		} finally {
			System.setProperty(key, "true");
		}
	}

	@Test
	public void multiKeyCacheServesRepeatedKeysFromTheCache() {
		// Records each batch handed to the loader, so the test can see which keys missed the
		// cache.
		final List<Collection<String>> loads = Lists.newArrayList();
		Function<String, CacheKey> key = new Function<String, CacheKey>() {
			@Override
			public CacheKey apply(String input) {
				return new CacheKey("test", input);
			}
		};
		Function<Collection<String>, Map<String, String>> load = new Function<Collection<String>, Map<String, String>>() {
			@Override
			public Map<String, String> apply(Collection<String> input) {
				loads.add(Sets.newHashSet(input));
				Map<String, String> values = Maps.newHashMap();
				for (String s : input) {
					// none gets no value, so the loader's map simply lacks that key.
					if (!s.equals("none")) {
						values.put(s, s.toUpperCase());
					}
				}
				return values;
			}
		};
		// A fresh in-memory cache. The first call loads a and b and fills it with them.
		CacheService cache = new CacheService();
		MultiKeyCacheUtils.get(Arrays.asList("a", "b"), key, load, cache);
		// Only c and none miss, so the second batch holds just those two. none is still a key of
		// the result, mapped to null, so a key the loader has no value for is reported rather than
		// dropped.
		Map<String, String> second = MultiKeyCacheUtils.get(Arrays.asList("a", "b", "c", "none"), key, load, cache);
		assertEquals(Arrays.asList(Sets.newHashSet("a", "b"), Sets.newHashSet("c", "none")), loads);
		assertEquals("A", second.get("a"));
		assertEquals("C", second.get("c"));
		assertTrue(second.containsKey("none"));
		assertNull(second.get("none"));
	}

	@Test
	public void serversParseInEachForm() {
		// Servers parse from a comma list with optional quotes, a bracketed list or a list of
		// lists. A flat form gives one group, and blank input gives no groups.
		assertArrayEquals(new String[][] { { "a", "b" } }, ConfigurableSettings.parseServers(" a , 'b'"));
		assertArrayEquals(new String[][] { { "a", "b" } }, ConfigurableSettings.parseServers("['a', \"b\"]"));
		assertArrayEquals(new String[][] { { "a", "b" }, { "c" } },
				ConfigurableSettings.parseServers("[['a','b'], [c]]"));
		assertEquals(0, ConfigurableSettings.parseServers(" ").length);
	}

	@Test
	public void requestsGiveCookiesUserIpProtocolAndBrowser() {
		MockHttpServletRequest request = TestSupport.request(new Cookie("CORTEX_PATH", "localhost%3A8080%2Fstatic"),
				new Cookie("cortex_compress", " TRUE "), new Cookie("cortex_combo", "false"));
		assertEquals("http://localhost:8080/static", RequestUtils.getCortexPath(request));
		assertEquals("TRUE", RequestUtils.getCortexCompress(request));
		assertEquals("false", RequestUtils.getCortexCombo(request));
		// A lower-case cortex_path cookie pointing at another host gives null, as does a request
		// without cookies.
		assertNull(RequestUtils.getCortexPath(TestSupport.request(new Cookie("cortex_path", "evil.test/x"))));
		assertNull(RequestUtils.getCortexPath(TestSupport.request()));

		// The IP comes from the remote address when the X-Real-IP header, named by
		// avatar-biz.IPHttpHeader, is absent or unknown. A null request gives 0.0.0.0.
		assertEquals("10.0.0.1", RequestUtils.getUserIP(request));
		request.addHeader("X-Real-IP", "unknown");
		assertEquals("10.0.0.1", RequestUtils.getUserIP(request));
		MockHttpServletRequest proxied = TestSupport.request();
		proxied.addHeader("X-Real-IP", "10.9.9.9");
		assertEquals("10.9.9.9", RequestUtils.getUserIP(proxied));
		assertEquals("0.0.0.0", RequestUtils.getUserIP(null));

		// The protocol follows the request scheme.
		assertEquals("http", RequestUtils.getProtocol(request));
		request.setScheme("https");
		assertEquals("https", RequestUtils.getProtocol(request));

		// Only an MSIE version below 10 counts, matched regardless of case. msie 8.0 passes, while
		// MSIE 10.0 and a missing User-Agent do not.
		assertFalse(RequestUtils.isIEAndLessThanVersion10(request));
		request.addHeader("User-Agent", "Mozilla/4.0 (compatible; msie 8.0; Windows NT 6.1)");
		assertTrue(RequestUtils.isIEAndLessThanVersion10(request));
		proxied.addHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.2)");
		assertFalse(RequestUtils.isIEAndLessThanVersion10(proxied));
	}
}
