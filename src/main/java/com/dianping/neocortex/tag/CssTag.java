/*
 * Renders markup for the tag's stylesheets: it collects the paths from the base class, hands them
 * with an optional server list and module to CssResourceTemplate, and writes the result. Any
 * failure is logged and recorded on the performance monitor, and the page goes on rendering.
 */
package com.dianping.neocortex.tag;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.cat.CatMonitor;
import com.dianping.neocortex.cat.Performance;
import com.dianping.neocortex.template.CssResourceTemplate;

import java.util.Collection;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * 主要用于输出css, 目前没有考虑css与js的依赖关系
 */
public class CssTag extends AbstractStaticResourcesTag {

	private static final long serialVersionUID = -8724752799691457504L;

	private static final AvatarLogger LOGGER = AvatarLoggerFactory.getLogger(CssTag.class);

	public int doStartTag() {
		Performance perf = CatMonitor.perf("Tags", "CssTag");
		try {
			Collection<String> reses = this.getStaticResources();
			// Null or empty resources write nothing.
			if (!CollectionUtils.isEmpty(reses)) {
				ServletRequest req = pageContext.getRequest();

				String staticServers = (String) req.getAttribute(REQ_ATTRS_STATIC_SERVERS);
				CssResourceTemplate template = new CssResourceTemplate(reses);
				// The server list comes from a request attribute set outside this tag; when blank,
				// setServers is not called.
				if (StringUtils.isNotBlank(staticServers)) {
					template.setServers(staticServers);
				}
				if (StringUtils.isNotBlank(module)) {
					template.setModule(module);
				}

				// Boolean.parseBoolean enables decoration only for a case-insensitive "true"; null
				// or any other text means false.
				pageContext.getOut().write(template.doTemplate((HttpServletRequest) req, Boolean.parseBoolean(decorate)));
			}
		} catch (Exception e) {
			perf.fail(e);
			LOGGER.error("Error when handle css tag", e);
		} finally {
			// The monitor is ended both on success and after fail.
			perf.end();
		}
		return SKIP_BODY;
	}

}
