/*
 * Registers the parser that handles the config element of the cortex namespace; Spring calls init
 * before parsing that namespace's elements.
 */
package com.dianping.neocortex.spring;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * cortex项目的命名空间处理器
 */
public class CortexNamespaceHandler extends NamespaceHandlerSupport {
    private static final AvatarLogger logger = AvatarLoggerFactory.getLogger(CortexNamespaceHandler.class);

    @Override
    public void init() {
        logger.debug("register cortex config parser");
        registerBeanDefinitionParser("config", new CortexConfigBeanDefinitionParser());
    }

}
