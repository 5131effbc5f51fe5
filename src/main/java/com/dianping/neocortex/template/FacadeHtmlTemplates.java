/*
 * Static HTML snippet builders for the page templates: a loader config script, stylesheet link
 * tags, async script tags and inline script blocks. Callers pass URLs and data that are already
 * resolved, and these methods only format and join them, escaping the loader's ext and path.
 */
package com.dianping.neocortex.template;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.configure.ConfigurableSettings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

class FacadeHtmlTemplates {

	private static AvatarLogger LOGGER = AvatarLoggerFactory.getLogger(FacadeHtmlTemplates.class);

	/**
	 * Filled in order with ext, path, the comma-joined loaded list, the ranges JSON, the depTree
	 * JSON and the combo config value, which is inserted as is.
	 */
	private static final String JS_LOADER_CONFIG_SCRIPT = "<script>neuron.config({ext: \"%s\", path: \"%s\", loaded:[%s], ranges:%s, depTree:%s, combo:%s})</script>\n";
	private static final String ASYNC_JS_TEMPLATE = "<script async src=\"%s\"></script>\n";
	private static final String CSS_TEMPLATE = "<link rel=\"stylesheet\" href=\"%s\" type=\"text/css\"/>";
	
	/**
	 * For IE below 10: one inline script that creates a script element per URL and inserts each at
	 * the start of head, so the last URL ends up first in the document.
	 */
	private static final String ASYNC_JS_TEMPLATE_LT_IE10 = "<script>(function(d){var h=d.getElementsByTagName('head')[0];[%s].forEach(function(u){var n=d.createElement('script');n.src=u;h.insertBefore(n,h.firstChild);});})(document);</script>\n";

	private static final String SPLIT_TAG = ",";

	public static final String templateLoaderConfig(String pathTmpl, String ext) {
		// Jackson writes the null maps as "null", so this form renders "ranges:null,
		// depTree:null".
		return templateLoaderConfig(pathTmpl, ext, null, null, null);
	}

	public static final String templateLoaderConfig(String pathTmpl, String ext, Collection<String> packages, Map<String, Map<String, String>> rangeMap,
			Map<String, Map<String, List<Map<String, String>>>> depTree) {
		if (StringUtils.isBlank(pathTmpl)) {
			throw new RuntimeException("Path should provide for loader config");
		}
		StringBuilder loaded = new StringBuilder();
		if (!CollectionUtils.isEmpty(packages)) {
			// Each package name is wrapped in double quotes, so names a and b become "a","b".
			Joiner.on(SPLIT_TAG).appendTo(loaded, Collections2.transform(packages, new Function<String, String>() {
				@Override
				public String apply(String module) {
					return "\"" + module + "\"";
				}
			}));
		}
		// "{}" stays only if serialization throws; the failure is logged and the page still
		// renders.
		String rangeJson = "{}";
		try {
			rangeJson = new ObjectMapper().writeValueAsString(rangeMap);
		} catch (JsonProcessingException e) {
			LOGGER.warn(e.getMessage(), e);
		}

		String depTreeJson = "{}";
		try {
			depTreeJson = new ObjectMapper().writeValueAsString(depTree);
		} catch (JsonProcessingException e) {
			LOGGER.warn(e.getMessage(), e);
		}
		// An empty or null ext falls back to ".min.js", and ext and path are JavaScript-escaped
		// before they go into the quoted fields.
		return String.format(JS_LOADER_CONFIG_SCRIPT, StringEscapeUtils.escapeJavaScript(StringUtils.defaultIfEmpty(ext, ".min.js")),
				StringEscapeUtils.escapeJavaScript(pathTmpl), loaded.toString(), rangeJson, depTreeJson, ConfigurableSettings.getInstance().getJsComboConfigFn());
	}

	protected static final String templateCssResources(List<String> cssResources) {
		StringBuilder output = new StringBuilder();
		// Blank URLs are skipped, and the tags are concatenated with no separator.
		for (String cssUrl : cssResources) {
			if (StringUtils.isNotBlank(cssUrl)) {
				output.append(String.format(CSS_TEMPLATE, cssUrl));
			}
		}
		return output.toString();
	}

	protected static final String templateJsResources(Collection<String> jsResources, boolean lessThanIE10) {
		// The filter gives a view that drops blank URLs, so the IE array holds no empty entries.
		jsResources = Collections2.filter(jsResources, new Predicate<String>() {
			@Override
			public boolean apply(String input) {
				return StringUtils.isNotBlank(input);
			}
		});
		StringBuilder output = new StringBuilder();
		if (lessThanIE10) {
			Joiner.on(SPLIT_TAG).appendTo(output, Collections2.transform(jsResources, new Function<String, String>() {
				@Override
				public String apply(String input) {
					return "\"" + input + "\"";
				}
			}));
			return String.format(ASYNC_JS_TEMPLATE_LT_IE10, output.toString());
		} else {
			for (String jsUrl : jsResources) {
				if (StringUtils.isNotBlank(jsUrl)) {
					output.append(String.format(ASYNC_JS_TEMPLATE, jsUrl));
				}
			}
			return output.toString();
		}
	}

	protected static final String templateScripts(String jsScrips) {
		// Wraps the given script text as is, with no escaping.
		return "<script>\n" + jsScrips + "</script>";
	}

	private FacadeHtmlTemplates() {
	}
}
