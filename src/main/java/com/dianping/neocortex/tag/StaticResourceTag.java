/*
 * Renders markup for the inherited resource list with a template picked by file type. The type
 * comes from the type attribute, or failing that from the extension of the first resource. js and
 * css templates use the static servers attribute. Image types use the image servers attribute plus
 * alt. Any other type uses StaticResourceNoDecorateTemplate with the static servers. Unlike the
 * other tags, no CAT timing is kept and an exception is only logged.
 */
package com.dianping.neocortex.tag;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.template.CssResourceTemplate;
import com.dianping.neocortex.template.ImgResourceTemplate;
import com.dianping.neocortex.template.JsResourceTemplate;
import com.dianping.neocortex.template.StaticResourceNoDecorateTemplate;
import com.dianping.neocortex.template.StaticTemplate;

import java.util.Collection;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.tagext.BodyTag;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

public class StaticResourceTag extends AbstractStaticResourcesTag {
    private static final long serialVersionUID = 4819562100718351998L;
    private static final AvatarLogger LOGGER = AvatarLoggerFactory.getLogger(StaticResourceTag.class);
    private String alt;

    @Override
    public int doStartTag() {
        Collection<String> reses = getStaticResources();
        // Inference works on a local copy so the inferred value never overwrites the type
        // attribute.
        String fileType = type;
        if (!CollectionUtils.isEmpty(reses)) {
            try {
                ServletRequest req = pageContext.getRequest();
                String staticServers = (String) req.getAttribute(REQ_ATTRS_STATIC_SERVERS);
                String imageServers = (String) req.getAttribute(REQ_ATTRS_IMAGE_SERVERS);
                if (StringUtils.isBlank(fileType)) {
                    // Only the first resource decides the type for the whole collection:
                    // "app.min.js" gives "js", and a name with no dot gives "" and falls to the
                    // generic template.
                    fileType = StringUtils.substringAfterLast(reses.iterator().next(), ".");
                }
                StaticTemplate template = null;
                // The match ignores case, so "JS" or "Js" also select the script template.
                if (StringUtils.equalsIgnoreCase(fileType, "js")) {
                    template = new JsResourceTemplate(reses);
                    if (StringUtils.isNotBlank(staticServers)) {
                        template.setServers(staticServers);
                    }
                } else if (StringUtils.equalsIgnoreCase(fileType, "css")) {
                    template = new CssResourceTemplate(reses);
                    if (StringUtils.isNotBlank(staticServers)) {
                        template.setServers(staticServers);
                    }
                } else if (ImgResourceTemplate.isImageType(fileType)) {
                    // Only the image branch passes alt; every other branch ignores it.
                    template = new ImgResourceTemplate(reses, alt);
                    if (StringUtils.isNotBlank(imageServers)) {
                        template.setServers(imageServers);
                    }
                } else {
                    // Any unrecognised type, including an empty one, ends up here.
                    template = new StaticResourceNoDecorateTemplate(reses);
                    if (StringUtils.isNotBlank(staticServers)) {
                        template.setServers(staticServers);
                    }
                }
                if (StringUtils.isNotBlank(module)) {
                    template.setModule(module);
                }
                // decorate counts as true only when it equals "true" ignoring case.
                pageContext.getOut().write(
                        template.doTemplate((HttpServletRequest) req, Boolean.parseBoolean(decorate)));
            } catch (Exception e) {
                // The error is only logged, so a failure before the write leaves no output for
                // this tag.
                LOGGER.error("Error when handle static-resource tag", e);
            }
        }
        return BodyTag.SKIP_BODY;
    }

    public String getAlt() {
        return alt;
    }

    public void setAlt(String alt) {
        this.alt = alt;
    }

}
