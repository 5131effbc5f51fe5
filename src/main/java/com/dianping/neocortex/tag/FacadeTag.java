/*
 * Records each facade block of a page: the body is buffered rather than written out, and at the
 * end a Facade of the mod name and the trimmed body is appended to a list kept as a request
 * attribute, which FacadesCSSPlaceholderTag reads when it builds its template.
 */
package com.dianping.neocortex.tag;

import com.dianping.neocortex.bean.Facade;
import com.dianping.neocortex.common.RequestAttrs;
import com.google.common.collect.Lists;

import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.lang.StringUtils;

public class FacadeTag extends BodyTagSupport {

    private static final long serialVersionUID = -3586022657680513086L;
    private String mod;

    @Override
    public int doStartTag() throws JspException {
        // 缓存body内容，在doEndTag中使用
        return EVAL_BODY_BUFFERED;
    }

    @Override
    public int doEndTag() throws JspException {
        // Without a mod the buffered body is dropped and nothing is recorded.
        if (StringUtils.isBlank(mod)) {
            return super.doEndTag();
        }

        // 记录所有的facade tag
        List<Facade> facades = (List<Facade>) pageContext.getRequest().getAttribute(
                RequestAttrs.FACADE_TAGS);
        if (facades == null) {
            facades = Lists.newLinkedList();
        }
        if (StringUtils.isNotBlank(mod)) {
            // A tag with no body stores null content.
            facades.add(new Facade(mod, bodyContent != null ? bodyContent.getString().trim() : null));
        }

        pageContext.getRequest().setAttribute(RequestAttrs.FACADE_TAGS, facades);

        return super.doEndTag();
    }

    public String getMod() {
        return mod;
    }

    public void setMod(String mod) {
        this.mod = mod;
    }

}
