/*
 * Writes the JavaScript loader into the page in one of two ways. Inline mode writes the loader
 * content from ConfigurableSettings as-is. Otherwise a script tag is built from a "name@version"
 * loader setting, with the domain picked from the path and the client IP. A blank or malformed
 * setting records a failure, logs it and writes nothing.
 */
package com.dianping.neocortex.tag;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.cat.CatMonitor;
import com.dianping.neocortex.cat.Performance;
import com.dianping.neocortex.configure.ConfigurableSettings;
import com.dianping.neocortex.util.RequestUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.lang.StringUtils;

public class JsFrameworkTag extends BodyTagSupport {

    private static final long serialVersionUID = 4415602257753480522L;
    private static final AvatarLogger LOGGER = AvatarLoggerFactory.getLogger(JsFrameworkTag.class);
    /**
     * The default false selects the script-tag path.
     */
    private boolean inline = false;

    @Override
    public int doStartTag() throws JspException {
        Performance perf = CatMonitor.perf("Tags", "JsFrameworkTag");
        try {
            String output = null;
            if (inline) {
                // Blank inline content is written nowhere because of the blank check further down.
                output = ConfigurableSettings.getInstance().getLoaderContent();
            } else {
                // load url loader
                String loader = ConfigurableSettings.getInstance().getLoaderScript();
                // With no loader configured there is nothing to point at, so the tag outputs
                // nothing.
                if (StringUtils.isBlank(loader)) {
                    perf.fail(new Exception("No loader configure"));
                    LOGGER.error("No loader configure");
                    return BodyTag.SKIP_BODY;
                }
                String[] values = loader.split("@");
                if (values.length == 2) {
                    String name = values[0];
                    String version = values[1];
                    String path = "mod/" + name + "/" + version + "/" + name;
                    if (ConfigurableSettings.getInstance().isNeedCompress()) {
                        path += ".min";
                    }
                    path += ".js";
                    HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
                    String domain = RequestUtils.getDomain(path, RequestUtils.getUserIP(req));
                    // The path begins with "mod/" and has no leading slash, so the domain must end
                    // in exactly one "/" for the two to join correctly.
                    if (!domain.endsWith("/")) {
                        domain += "/";
                    }
                    output = "<script src=\"" + domain + path + "\" id=\"neuron-js\"></script>";
                } else {
                    perf.fail(new Exception("JsFramework loader config has wrong format: " + loader));
                    LOGGER.error("JsFramework loader config has wrong format: " + loader);
                    return BodyTag.SKIP_BODY;
                }

            }
            if (StringUtils.isNotBlank(output)) {
                pageContext.getOut().write(output);
            }
        } catch (IOException e) {
            perf.fail(e);
            LOGGER.error("Error read JsFrameworkForJS From lion,", e);
            return BodyTag.SKIP_BODY;
        } finally {
            perf.end();
        }
        return BodyTag.SKIP_BODY;
    }

    public boolean isInline() {
        return inline;
    }

    public boolean getInline() {
        return inline;
    }

    public void setInline(boolean inline) {
        this.inline = inline;
    }

}
