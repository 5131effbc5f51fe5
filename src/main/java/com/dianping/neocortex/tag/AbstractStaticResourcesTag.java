/*
 * Base for JSP tags that emit static files: it holds the tag attributes and turns either a single
 * resource or a resources value into a collection of root-relative paths. Subclasses read the
 * module and decorate attributes and the request attribute names declared here when rendering.
 */
package com.dianping.neocortex.tag;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.Arrays;
import java.util.Collection;

import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.lang.StringUtils;

/**
 * 抽象的静态资源加载的Tag
 */
public abstract class AbstractStaticResourcesTag extends BodyTagSupport {

	private static final long serialVersionUID = 5787278275171993579L;
	private static final AvatarLogger LOGGER = AvatarLoggerFactory.getLogger(AbstractStaticResourcesTag.class);

	/**
	 * Request attribute under which subclasses look up the static server list.
	 */
	protected final String REQ_ATTRS_STATIC_SERVERS = "decoratorStaticServers";
	protected final String REQ_ATTRS_IMAGE_SERVERS = "decoratorImageServers";

	protected String type;

	protected String module;
	protected String decorate;

	protected Object resources; // 多个相同类型的资源
	protected String resource; // 单个资源

	/**
	 * 获得静态资源，有可能页面引用多个静态资源，即js或者css文件
	 */
	public Collection<String> getStaticResources() {
		Collection<String> reses = null;
		// resource, also set through src, takes precedence; resources is read only when resource
		// is empty.
		if (!StringUtils.isEmpty(resource)) {
			// 只使用resource属性
			reses = Arrays.asList(resource);
		} else {
			// 只使用resources属性
			if (resources instanceof String) {
				String resesStr = (String) resources;
				// A blank string leaves reses null, so the method returns null.
				if (StringUtils.isNotBlank(resesStr)) {
					resesStr = resesStr.trim();
					// Accepts a literal such as {'a.js', "b.js"}: the braces are stripped, then
					// each comma-separated part is trimmed and one pair of matching single or
					// double quotes is removed, giving a.js and b.js.
					if (StringUtils.startsWith(resesStr, "{") && StringUtils.endsWith(resesStr, "}")) {
						resesStr = StringUtils.substringBetween(resesStr, "{", "}");
					}
					if (StringUtils.contains(resesStr, ",")) {
						reses = Collections2.transform(Arrays.asList(resesStr.split(",")), new Function<String, String>() {

							@Override
							public String apply(String input) {
								if (StringUtils.isNotBlank(input)) {
									input = input.trim();
									if (StringUtils.startsWith(input, "'") && StringUtils.endsWith(input, "'")) {
										return StringUtils.substringBetween(input, "'");
									} else if (StringUtils.startsWith(input, "\"") && StringUtils.endsWith(input, "\"")) {
										return StringUtils.substringBetween(input, "\"");
									}
								}
								return input;
							}
						});
					} else {
						// Without a comma the whole string, braces removed but quotes kept, is a
						// single resource.
						reses = Arrays.asList(resesStr);
					}
				}
			} else if (resources instanceof String[]) {

				reses = Arrays.asList((String[]) resources);

			} else if (resources instanceof Collection) {

				// Used as is through an unchecked cast.
				reses = (Collection<String>) resources;

			} else {
				// Reached by any other type, including null when neither attribute is set.
				throw new RuntimeException("Incorrect use of StaticResourceTag. When 'resources' is set, "
						+ "it must be an String or Array or a Collection.");
			}
		}

		// 空白的resources字符串不产生任何资源
		if (reses == null) {
			return null;
		}

		// Collections2.transform returns a lazy view, so the prefixing runs each time the caller
		// iterates; js/a.js becomes /js/a.js, and /js/a.js stays as it is.
		reses = Collections2.transform(reses, new Function<String, String>() {
			@Override
			public String apply(String input) {
				if (!StringUtils.startsWith(input, "/")) {
					return "/" + input;
				}
				return input;
			}
		});

		return reses;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	/**
	 * src is an alias that reads and writes the same field as resource.
	 */
	public String getSrc() {
		return resource;
	}

	public void setSrc(String src) {
		this.resource = src;
	}

	public Object getResources() {
		return resources;
	}

	public void setResources(Object resources) {
		this.resources = resources;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDecorate() {
		return decorate;
	}

	public void setDecorate(String decorate) {
		this.decorate = decorate;
	}


	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}
}
