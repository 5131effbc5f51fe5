/*
 * Renders image markup for the resources gathered by the inherited getStaticResources, using an
 * ImgResourceTemplate built fresh on each call. The image server list comes from a request
 * attribute, and alt and module come from tag attributes. Each of these is applied only when it is
 * non-blank, so the template keeps its own defaults otherwise. A failure is logged and recorded on
 * the CAT performance record, and the body is always skipped.
 */
package com.dianping.neocortex.tag;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.cat.CatMonitor;
import com.dianping.neocortex.cat.Performance;
import com.dianping.neocortex.template.ImgResourceTemplate;

import java.util.Collection;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.tagext.BodyTag;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

public class ImgTag extends AbstractStaticResourcesTag {
    private static final long serialVersionUID = -8724752799691457504L;
    private static final AvatarLogger LOGGER = AvatarLoggerFactory.getLogger(ImgTag.class);
    private String lazyLoad;
    private String alt;

    @Override
    public int doStartTag() {
        Performance perf = CatMonitor.perf("Tags", "ImgTag");
        try {
            Collection<String> reses = getStaticResources();
            // A null or empty resource collection writes nothing, and the method still returns
            // SKIP_BODY.
            if (!CollectionUtils.isEmpty(reses)) {
                ServletRequest req = pageContext.getRequest();
                String imageServers = (String) req.getAttribute(REQ_ATTRS_IMAGE_SERVERS);
                ImgResourceTemplate template = new ImgResourceTemplate(reses);
                // A blank or missing server attribute leaves the template's default servers in
                // place.
                if (StringUtils.isNotBlank(imageServers)) {
                    template.setServers(imageServers);
                }
                if (StringUtils.isNotBlank(alt)) {
                    template.setAlt(alt);
                }
                if (StringUtils.isNotBlank(module)) {
                    template.setModule(module);
                }
                // Boolean.parseBoolean is true only for "true" in any case, so a null or any other
                // decorate value renders undecorated.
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

    public String getAlt() {
        return alt;
    }

    public void setAlt(String alt) {
        this.alt = alt;
    }

    public String getLazyLoad() {
        return lazyLoad;
    }

    public void setLazyLoad(String lazyLoad) {
        this.lazyLoad = lazyLoad;
    }

}
