/*
 * Writes the domain string RequestUtils returns for the root path and the client's IP address,
 * then skips the body; a null result writes nothing.
 */
package com.dianping.neocortex.tag;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.util.RequestUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * 输出domain
 */
public class DomainTag extends BodyTagSupport {
	private static final long serialVersionUID = 4415602257753480522L;

	private static final AvatarLogger LOGGER = AvatarLoggerFactory.getLogger(DomainTag.class);

	private String type;

	public int doStartTag() throws JspException {

		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

		String output = RequestUtils.getDomain("/", RequestUtils.getUserIP(request));
		if (output != null) {
			try {
				pageContext.getOut().write(output);
			} catch (IOException e) {
				// Write errors are logged, not rethrown.
				LOGGER.error(e.getMessage(), e);
			}
		}

		return SKIP_BODY;
	}
}
