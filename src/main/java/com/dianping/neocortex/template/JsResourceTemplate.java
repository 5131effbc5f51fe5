/*
 * Renders JavaScript resources as script tags. The constructor accepts the collection only if
 * every entry ends in .js, and decorate wraps each URL. getCDNServers prefers servers given
 * through setServers over the configured tables.
 */
package com.dianping.neocortex.template;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.configure.ConfigurableSettings;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang.StringUtils;

/**
 * js资源模板
 *
 */
public class JsResourceTemplate extends AbstractStaticResourceTemplate {

	private static final AvatarLogger LOGGER = AvatarLoggerFactory.getLogger(JsResourceTemplate.class);

	private String[][] servers;

	public JsResourceTemplate(String... resources) {
		this(Arrays.asList(resources));
	}

	/**
	 * A single non-.js entry rejects the whole collection and leaves an empty list, not the valid
	 * entries; ext is fixed to "js" either way.
	 */
	public JsResourceTemplate(Collection<String> resources) {
		ext = "js";
		for (String res : resources) {
			if (!res.endsWith(".js")) {
				LOGGER.error("Use JsTag template for non-javascript resources:" + res);
				this.resources = Collections.emptyList();
				return;
			}
		}
		this.resources = resources;
	}

	@Override
	protected String decorate(String url) {
		return String.format("<script src=\"%s\"></script>", url);
	}

	@Override
	protected String[][] getCDNServers() {
		// A null or zero-length table from setServers falls through to configuration: static
		// servers without a module, JS resource servers with one.
		if(servers != null && servers.length > 0){
			return servers;
		}
		if(StringUtils.isEmpty(getModule())) {
			return ConfigurableSettings.getInstance().getStaticServers();
		}
		return ConfigurableSettings.getInstance().getJsResourceServers();
	}

	public String[][] getServers() {
		return servers;
	}

	@Override
	public void setServers(String[][] servers) {
		this.servers = servers;
	}

}
