/*
 * Captures its rendered body, trimmed, into a request attribute keyed by holderid instead of
 * writing it to the page, so that a ContentPlaceholderTag with the same id later in the request
 * can output it.
 */
package com.dianping.neocortex.tag;

import com.dianping.neocortex.common.RequestAttrs;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Layout模板的内容的Tag，这部分内容可以出现页面模板的
 * (1)layout模板：这个时候是要与children里面相同id的tag合并,并替换content placeholder对应部分
 * (2)children模板：这个时候其实不需要直接输出Body内容，输出的是layout中对应相同id的content的内容，因此这个时候会
 * 缓存body的内容，并替换layout中与之相同的内容
 */
public class ContentTag extends BodyTagSupport {

	private static final long serialVersionUID = -6775649420849004677L;

	private String holderid;

	public int doStartTag() throws JspException {
		// 缓存body内容，在doEndTag中使用
		return EVAL_BODY_BUFFERED;
	}

	@Override
	public int doEndTag() throws JspException {
		// bodyContent is null when the tag has no body, and then no attribute is set.
		if (bodyContent != null) {
			pageContext.getRequest().setAttribute(RequestAttrs.CONTENT_BUFFER_PREFIX + holderid,
					bodyContent.getString().trim());
		}

		return super.doEndTag();
	}

	public void setHolderid(String holderid) {
		this.holderid = holderid;
	}

	public String getHolderid() {
		return holderid;
	}
}
