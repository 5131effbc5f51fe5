/*
 * Resolves each module's startup and asynchronous dependency lists from the
 * CM_CortexPackageDependencies table, with CacheService in front of it. Both find methods pass the
 * modules, a per-module cache key function and a batch SQL loader to MultiKeyCacheUtils.get. They
 * then split each comma-separated string into CortexModule objects. Each loader reads both columns
 * of a row and caches the column it was not asked for under the other key, so one query fills both
 * kinds of entry. A data source and cache service must be set, through the two-argument
 * constructor or the setters, before any lookup.
 */
package com.dianping.neocortex.services.impl;

import com.dianping.avatar.cache.CacheKey;
import com.dianping.avatar.cache.CacheService;
import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.bean.CortexModule;
import com.dianping.neocortex.cat.CatMonitor;
import com.dianping.neocortex.cat.Performance;
import com.dianping.neocortex.services.DependencyService;
import com.dianping.neocortex.util.MultiKeyCacheUtils;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.CollectionUtils;

public class MysqlDependencyServiceImpl implements DependencyService {
	private static final AvatarLogger LOGGER = AvatarLoggerFactory
			.getLogger(MysqlDependencyServiceImpl.class);
	private static final String CAT_TYPE = "Service";
	private static final String OBJ_CORTEX_DEPENDENCY = "CortexDependency";
	private static final String DEPS_SEPERATOR = ",";

	/**
	 * Cache key for the startup list: the object type plus the module's name and version, so each
	 * name and version pair has its own entry.
	 */
	private static final Function<CortexModule, CacheKey> depKeyGen = new Function<CortexModule, CacheKey>() {
		@Override
		public CacheKey apply(CortexModule module) {
			return new CacheKey(OBJ_CORTEX_DEPENDENCY, module.getName(),
					module.getVersion());

		}

	};

	/**
	 * Cache key for the asynchronous list; the "/asyncDeps" suffix on the version keeps it apart
	 * from the startup key of the same module.
	 */
	private static final Function<CortexModule, CacheKey> asyncDepKeyGen = new Function<CortexModule, CacheKey>() {

		@Override
		public CacheKey apply(CortexModule module) {
			return new CacheKey(OBJ_CORTEX_DEPENDENCY, module.getName(),
					module.getVersion() + "/asyncDeps");
		}

	};

	private DataSource dataSource;
	private CacheService cacheService;
	private JdbcTemplate jdbcTemplate;

	/**
	 * Leaves every field null; jdbcTemplate is created only by setDataSource, so both setters must
	 * run before the find methods.
	 */
	public MysqlDependencyServiceImpl() {

	}

