/*
 * Groups requested modules into lists by the combo id each one has in the CM_CortexCombo table,
 * with CacheService in front of the database through MultiKeyCacheUtils. A first lookup gives each
 * module its combo id; modules that have one are grouped by it, and the rest become single-element
 * lists. When the boolean argument is true, a second lookup keyed by combo id loads every row of
 * each found combo and merges those modules into the groups. A group can therefore hold modules
 * that were not requested. The no-flag overloads read the flag from ConfigurableSettings, and a
 * data source and cache service must be set before use.
 */
package com.dianping.neocortex.services.impl;

import com.dianping.avatar.cache.CacheKey;
import com.dianping.avatar.cache.CacheService;
import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.bean.CortexModule;
import com.dianping.neocortex.cat.CatMonitor;
import com.dianping.neocortex.cat.Performance;
import com.dianping.neocortex.configure.ConfigurableSettings;
import com.dianping.neocortex.services.ModuleComboService;
import com.dianping.neocortex.util.MultiKeyCacheUtils;
import com.github.villadora.semver.SemVer;
import com.google.common.base.Function;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.CollectionUtils;

public class MysqlModuleComboServiceImpl implements ModuleComboService {
	private static final AvatarLogger LOGGER = AvatarLoggerFactory
			.getLogger(MysqlModuleComboServiceImpl.class);
	private static final String CAT_TYPE = "Service";
	private static final String OBJ_CORTEX_COMBO = "CortexCombo";

	private DataSource dataSource;
	private CacheService cacheService;
	private JdbcTemplate jdbcTemplate;

	/**
	 * Leaves the template null; setDataSource must run before makeCombo, whose loaders call
	 * jdbcTemplate directly.
	 */
	public MysqlModuleComboServiceImpl() {

	}

