/*
 * Serves static resources of one type only through the inherited non-debug path. decorate always
 * throws, and doTemplate throws when local debug is requested, so no per-file tags are produced.
 */
package com.dianping.neocortex.template;

import com.dianping.neocortex.configure.ConfigurableSettings;

import java.util.Arrays;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * 不会进行整合的静态文件生成器
 *
 */
public class StaticResourceNoDecorateTemplate extends AbstractStaticResourceTemplate {

	public StaticResourceNoDecorateTemplate(String... resources) {
		this(Arrays.asList(resources));
	}
	
	/**
	 * A null or empty collection leaves resources and ext unset; otherwise ext comes from the
	 * first entry, e.g. "a/b.css" gives "css".
	 */
	public StaticResourceNoDecorateTemplate(Collection<String> resources) {
		if (CollectionUtils.isEmpty(resources)) {
			return;
		}
		this.resources = resources;
		ext = StringUtils.substringAfterLast(resources.iterator().next(), ".");
	}

	@Override
	protected String decorate(String url) {
		throw new RuntimeException("Decorate is not supported for this kind of template");
	}

	@Override
	public String doTemplate(HttpServletRequest req, boolean localDebug) {
		if (localDebug) {
			throw new RuntimeException("Decorate is not supported for this kind of template");
		}
		return super.doTemplate(req, localDebug);
	}
	
	@Override
	protected String[][] getCDNServers() {
		// The module test runs the other way from the image and JS templates: a set module selects
		// the JS resource servers, and no module selects the static servers.
		if(!StringUtils.isEmpty(getModule())) {
			return ConfigurableSettings.getInstance().getJsResourceServers();
		}
		return ConfigurableSettings.getInstance().getStaticServers();
	}

}
