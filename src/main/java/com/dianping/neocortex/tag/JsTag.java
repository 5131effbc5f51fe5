/*
 * Renders script markup for the resources gathered by the inherited getStaticResources, using a
 * fresh JsResourceTemplate on each call. The static server list from the request attribute and the
 * module attribute are applied only when non-blank. Errors are logged and recorded on the CAT
 * performance record, and the body is always skipped.
 */
package com.dianping.neocortex.tag;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.cat.CatMonitor;
import com.dianping.neocortex.cat.Performance;
import com.dianping.neocortex.template.JsResourceTemplate;

import java.util.Collection;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.tagext.BodyTag;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

public class JsTag extends AbstractStaticResourcesTag {
    private static final long serialVersionUID = -8724752799691457504L;
    private static final AvatarLogger LOGGER = AvatarLoggerFactory.getLogger(JsTag.class);

    @Override
    public int doStartTag() {
        Performance perf = CatMonitor.perf("Tags", "JsTag");
        try {
            Collection<String> reses = getStaticResources();
            // A null or empty collection writes nothing.
            if (!CollectionUtils.isEmpty(reses)) {
                ServletRequest req = pageContext.getRequest();
                String staticServers = (String) req.getAttribute(REQ_ATTRS_STATIC_SERVERS);
                JsResourceTemplate template = new JsResourceTemplate(reses);
                if (StringUtils.isNotBlank(staticServers)) {
                    template.setServers(staticServers);
                }
                if (StringUtils.isNotBlank(module)) {
                    template.setModule(module);
                }
                // Only a decorate value of "true", in any case, turns decoration on; null or
                // anything else means false.
                pageContext.getOut().write(
                        template.doTemplate((HttpServletRequest) req, Boolean.parseBoolean(decorate)));
            }
        } catch (Exception e) {
            perf.fail(e);
            LOGGER.error("Error when handle js tag", e);
            return BodyTag.SKIP_BODY;
        } finally {
            perf.end();
        }
        return BodyTag.SKIP_BODY;
    }
}
