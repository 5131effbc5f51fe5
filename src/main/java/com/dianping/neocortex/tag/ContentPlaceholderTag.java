/*
 * Writes, at the point where it appears, the body that a ContentTag with a matching holderid
 * buffered in the request; if nothing is buffered for its id it writes nothing. The ContentTag
 * must therefore run earlier in the same request.
 */
package com.dianping.neocortex.tag;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.common.RequestAttrs;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Layout模板的children内容的占位符 该占位符可以有多个，多在Layout模板的Layout内容和对应的Children内容中
 */
public class ContentPlaceholderTag extends BodyTagSupport {

    private static final long serialVersionUID = -828737514341422203L;
    private final transient AvatarLogger logger = AvatarLoggerFactory.getLogger(ContentPlaceholderTag.class);

    private String id;

    @Override
    public int doStartTag() throws JspException {
        // The key is the shared prefix plus id, the same key ContentTag builds from its holderid.
        String contentBuffered = (String) pageContext.getRequest().getAttribute(
                RequestAttrs.CONTENT_BUFFER_PREFIX + id);
        if (contentBuffered != null) {
            try {
                pageContext.getOut().write(contentBuffered);
            } catch (IOException e) {
                // A write failure is logged instead of thrown, so the rest of the page still
                // renders.
                logger.error("Error render ContentPlaceholder Tag.", e);
            }
        }
        return SKIP_BODY;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
