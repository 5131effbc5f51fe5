/*
 * Parses the cortex:config XML element into a NeocortexConfig bean definition and registers it,
 * wiring its dataSource and cacheService properties as references to other bean names. Each name
 * is taken from an attribute, else from a child element in the cortex namespace, else from a
 * default. When no data source name results, it also registers a master and a slave c3p0 pool, a
 * map bean naming the slave, and a DPDataSource whose writeDS and readDS properties point at them.
 */
package com.dianping.neocortex.spring;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.dpdl.sql.DPDataSource;
import com.dianping.neocortex.configure.NeocortexConfig;
import com.dianping.neocortex.configure.exception.NeocortexConfigException;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.MapFactoryBean;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * spring bean definition parser cortex项目的模板解析配置项(cortex:config), 对应
 {@link NeocortexConfig}这个类
 */
public class CortexConfigBeanDefinitionParser implements BeanDefinitionParser {
    private static final AvatarLogger logger = AvatarLoggerFactory.getLogger(CortexConfigBeanDefinitionParser.class);
    /**
     * Prefix shared by every bean name this parser generates, which keeps its default beans apart
     * from names the application chooses.
     */
    private static final String NS_PREFIX = "com.dianping.neocortex.";
    /**
     * Bean name used for the NeocortexConfig definition when the element has no id attribute.
     */
    private static final String DEFAULT_CONFIG_ID = NS_PREFIX + "neocortex-config";
    /**
     * Namespace a child element must carry to be read as a property value in parse.
     */
    public static final String NS_URI = "http://www.dianping.com/schema/cortex";

    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinitionRegistry registry = parserContext.getRegistry();

        // Construct NeocortexConfig BeanDefinition
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(NeocortexConfig.class);
        // Keeps the config bean out of by-type autowiring, so application beans that autowire a
        // NeocortexConfig by type do not pick it up implicitly; it can still be referenced by
        // name.
        builder.getRawBeanDefinition().setAutowireCandidate(false);

        // ID属性
        String id = element.getAttribute("id");
        // DOM returns an empty string for a missing attribute, so isEmpty covers both an absent
        // and an empty id.
        if (StringUtils.isEmpty(id)) {
            id = DEFAULT_CONFIG_ID;
        }

        // 配置参数
        Map<String, String> propVals = Maps.newHashMap();
        // Each entry maps a property name to its fallback: dataSource falls back to empty, which
        // triggers the generated data source below, and cacheService falls back to a bean
        // literally named cacheService.
        for (Map.Entry<String, String> entry : ImmutableMap.of("dataSource", "", "cacheService", "cacheService")
                .entrySet()) {
            String prop = entry.getKey();
            String defaultValue = entry.getValue();
            String value = element.getAttribute(prop);
            if (StringUtils.isEmpty(value)) {
                // 查找是否有对应的子元素
                Node child = element.getFirstChild();
                // Walks direct children only and stops at the first match; for example a cortex
                // dataSource child with body " myDs " yields myDs after trimming. Children with
                // another name or namespace are ignored.
                while (child != null && StringUtils.isEmpty(value)) {
                    if (child.getNodeType() == Node.ELEMENT_NODE &&
                            StringUtils.equals(child.getLocalName(), prop) &&
                            StringUtils.equals(child.getNamespaceURI(), NS_URI)) {
                        value = child.getTextContent().trim();
                    }
                    child = child.getNextSibling();
                }

                // No matching child, or a child with a blank body, falls through to the default.
                if (StringUtils.isEmpty(value)) {
                    value = defaultValue;
                }
            }

            propVals.put(prop, value);
        }

        String dataSourceName = propVals.get("dataSource");
        // The dataSource default is empty, so an element with neither attribute nor child for it
        // always gets the generated pools.
        if (StringUtils.isEmpty(dataSourceName)) {
            // 没有配置数据源，使用默认的配置
            dataSourceName = NS_PREFIX + "dataSource"; // 生成默认的bean名字
            // getDataSourceBeanDefinition registers the master, slave and map beans itself before
            // this call registers the combined data source under the generated name.
            registry.registerBeanDefinition(dataSourceName, getDataSourceBeanDefinition(registry));
        }
        // 注入dataSource
        builder.addPropertyReference("dataSource", dataSourceName);

        String cacheServiceName = propVals.get("cacheService");
        if (StringUtils.isEmpty(cacheServiceName)) {
            // CacheService是必须配置的
            logger.error("Can not find \"cacheService\" configuration in cortex:config");
            throw new NeocortexConfigException("Can not find \"cacheService\" configuration in cortex:config");
        }
        // 注入cacheService
        builder.addPropertyReference("cacheService", cacheServiceName);

        // Register Bean
        registry.registerBeanDefinition(id, builder.getBeanDefinition());