	public MysqlDependencyServiceImpl(DataSource dataSource,
			CacheService cacheService) {
		this.dataSource = dataSource;
		this.cacheService = cacheService;
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dianping.neocortex.services.DependencyService#findDependencies(com
	 * .dianping.neocortex.bean.CortexModule[])
	 */
	@Override
	public Map<CortexModule, List<CortexModule>> findDependencies(
			CortexModule... modules) {
		return findDependencies(Arrays.asList(modules));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dianping.neocortex.services.DependencyService#findDependencies(java
	 * .util.Collection)
	 */
	@Override
	public Map<CortexModule, List<CortexModule>> findDependencies(
			Collection<CortexModule> modules) {
		// Null or empty input returns an immutable empty map before any timing, cache or database
		// access.
		if (CollectionUtils.isEmpty(modules)) {
			return Collections.emptyMap();
		}
		// Ended in the finally block, so the timing is closed even when the lookup throws.
		Performance perf = CatMonitor.perf(CAT_TYPE,
				DependencyService.class.getName());
		try {
			// The field is copied to a final local so the anonymous loader can capture it.
			final JdbcTemplate jt = jdbcTemplate;
			// The loader receives a batch of modules and returns a map from each module found in
			// the table to its raw dependency string.
			Map<CortexModule, String> dependencies = MultiKeyCacheUtils.get(
					modules, depKeyGen,
					new Function<Collection<CortexModule>, Map<CortexModule, String>>() {
						@Override
						public Map<CortexModule, String> apply(
								Collection<CortexModule> input) {
							final Map<CortexModule, String> results = Maps
									.newHashMap();
							// One OR-ed clause per module; for two modules the WHERE part is
							// (Name=? AND Version=?) OR (Name=? AND Version=?).
							String sql = "SELECT Name, Version, Dependencies, AsyncDependencies FROM CM_CortexPackageDependencies WHERE "
									+ StringUtils.join(Collections.nCopies(
											input.size(),
											"(Name=? AND Version=?)"), " OR ");
							List<String> params = Lists
									.newArrayListWithCapacity(input.size() * 2);
							// Parameters must follow the clause order, name then version, e.g.
							// [n1, v1, n2, v2].
							for (CortexModule module : input) {
								params.add(module.getName());
								params.add(module.getVersion());
							}
							// The mapper's return values are discarded; rows are gathered through
							// the results map instead.
							jt.query(sql, params.toArray(), new RowMapper() {

								@Override
								public Object mapRow(ResultSet rs, int rowNum)
										throws SQLException {
									CortexModule module = null;
									String deps = null;
									String asyncDeps = null;
									try {
										module = new CortexModule(
												rs.getString("Name"),
												rs.getString("Version"));
										deps = rs.getString("Dependencies");
										asyncDeps = rs
												.getString("AsyncDependencies");
									} catch (Exception e) {
										// A failure while reading a row is logged, and only that
										// row is skipped rather than the whole query being
										// aborted.
										LOGGER.warn(
												"Fail to read dependencies from ResultSet",
												e);
										return null;
									}
									if (module != null) {
										// A null or empty column is stored as an empty string, so
										// a module that has a row but no dependencies is still
										// recorded.
										results.put(module, StringUtils
												.defaultIfEmpty(deps, ""));
										// The same row's asynchronous list is cached under the
										// async key, so one row serves both kinds of lookup.
										cacheService
												.add(asyncDepKeyGen.apply(module),
														StringUtils
																.defaultIfEmpty(
																		asyncDeps,
																		""));
									}
									return deps;
								}
							});
							return results;
						}

					}, cacheService);

			// Only modules present in the loaded map appear in the result.
			Map<CortexModule, List<CortexModule>> depsMap = Maps
					.newHashMapWithExpectedSize(dependencies.size());
			for (Map.Entry<CortexModule, String> entry : dependencies.entrySet()) {
				String dep = entry.getValue();
				// A null or empty string yields an immutable empty list.
				if (StringUtils.isEmpty(dep)) {
					depsMap.put(entry.getKey(),
							Collections.<CortexModule> emptyList());
				} else {
					// Trims the whole string, splits it on commas and trims each piece, so " x , y
					// " yields x and y. Lists.transform returns a lazy view, so fromString runs on
					// every element read rather than once here.
					depsMap.put(
							entry.getKey(),
							Lists.transform(
									Arrays.asList((entry.getValue().trim()
											.split(DEPS_SEPERATOR))),
									new Function<String, CortexModule>() {
										@Override
										public CortexModule apply(String input) {
											return CortexModule
													.fromString(input.trim());
										}

									}));
				}
			}
			return depsMap;
		} finally {
			perf.end();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dianping.neocortex.services.DependencyService#findAsyncDependencies
	 * (java.util.Collection)
	 */
	@Override
	public Map<CortexModule, List<CortexModule>> findAsyncDependencies(
			Collection<CortexModule> modules) {
		// Mirrors findDependencies with the two columns' roles swapped: results hold
		// AsyncDependencies, and the startup list is cached as a side effect.
		if (CollectionUtils.isEmpty(modules)) {
			return Collections.emptyMap();
		}
		Performance perf = CatMonitor.perf(CAT_TYPE,
				DependencyService.class.getName());
		try {
			final JdbcTemplate jt = jdbcTemplate;
			Map<CortexModule, String> asyncDependencies = MultiKeyCacheUtils
					.get(modules,
							asyncDepKeyGen,
							new Function<Collection<CortexModule>, Map<CortexModule, String>>() {
								@Override
								public Map<CortexModule, String> apply(
										Collection<CortexModule> input) {
									final Map<CortexModule, String> results = Maps
											.newHashMap();
									String sql = "SELECT Name, Version, Dependencies, AsyncDependencies FROM CM_CortexPackageDependencies WHERE "
											+ StringUtils
													.join(Collections
															.nCopies(
																	input.size(),
																	"(Name=? AND Version=?)"),
															" OR ");
									List<String> params = Lists
											.newArrayListWithCapacity(input
													.size() * 2);
									for (CortexModule module : input) {
										params.add(module.getName());
										params.add(module.getVersion());
									}
									jt.query(sql, params.toArray(),
											new RowMapper() {
												@Override
												public Object mapRow(
														ResultSet rs,
														int rowNum)
														throws SQLException {
													CortexModule module = null;
													String asyncDeps = null;
													String deps = null;
													try {
														module = new CortexModule(
																rs.getString("Name"),
																rs.getString("Version"));
														asyncDeps = rs
																.getString("AsyncDependencies");
														deps = rs
																.getString("Dependencies");
													} catch (Exception e) {
														LOGGER.warn(
																"Fail to read dependencies from ResultSet",
																e);
														return null;
													}
													if (module != null) {
														results.put(module,
																StringUtils
																		.defaultIfEmpty(
																				asyncDeps,
																				""));
														// Caches the startup list under depKeyGen's key, the
														// counterpart of the side effect in
														// findDependencies.
														cacheService
																.add(depKeyGen
																		.apply(module),
																		StringUtils
																				.defaultIfEmpty(
																						deps,
																						""));
													}
													return asyncDeps;
												}
											});
									return results;
								}
							}, cacheService);
			Map<CortexModule, List<CortexModule>> depsMap = Maps
					.newHashMapWithExpectedSize(asyncDependencies.size());
			for (Map.Entry<CortexModule, String> entry : asyncDependencies
					.entrySet()) {
				String dep = entry.getValue();
				if (StringUtils.isEmpty(dep)) {
					depsMap.put(entry.getKey(),
							Collections.<CortexModule> emptyList());
				} else {
					// Same parsing as for the startup list, again as a lazy view re-parsed on each
					// read.
					depsMap.put(
							entry.getKey(),
							Lists.transform(
									Arrays.asList((entry.getValue().trim()
											.split(DEPS_SEPERATOR))),
									new Function<String, CortexModule>() {
										@Override
										public CortexModule apply(String input) {
											return CortexModule
													.fromString(input.trim());
										}

									}));
				}
			}
			return depsMap;
		} finally {
			perf.end();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dianping.neocortex.services.DependencyService#findAsyncDependencies
	 * (com.dianping.neocortex.bean.CortexModule[])
	 */
	@Override
	public Map<CortexModule, List<CortexModule>> findAsyncDependencies(
			CortexModule... modules) {
		return findAsyncDependencies(Arrays.asList(modules));
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Reuses an existing template by swapping its data source, or creates one; this is the only
	 * way an instance built with the no-argument constructor gets a template.
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
		if (this.jdbcTemplate != null) {
			this.jdbcTemplate.setDataSource(this.dataSource);
		} else {
			this.jdbcTemplate = new JdbcTemplate(dataSource);
		}
	}

	public CacheService getCacheService() {
		return cacheService;
	}

	public void setCacheService(CacheService cacheService) {
		this.cacheService = cacheService;
	}
}
