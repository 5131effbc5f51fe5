/*
 * Stylesheet template that accepts only ".css" paths, wraps each URL in a link tag and takes its
 * CDN hosts from the configuration.
 */
package com.dianping.neocortex.template;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.configure.ConfigurableSettings;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang.StringUtils;

public class CssResourceTemplate extends AbstractStaticResourceTemplate {

	private static final AvatarLogger LOGGER = AvatarLoggerFactory.getLogger(CssResourceTemplate.class);

	public CssResourceTemplate(String... resources) {
		this(Arrays.asList(resources));
	}

	public CssResourceTemplate(Collection<String> resources) {
		this.ext = "css";
		// A single non-".css" path empties the whole list, so doTemplate renders nothing rather
		// than a partial set.
		for (String res : resources) {
			if (!res.endsWith(".css")) {
				LOGGER.error("Use CssTag template for non-css resources:" + res);
				this.resources = Collections.emptyList();
				return;
			}
		}
		this.resources = resources;
	}

	@Override
	protected String decorate(String url) {
		return String.format("<link rel=\"stylesheet\" href=\"%s\" type=\"text/css\"/>", url);
	}

	@Override
	protected String[][] getCDNServers() {
		// With a module set the CSS server table is used; otherwise the general static server
		// table is used.
		if (!StringUtils.isEmpty(getModule())) {
			return ConfigurableSettings.getInstance().getCssResourceServers();
		} else {
			return ConfigurableSettings.getInstance().getStaticServers();
		}
	}

}