        // Every definition has already been registered on the registry, so nothing is handed back
        // for the caller to register.
        return null;
    }

    /**
     * 获得默认的DataSource bean definition
     * @param registry bean definition registry
     * @return Bean Definition of Default DataSource
     */
    private BeanDefinition getDataSourceBeanDefinition(BeanDefinitionRegistry registry) {
        // 注册主DataSource
        registry.registerBeanDefinition(NS_PREFIX + "dataSource-master", getMasterDataSource());

        // 注册从DataSource
        registry.registerBeanDefinition(NS_PREFIX + "dataSource-slave", getSlaveDataSource());

        // 构造数据源
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(DPDataSource.class);
        builder.getRawBeanDefinition().setAutowireCandidate(false);

        // writeDS receives the master bean's name as a plain string value, while readDS below
        // receives a reference to the map bean.
        builder.addPropertyValue("writeDS", NS_PREFIX + "dataSource-master");
        // The slave pool name is placed in a MapFactoryBean with the value "10"; registering the
        // map as its own bean lets readDS refer to it by name.
        BeanDefinitionBuilder mapPropBuilder = BeanDefinitionBuilder.genericBeanDefinition(MapFactoryBean.class);
        Map<String, String> sourceMap = Maps.newHashMap();
        sourceMap.put(NS_PREFIX + "dataSource-slave", "10");
        mapPropBuilder.addPropertyValue("sourceMap", sourceMap);
        mapPropBuilder.getRawBeanDefinition().setAutowireCandidate(false);
        registry.registerBeanDefinition(NS_PREFIX + "dataSource-config-map", mapPropBuilder.getBeanDefinition());

        builder.addPropertyReference("readDS", NS_PREFIX + "dataSource-config-map");
        return builder.getBeanDefinition();
    }

    /**
     * 从库数据源
     */
    private BeanDefinition getSlaveDataSource() {
        // Builds the slave c3p0 pool from placeholder keys under the slave prefix; the ${...}
        // strings must be resolved by a placeholder configurer in the context, or the literal text
        // reaches the pool.
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(ComboPooledDataSource.class);
        builder.getRawBeanDefinition().setAutowireCandidate(false);

        // Has the container call close at shutdown so the pool releases its connections.
        builder.setDestroyMethodName("close");
        builder.addPropertyValue("jdbcUrl", "${dp-common-service.common.slave.jdbc.url}");
        builder.addPropertyValue("user", "${dp-common-service.common.slave.jdbc.username}");
        builder.addPropertyValue("password", "${dp-common-service.common.slave.jdbc.password}");
        builder.addPropertyValue("driverClass", "${dp-common-service.common.slave.jdbc.driverClassName}");

        builder.addPropertyValue("minPoolSize", "${dp-common-service.common.slave.c3p0.minSize}");
        builder.addPropertyValue("maxPoolSize", "${dp-common-service.common.slave.c3p0.maxSize}");
        builder.addPropertyValue("initialPoolSize", "${dp-common-service.common.slave.c3p0.initialSize}");

        builder.addPropertyValue("maxIdleTime", "1800");  // who is idle for 30 mins will be removed
        // c3p0 reads these in seconds except acquireRetryDelay, which is in milliseconds: idle
        // connections are tested every 60 s, a failed acquire is retried 3 times 300 ms apart, and
        // a helper task may run 5 s.
        builder.addPropertyValue("idleConnectionTestPeriod", "60");
        builder.addPropertyValue("acquireRetryAttempts", "3");
        builder.addPropertyValue("acquireRetryDelay", "300");
        // maxStatements of 0 turns off the pool-wide statement cache, while
        // maxStatementsPerConnection still caches up to 100 statements on each connection.
        builder.addPropertyValue("maxStatements", "0");
        builder.addPropertyValue("maxStatementsPerConnection", "100");
        builder.addPropertyValue("numHelperThreads", "6");
        builder.addPropertyValue("maxAdministrativeTaskTime", "5");

        // c3p0 runs this query for connection tests instead of its default metadata check.
        builder.addPropertyValue("preferredTestQuery", "SELECT 1");

        return builder.getBeanDefinition();
    }

    /**
     * 主库数据源
     */
    private BeanDefinition getMasterDataSource() {
        // Same settings as getSlaveDataSource but read from the master placeholder keys; this pool
        // is the one named in writeDS.
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(ComboPooledDataSource.class);
        builder.getRawBeanDefinition().setAutowireCandidate(false);

        builder.setDestroyMethodName("close");
        builder.addPropertyValue("jdbcUrl", "${dp-common-service.common.master.jdbc.url}");
        builder.addPropertyValue("user", "${dp-common-service.common.master.jdbc.username}");
        builder.addPropertyValue("password", "${dp-common-service.common.master.jdbc.password}");
        builder.addPropertyValue("driverClass", "${dp-common-service.common.master.jdbc.driverClassName}");

        builder.addPropertyValue("minPoolSize", "${dp-common-service.common.master.c3p0.minSize}");
        builder.addPropertyValue("maxPoolSize", "${dp-common-service.common.master.c3p0.maxSize}");
        builder.addPropertyValue("initialPoolSize", "${dp-common-service.common.master.c3p0.initialSize}");

        builder.addPropertyValue("maxIdleTime", "1800");  // who is idle for 30 mins will be removed
        builder.addPropertyValue("idleConnectionTestPeriod", "60");
        builder.addPropertyValue("acquireRetryAttempts", "3");
        builder.addPropertyValue("acquireRetryDelay", "300");
        builder.addPropertyValue("maxStatements", "0");
        builder.addPropertyValue("maxStatementsPerConnection", "100");
        builder.addPropertyValue("numHelperThreads", "6");
        builder.addPropertyValue("maxAdministrativeTaskTime", "5");

        builder.addPropertyValue("preferredTestQuery", "SELECT 1");

        return builder.getBeanDefinition();
    }
}
