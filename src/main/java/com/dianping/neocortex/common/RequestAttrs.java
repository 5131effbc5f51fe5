/*
 * Key names, each built on one shared prefix; CONTENT_BUFFER_PREFIX ends with a dot so that a
 * suffix can be appended to form a key.
 */
package com.dianping.neocortex.common;

public final class RequestAttrs {

    private RequestAttrs() {

    }

    private static final String PREFIX = "com.dianping.neocortex.";

    public static final String FACADE_TAGS = PREFIX + "facadeTags";

    public static final String COMBO_RULES = PREFIX + "comboRules";

    public static final String FACADE_TEMPLATE = PREFIX + "faacdeTemplate";

    public static final String CONTENT_BUFFER_PREFIX = PREFIX + "contentBufferPrefix.";

}
