/*
 * Writes the facade placeholder markup into the JSP output through one FacadeTemplate shared by
 * the whole request under the FACADE_TEMPLATE request attribute. The first tag to run in a request
 * builds that template from the facade list and combo rules already stored as request attributes.
 * Later tags reuse it and only push their own redundant flag onto it. The body is always skipped,
 * and any failure is logged and recorded on the CAT performance record instead of being thrown to
 * the page.
 */
package com.dianping.neocortex.tag;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.bean.ComboRule;
import com.dianping.neocortex.bean.Facade;
import com.dianping.neocortex.cat.CatMonitor;
import com.dianping.neocortex.cat.Performance;
import com.dianping.neocortex.common.RequestAttrs;
import com.dianping.neocortex.configure.ConfigurableSettings;
import com.dianping.neocortex.template.FacadeTemplate;

import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class FacadesPlaceholderTag extends BodyTagSupport {
    private static final long serialVersionUID = -2007048934941842006L;
    private static final transient AvatarLogger LOGGER = AvatarLoggerFactory.getLogger(FacadesPlaceholderTag.class);
    /* 用于冗余资源是否需要分主次框架结构输出 */
    private boolean redundant = ConfigurableSettings.getInstance().isDefaultRedundant();

    @Override
    public int doStartTag() throws JspException {
        // The timer is closed in the finally block, so it also ends when the catch branch returns
        // early.
        Performance perf = CatMonitor.perf("Tags", FacadesPlaceholderTag.class.getName());
        try {
            ServletRequest req = pageContext.getRequest();
            FacadeTemplate facadeTmpl = (FacadeTemplate) req.getAttribute(RequestAttrs.FACADE_TEMPLATE);
            // A null template means no earlier placeholder tag in this request has built one yet.
            if (facadeTmpl == null) {
                @SuppressWarnings("unchecked")
                List<Facade> facades = (List<Facade>) req.getAttribute(RequestAttrs.FACADE_TAGS);
                @SuppressWarnings("unchecked")
                List<ComboRule> rules = (List<ComboRule>) req.getAttribute(RequestAttrs.COMBO_RULES);
                facadeTmpl = new FacadeTemplate(redundant, facades, rules);
                // Storing the new template lets every later placeholder tag in the same request
                // use this instance and its state.
                req.setAttribute(RequestAttrs.FACADE_TEMPLATE, facadeTmpl);
            }
            // The shared template may carry the flag of an earlier tag, so this tag's value is
            // applied before rendering and stays on the shared object for any tag that follows.
            if (facadeTmpl.isRedundant() != redundant) {
                facadeTmpl.setRedundant(redundant);
            }
            pageContext.getOut().write(facadeTmpl.doPlaceholderTemplate((HttpServletRequest) req));
        } catch (Exception e) {
            perf.fail(e);
            LOGGER.error("Error when load FacadesPlacholderTag, ", e);
            return BodyTag.SKIP_BODY;
        } finally {
            perf.end();
        }
        return BodyTag.SKIP_BODY;
    }

    public boolean isRedundant() {
        return redundant;
    }

    public void setRedundant(boolean redundant) {
        this.redundant = redundant;
    }
}
