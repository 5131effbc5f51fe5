/*
 * Spring bean that, once its data source and cache service are injected, registers MySQL-backed
 * implementations of five data services in the Services registry. The container sets the
 * properties through the setters and passes in the application context, then calls initialize,
 * which builds each implementation from the same two dependencies.
 */
package com.dianping.neocortex.configure;

import com.dianping.avatar.cache.CacheService;
import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.configure.exception.NeocortexConfigException;
import com.dianping.neocortex.services.DependencyService;
import com.dianping.neocortex.services.ModuleComboService;
import com.dianping.neocortex.services.ModuleCssesService;
import com.dianping.neocortex.services.Services;
import com.dianping.neocortex.services.StaticFileService;
import com.dianping.neocortex.services.VersionResovleService;
import com.dianping.neocortex.services.impl.MysqlDependencyServiceImpl;
import com.dianping.neocortex.services.impl.MysqlModuleComboServiceImpl;
import com.dianping.neocortex.services.impl.MysqlModuleCssesServiceImpl;
import com.dianping.neocortex.services.impl.MysqlStaticFileServiceImpl;
import com.dianping.neocortex.services.impl.MysqlVersionResovleServiceImpl;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class NeocortexConfig implements ApplicationContextAware {

    private static final AvatarLogger LOGGER = AvatarLoggerFactory.getLogger(NeocortexConfig.class);

    private ApplicationContext applicationContext;

    private boolean initialized = false;

    /**
     * Must be set before initialize runs; the same object is handed to all five service
     * implementations.
     */
    private DataSource dataSource;

    /**
     * Also required before initialize; shared by all five implementations, like dataSource.
     */
    private CacheService cacheService;

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public CacheService getCacheService() {
        return cacheService;
    }

    public void setCacheService(CacheService cacheService) {
        this.cacheService = cacheService;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {
        this.applicationContext = applicationContext;
    }

    @PostConstruct
    public void initialize() {
        if (!initialized) {
            // Both dependencies are required; if either is null, no service is registered and
            // startup fails with NeocortexConfigException.
            if (dataSource != null && cacheService != null) {
                // Each service interface is bound to its MySQL implementation, and every
                // implementation receives the same dataSource and cacheService.
                Services.register(DependencyService.class,
                        new MysqlDependencyServiceImpl(dataSource, cacheService));
                Services.register(ModuleComboService.class,
                        new MysqlModuleComboServiceImpl(dataSource, cacheService));
                Services.register(VersionResovleService.class,
                        new MysqlVersionResovleServiceImpl(dataSource, cacheService));
                Services.register(ModuleCssesService.class,
                        new MysqlModuleCssesServiceImpl(dataSource, cacheService));
                Services.register(StaticFileService.class,
                        new MysqlStaticFileServiceImpl(dataSource, cacheService));
            } else {
                throw new NeocortexConfigException(
                        "NeocortexConfig is not initialized properly.");
            }
        }
    }

}
