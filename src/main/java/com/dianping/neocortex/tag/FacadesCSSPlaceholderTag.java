/*
 * Writes the CSS for all facades gathered in the request. The first use builds a FacadeTemplate
 * from the facade and combo rule lists that FacadeTag and ComboRuleTag keep in request attributes,
 * then caches it as another request attribute; later uses in the same request reuse the cached
 * template.
 */
package com.dianping.neocortex.tag;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.bean.ComboRule;
import com.dianping.neocortex.bean.Facade;
import com.dianping.neocortex.cat.CatMonitor;
import com.dianping.neocortex.cat.Performance;
import com.dianping.neocortex.common.RequestAttrs;
import com.dianping.neocortex.template.FacadeTemplate;

import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * 输出所有facade的CSS资源，FacadeTemplate在同一请求中复用
 */
public class FacadesCSSPlaceholderTag extends BodyTagSupport {
	private static final long serialVersionUID = -5815362554316515584L;
	private static final transient AvatarLogger LOGGER = AvatarLoggerFactory.getLogger(FacadesCSSPlaceholderTag.class);

	@Override
	public int doStartTag() throws JspException {
		Performance perf = CatMonitor.perf("Tags", FacadesCSSPlaceholderTag.class.getName());
		try {
			ServletRequest req = pageContext.getRequest();
			FacadeTemplate facadeTmpl = (FacadeTemplate) req.getAttribute(RequestAttrs.FACADE_TEMPLATE);
			if (facadeTmpl == null) {
				// Either list is null when no FacadeTag or ComboRuleTag has run earlier in the
				// request; both are passed to the template as they are.
				List<Facade> facades = (List<Facade>) req.getAttribute(RequestAttrs.FACADE_TAGS);
				List<ComboRule> rules = (List<ComboRule>) req.getAttribute(RequestAttrs.COMBO_RULES);

				facadeTmpl = new FacadeTemplate(facades, rules);
				// Caching on the request lets later placeholders in the same request share this
				// template instead of building another.
				req.setAttribute(RequestAttrs.FACADE_TEMPLATE, facadeTmpl);
			}

			pageContext.getOut().write(facadeTmpl.doCssResourcesTemplate((HttpServletRequest) req));
		} catch (Exception e) {
			// Any failure is marked on the monitor and logged, and the tag writes nothing more.
			perf.fail(e);
			LOGGER.error("Error when load FacadesPlacholderTag, ", e);
		} finally {
			perf.end();
		}
		return SKIP_BODY;
	}
}
