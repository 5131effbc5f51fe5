/*
 * All markup is built in one StringBuilder and written with a single call at the end. Unlike the
 * other tags this one keeps no CAT timing, and a failed write is only logged.
 */
package com.dianping.neocortex.tag;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.configure.ConfigurableSettings;
import com.dianping.neocortex.template.JsResourceTemplate;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.lang.StringUtils;

/**
 * Writes the configured old neuron framework snippet, the neuron-active script and a
 * DP.load call for the version script.
 */
public class OldJsFrameworkTag extends BodyTagSupport {
    private static final long serialVersionUID = -7861155293749353293L;
    private static final AvatarLogger LOGGER = AvatarLoggerFactory.getLogger(OldJsFrameworkTag.class);

    @Override
    public int doStartTag() throws JspException {
        String lionConfig = ConfigurableSettings.getInstance().getOldJsFramework();
        StringBuilder output = new StringBuilder();
        // A blank setting skips only the configured snippet; both template-generated parts are
        // still written.
        if (StringUtils.isNotBlank(lionConfig)) {
            output.append(lionConfig);
        }
        HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
        output.append(new JsResourceTemplate("/lib/1.0/neuron-active.js").doTemplate(req, true));
        // The version script is rendered with decorate false, and that result is placed inside the
        // quoted DP.load argument.
        output.append("<script>DP.load(\"").append(new JsResourceTemplate("/x_x/version.js").doTemplate(req, false))
                .append("\")</script>");
        try {
            pageContext.getOut().write(output.toString());
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return BodyTag.SKIP_BODY;
    }

}
