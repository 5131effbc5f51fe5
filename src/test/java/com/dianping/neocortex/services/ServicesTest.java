/*
 * Checks the database-backed services against the data the shared context provides: version
 * resolution, dependency lists, combo grouping, stylesheet lists, and static file digests and
 * versions. Most tests reach the services through Services.getService. The bySetters cases build
 * an implementation by hand with the h2 data source and a new cache and expect the same answers.
 * The last test uses its own empty in-memory database to show that a failed query is not
 * remembered.
 */
package com.dianping.neocortex.services;

import static org.junit.Assert.assertEquals;

import com.dianping.avatar.cache.CacheService;
import com.dianping.neocortex.TestSupport;
import com.dianping.neocortex.bean.CortexModule;
import com.dianping.neocortex.services.impl.MysqlModuleCssesServiceImpl;
import com.dianping.neocortex.services.impl.MysqlStaticFileServiceImpl;
import com.dianping.neocortex.services.impl.MysqlVersionResovleServiceImpl;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.h2.Driver;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

public class ServicesTest {

	static {
		TestSupport.CONTEXT.getId();
	}

	private static CortexModule m(String desc) {
		return CortexModule.fromString(desc);
	}

	@Test
	public void versionsResolveExactRangeAndLatestAndLeaveUnknownOut() {
		Map<CortexModule, CortexModule> resolved = Services.getService(VersionResovleService.class)
				.resovleVersion(m("b@1.0.0"), m("b@~1.0.0"), m("b"), m("c@^1.0.0"), m("b@^3.0.0"), m("zzz"));
		assertEquals(ImmutableMap.of(m("b@1.0.0"), m("b@1.0.0"), m("b@~1.0.0"), m("b@1.0.5"), m("b"), m("b@2.0.0"),
				m("c@^1.0.0"), m("c@1.2.0")), resolved);

		MysqlVersionResovleServiceImpl bySetters = new MysqlVersionResovleServiceImpl();
		bySetters.setDataSource(TestSupport.CONTEXT.getBean("h2", DataSource.class));
		bySetters.setCacheService(new CacheService());
		assertEquals(m("b@1.0.5"), bySetters.resovleVersion(m("b@~1.0.0")));
	}

	@Test
	public void dependenciesAndAsyncDependenciesAreRead() {
		DependencyService deps = Services.getService(DependencyService.class);
		// Lists come back keyed by the module asked for. A module with no dependencies and an
		// unknown version both give an empty list rather than a missing key, since a missing key
		// would yield null here.
		assertEquals(Arrays.asList(m("b@~1.0.0")), deps.findDependencies(m("a@1.1.0")).get(m("a@1.1.0")));
		assertEquals(Collections.emptyList(), deps.findDependencies(m("b@1.0.0")).get(m("b@1.0.0")));
		assertEquals(Collections.emptyList(), deps.findDependencies(m("b@9.9.9")).get(m("b@9.9.9")));
		assertEquals(Arrays.asList(m("c@^1.0.0")), deps.findAsyncDependencies(m("a@1.1.0")).get(m("a@1.1.0")));
	}

	private static Set<Set<CortexModule>> groups(boolean redundant, CortexModule... modules) {
		Set<Set<CortexModule>> groups = new HashSet<Set<CortexModule>>();
		// Groups become sets, so neither the order of groups nor the order inside one matters.
		for (List<CortexModule> group : Services.getService(ModuleComboService.class).makeCombo(redundant, modules)) {
			groups.add(new HashSet<CortexModule>(group));
		}
		return groups;
	}

	@Test
	public void combosGroupByComboIdWithAndWithoutRedundancy() {
		assertEquals(Sets.newHashSet(Sets.newHashSet(m("b@1.0.5")), Sets.newHashSet(m("a@1.1.0"))),
				groups(false, m("b@1.0.5"), m("a@1.1.0")));
		assertEquals(Sets.newHashSet(Sets.newHashSet(m("b@1.0.5"), m("c@1.2.0")), Sets.newHashSet(m("a@1.1.0"))),
				groups(true, m("b@1.0.5"), m("a@1.1.0")));
		// Only b@1.0.5 has a combo id, so b@1.0.0 stays alone.
		assertEquals(Sets.newHashSet(Sets.newHashSet(m("b@1.0.0")), Sets.newHashSet(m("c@1.2.0"))),
				groups(false, m("b@1.0.0"), m("c@1.2.0")));
	}

	@Test
	public void cssListsAreSplitAndEmptyOnesGiveNoStylesheet() {
		ModuleCssesService csses = Services.getService(ModuleCssesService.class);
		// A stored stylesheet list is split into names. A module whose list is empty gets an empty
		// list.
		Map<CortexModule, List<String>> found = csses.findCsses(m("a@1.1.0"), m("c@1.0.0"));
		assertEquals(Arrays.asList("a.css", "a2.css"), found.get(m("a@1.1.0")));
		assertEquals(Collections.emptyList(), found.get(m("c@1.0.0")));
		assertEquals(Collections.emptyList(), csses.findCsses(m("b@2.0.0")));

		MysqlModuleCssesServiceImpl bySetters = new MysqlModuleCssesServiceImpl();
		bySetters.setDataSource(TestSupport.CONTEXT.getBean("h2", DataSource.class));
		bySetters.setCacheService(new CacheService());
		assertEquals(Arrays.asList("b.css"), bySetters.findCsses(m("b@1.0.5")));
	}

	@Test
	public void staticFileMd5sAndVersionsIgnoreCase() {
		StaticFileService files = Services.getService(StaticFileService.class);
		// Lookup ignores case and returns keys in lower case. A path with no row is left out.
		assertEquals(ImmutableMap.of("/js/a.js", "ma", "/old/file.js", "mo"),
				files.findStaticFilesMD5("/JS/a.js", "/Old/File.js", "/missing.js"));
		assertEquals(ImmutableMap.of("/old/file.js", 2), files.findStaticFilesVersions("/old/FILE.js"));
	}

	@Test
	public void staticFilesAreQueriedAgainAfterAFailedQuery() {
		// A separate in-memory database created without the schema, so the first queries fail and
		// the service answers with empty maps.
		DataSource db = new SimpleDriverDataSource(new Driver(), "jdbc:h2:mem:files;MODE=MySQL;DB_CLOSE_DELAY=-1");
		StaticFileService files = new MysqlStaticFileServiceImpl(db, new CacheService());
		assertEquals(Collections.emptyMap(), files.findStaticFilesMD5("/a.js"));
		assertEquals(Collections.emptyMap(), files.findStaticFilesVersions("/a.js"));
		// Once the table exists, the same service instance finds the row, which shows the empty
		// answers were not kept in its cache.
		new ResourceDatabasePopulator(new ClassPathResource("neocortex-schema.sql")).execute(db);
		new JdbcTemplate(db).update("INSERT INTO DP_StaticFileVersion (URL, MD5, Version) VALUES (?, ?, ?)", "/a.js", "m", 4);
		assertEquals(ImmutableMap.of("/a.js", "m"), files.findStaticFilesMD5("/a.js"));
		assertEquals(ImmutableMap.of("/a.js", 4), files.findStaticFilesVersions("/a.js"));
	}
}