	public MysqlModuleComboServiceImpl(DataSource dataSource,
			CacheService cacheService) {
		this.dataSource = dataSource;
		this.cacheService = cacheService;
		jdbcTemplate = new JdbcTemplate(dataSource);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dianping.neocortex.services.ModuleComboService#makeCombo(boolean,
	 * java.util.Collection)
	 */
	@Override
	public Collection<List<CortexModule>> makeCombo(boolean redundant,
			Collection<CortexModule> modules) {
		// Null or empty input returns an immutable empty list without timing or database access.
		if (CollectionUtils.isEmpty(modules)) {
			return Collections.emptyList();
		}
		// Ended in the finally block, so the timing closes even if a query throws.
		Performance perf = CatMonitor.perf(CAT_TYPE,
				ModuleComboService.class.getName());
		try {
			// The combo query matches by name only, so each name maps to every requested module
			// with that name. Each row's combo id goes to the requested module of its version.
			final Multimap<String, CortexModule> name2Mods = LinkedHashMultimap
					.create();

			for (CortexModule m : modules) {
				name2Mods.put(m.getName(), m);
			}

			Map<CortexModule, String> combos = MultiKeyCacheUtils
					.get(modules, new Function<CortexModule, CacheKey>() {
						@Override
						public CacheKey apply(CortexModule input) {
							// Cached per name and version, as each row's combo id is matched by
							// both.
							return new CacheKey(OBJ_CORTEX_COMBO, input
									.getName(), input.getVersion());
						}

					},
							new Function<Collection<CortexModule>, Map<CortexModule, String>>() {
								@Override
								public Map<CortexModule, String> apply(
										Collection<CortexModule> input) {
									final Map<CortexModule, String> results = Maps
											.newHashMap();

									// One (Name=?) clause per module, e.g. (Name=?) OR (Name=?)
									// for two, so rows for versions that were not requested also
									// come back and are dropped below.
									String sql = "SELECT Name, ComboId, Version FROM CM_CortexCombo WHERE "
											+ StringUtils.join(Collections
													.nCopies(input.size(),
															"(Name=?)"), " OR ");
									List<String> params = Lists
											.newArrayListWithCapacity(input
													.size() * 2);
									for (CortexModule module : input) {
										params.add(module.getName());
									}
									jdbcTemplate.query(sql, params.toArray(),
											new RowMapper() {
												@Override
												public Object mapRow(
														ResultSet rs,
														int rowNum)
														throws SQLException {
													String name = null;
													String comboId = null;
													String version = null;
													try {
														name = rs
																.getString("Name");
														comboId = rs
																.getString("ComboId");
														version = rs
																.getString("Version");
													} catch (Exception e) {
														// A read failure is logged, and only that row is
														// skipped.
														LOGGER.warn(
																"Failed to read combo information from ResultSet",
																e);
														return null;
													}

													// Rows with a blank combo id are ignored, so such a
													// module ends up as a single-element list.
													if ((name != null)
															&& (!StringUtils
																	.isBlank(comboId))) {
														for (CortexModule module : name2Mods
																.get(name)) {
															if (StringUtils.equals(module.getVersion(), version)) {
																results.put(module,
																		comboId);
															}
														}
													}
													return comboId;
												}
											});
									return results;
								}
							}, cacheService);

			// Maps combo id to modules with set semantics per key, so merging a combo's members
			// below adds no second copy of an equal module.
			HashMultimap<String, CortexModule> comboMap = HashMultimap.create();
			// Starts with every requested module and removes each one given a non-empty combo id;
			// for a, b and c, where a and b share id k, the result is [a, b] and [c].
			Set<CortexModule> remainingModules = Sets.newHashSet(modules);
			for (Map.Entry<CortexModule, String> entry : combos.entrySet()) {
				String comboId = entry.getValue();
				if (!StringUtils.isEmpty(comboId)) {
					comboMap.put(entry.getValue(), entry.getKey());
					remainingModules.remove(entry.getKey());
				}
			}
			// When the flag is true, each found combo is expanded to all of its rows, cached by
			// combo id alone.
			if (redundant) {
				Collection<String> comboIds = comboMap.keySet();
				Map<String, Collection<CortexModule>> reduModules = MultiKeyCacheUtils
						.get(comboIds,
								new Function<String, CacheKey>() {

									@Override
									public CacheKey apply(String input) {
										return new CacheKey(OBJ_CORTEX_COMBO,
												input);
									}

								},
								new Function<Collection<String>, Map<String, Collection<CortexModule>>>() {
									@Override
									public Map<String, Collection<CortexModule>> apply(
											Collection<String> input) {
										final ListMultimap<String, CortexModule> results = LinkedListMultimap
												.create();

										// One (ComboId=?) clause per id, e.g. (ComboId=?) OR
										// (ComboId=?) for two ids.
										String sql = "SELECT Name, ComboId, Version FROM CM_CortexCombo WHERE "
												+ StringUtils
														.join(Collections
																.nCopies(
																		input.size(),
																		"(ComboId=?)"),
																" OR ");
										List<String> params = Lists
												.newArrayListWithCapacity(input
														.size());
										for (String comboId : input) {
											params.add(comboId);
										}
										jdbcTemplate.query(sql, params
												.toArray(), new RowMapper() {
											@Override
											public Object mapRow(ResultSet rs,
													int rowNum)
													throws SQLException {
												String comboId = null;
												CortexModule module = null;
												try {
													comboId = rs
															.getString("ComboId");
													String version = rs
															.getString("Version");
													// Rows whose version is not a valid semantic version
													// are skipped here, a check the per-module lookup
													// does not make.
													if (SemVer.valid(version)) {
														module = new CortexModule(
																rs.getString("Name"),
																version);
													}
												} catch (Exception e) {
													LOGGER.warn(
															"Failed to read combo information from ResultSet",
															e);
													return null;
												}

												if ((module != null)
														&& (!StringUtils
																.isBlank(comboId))) {
													results.put(comboId, module);
												}
												return comboId;
											}
										});

										// A map view from combo id to its modules in row order;
										// ids with no valid rows are absent.
										return results.asMap();
									}
								}, cacheService);
				for (Map.Entry<String, Collection<CortexModule>> entry : reduModules
						.entrySet()) {
					String comboid = entry.getKey();
					Collection<CortexModule> comboed = entry.getValue();
					// Adds every member of the combo to the group, including modules that were not
					// requested.
					comboMap.putAll(comboid, comboed);
				}
			}

			// One list per combo id, then one per remaining module; HashMultimap and HashSet give
			// no defined order within either part.
			Collection<List<CortexModule>> results = Lists
					.newArrayListWithExpectedSize(comboMap.size()
							+ remainingModules.size());
			for (String key : comboMap.keySet()) {
				// Each group is copied into a new LinkedList, detached from comboMap.
				results.add(Lists.newLinkedList(comboMap.get(key)));
			}
			for (CortexModule remain : remainingModules) {
				// Fixed-size single-element list for a module without a combo.
				results.add(Arrays.asList(remain));
			}
			return results;
		} finally {
			perf.end();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dianping.neocortex.services.ModuleComboService#makeCombo(boolean,
	 * com.dianping.neocortex.bean.CortexModule[])
	 */
	@Override
	public Collection<List<CortexModule>> makeCombo(boolean redundant,
			CortexModule... modules) {
		return makeCombo(redundant, Arrays.asList(modules));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dianping.neocortex.services.ModuleComboService#makeCombo(com.dianping
	 * .neocortex.bean.CortexModule[])
	 */
	@Override
	public Collection<List<CortexModule>> makeCombo(CortexModule... modules) {
		return makeCombo(Arrays.asList(modules));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dianping.neocortex.services.ModuleComboService#makeCombo(java.util
	 * .Collection)
	 */
	@Override
	public Collection<List<CortexModule>> makeCombo(
			Collection<CortexModule> modules) {
		// Reads the default for the boolean flag from ConfigurableSettings on every call.
		return makeCombo(ConfigurableSettings.getInstance()
				.isDefaultRedundant(), modules);
	}

	public CacheService getCacheService() {
		return cacheService;
	}

	public void setCacheService(CacheService cacheService) {
		this.cacheService = cacheService;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Keeps the existing template and swaps its data source, or creates the template when none
	 * exists yet.
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
		if (jdbcTemplate != null) {
			this.jdbcTemplate.setDataSource(dataSource);
		} else {
			this.jdbcTemplate = new JdbcTemplate(dataSource);
		}
	}

}
