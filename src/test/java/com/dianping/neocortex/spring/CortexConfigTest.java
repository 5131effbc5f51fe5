package com.dianping.neocortex.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dianping.dpdl.sql.DPDataSource;
import com.dianping.neocortex.TestSupport;
import com.dianping.neocortex.bean.CortexModule;
import com.dianping.neocortex.configure.NeocortexConfig;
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

import java.util.Arrays;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class CortexConfigTest {

	@Test
	public void configWithoutDataSourceRegistersServicesOnTheDefaultPools() {
		// Starting the shared context first means its database and settings exist before the
		// second context is built.
		TestSupport.CONTEXT.getId();
		for (String pool : Arrays.asList("master", "slave")) {
			String p = "dp-common-service.common." + pool + ".";
			// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so
			// both pools see the same data.
			System.setProperty(p + "jdbc.url", "jdbc:h2:mem:neocortex;MODE=MySQL;DB_CLOSE_DELAY=-1");
			System.setProperty(p + "jdbc.username", "");
			System.setProperty(p + "jdbc.password", "");
			System.setProperty(p + "jdbc.driverClassName", "org.h2.Driver");
			System.setProperty(p + "c3p0.minSize", "1");
			System.setProperty(p + "c3p0.maxSize", "2");
			System.setProperty(p + "c3p0.initialSize", "1");
		}
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("cortex-default-pools.xml");
		try {
			assertTrue(context.getBean("com.dianping.neocortex.dataSource") instanceof DPDataSource);
			assertTrue(Services.getService(DependencyService.class) instanceof MysqlDependencyServiceImpl);
			assertTrue(Services.getService(ModuleComboService.class) instanceof MysqlModuleComboServiceImpl);
			assertTrue(Services.getService(ModuleCssesService.class) instanceof MysqlModuleCssesServiceImpl);
			assertTrue(Services.getService(StaticFileService.class) instanceof MysqlStaticFileServiceImpl);
			assertEquals(new CortexModule("b", "1.0.5"), Services.getService(VersionResovleService.class)
					.resovleVersion(new CortexModule("b", "~1.0.0")));
		} finally {
			context.close();
			// Re-running initialize on the shared config registers its services again after the
			// closed context's ones.
			TestSupport.CONTEXT.getBean("cortex", NeocortexConfig.class).initialize();
		}
	}
}
