/*
 * Turns the rule attribute into a ComboRule and appends it to a list kept as a request attribute,
 * so the rules from every use of this tag in one request collect in page order for whatever reads
 * that attribute later. Nothing is written to the page and the body is skipped.
 */
package com.dianping.neocortex.tag;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.bean.ComboRule;
import com.dianping.neocortex.common.RequestAttrs;
import com.google.common.collect.Lists;

import java.util.List;

import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * 针对Local Facade Resources的Combo规则的自定义Tag，该Tag会将其属性传递的参数添加至Http Request中作为Combo规则
 */
public class ComboRuleTag extends BodyTagSupport {

    private static final long serialVersionUID = 2486984119366253498L;
    private static final AvatarLogger LOGGER = AvatarLoggerFactory.getLogger(ComboRuleTag.class);

    private Object rule;
    /**
     * Passed into every ComboRule built here; true unless the page sets it.
     */
    private boolean recursive = true;

    @Override
    public int doStartTag() {
        // A missing rule is skipped without the warning below.
        if (rule == null) {
            return SKIP_BODY;
        }

        ComboRule r = null;
        if (rule instanceof String) {
            r = new ComboRule(recursive, (String) rule);
        } else if (rule instanceof String[]) {
            r = new ComboRule(recursive, (String[]) rule);
        } else if (rule instanceof List) {
            List l = (List) rule;
            // An empty list becomes a rule with no entries.
            if (l.size() == 0) {
                r = new ComboRule(recursive, new String[0]);
            } else {
                // Only the first element's type is checked; a list of anything else is logged and
                // leaves r null, which also leads to the warning below.
                Class clz = l.get(0).getClass();
                if (clz == String.class) {
                    r = new ComboRule(recursive, (List) rule);
                } else {
                    LOGGER.error("Only List of String can be used as rules");
                }
            }
        }

        if (r != null) {
            List<ComboRule> comboRules = (List<ComboRule>) pageContext.getRequest().getAttribute(
                    RequestAttrs.COMBO_RULES);
            // The first rule of a request creates the list; later ones append to the same list.
            if (comboRules == null) {
                comboRules = Lists.newLinkedList();
            }
            comboRules.add(r);
            pageContext.getRequest().setAttribute(RequestAttrs.COMBO_RULES, comboRules);
        } else {
            LOGGER.warn("Can not parse combo rule from: " + rule.toString());
        }

        return SKIP_BODY;
    }

    public Object getRule() {
        return rule;
    }

    public void setRule(Object rule) {
        this.rule = rule;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

}
