/*
 * Resolves each requested module's version range to the highest published version that satisfies
 * it under semver rules. First it gathers the requested names and fetches, from cache or from
 * CM_CortexPackageDependencies, each name's valid versions sorted ascending. Then each module's
 * range is evaluated against its name's list. Modules whose name has no versions, or whose range
 * matches none of them, are reported to CAT and left out of the result. The single and varargs
 * overloads delegate to the collection method.
 */
package com.dianping.neocortex.services.impl;

import com.dianping.avatar.cache.CacheKey;
import com.dianping.avatar.cache.CacheService;
import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.bean.CortexModule;
import com.dianping.neocortex.cat.CatMonitor;
import com.dianping.neocortex.cat.Performance;
import com.dianping.neocortex.services.VersionResovleService;
import com.dianping.neocortex.util.MultiKeyCacheUtils;
import com.github.villadora.semver.Version;
import com.github.villadora.semver.ranges.Range;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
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

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.util.CollectionUtils;

/**
 * 
 * 基于MYSQL表的模块版本号解析服务实现
 * 依赖于MYSQL表'CM_CortexPackageDependencies'
 * <br>
 * 查询服务会根据semver的语法解析模块名对应的可用版本，找出满足要求的最大版本号<br>
 * 最大版本号必须满足semver语法的约束定义<br>
 * 
 */
public class MysqlVersionResovleServiceImpl implements VersionResovleService {

	
	private static final AvatarLogger LOGGER = AvatarLoggerFactory
			.getLogger(MysqlVersionResovleServiceImpl.class);
	private static final String CAT_TYPE = "Service";
	private static final String OBJ_CORTEX_DEPENDENCY = "CortexDependency";

	private DataSource dataSource;
	private CacheService cacheService;
	private NamedParameterJdbcTemplate jdbcTemplate;

	public MysqlVersionResovleServiceImpl() {

	}

	public MysqlVersionResovleServiceImpl(DataSource dataSource, CacheService cacheService) {
		this.dataSource = dataSource; 
		this.cacheService = cacheService;
		this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
	}
	
	@Override
	public Map<CortexModule, CortexModule> resovleVersion(Collection<CortexModule> modules) {
		if (CollectionUtils.isEmpty(modules)) {
			return Collections.emptyMap();
		}
		
		final Performance perf = CatMonitor.perf(CAT_TYPE, VersionResovleService.class.getName());
		try {
			final Map<CortexModule, CortexModule> resovledModules = Maps.newHashMap();
			// The names come from a lazy transformed view and may repeat when several requested
			// modules share a name.
			final Map<String, List<Version>> versionsMap = getVersions(Collections2.transform(modules, new Function<CortexModule, String>() {

				@Override
				public String apply(CortexModule input) {
					return input.getName();
				}
			}));
			
			for (CortexModule module : modules) {
				String range = module.getVersion();
				
				// The default version string is replaced by an empty range string before parsing.
				if (CortexModule.DEFAULT_VERSION.equalsIgnoreCase(range)) {
					range = "";
				}
				
				// Covers names that are absent from the table or have only invalid version
				// strings. The module is logged and skipped, so the loop continues with the rest.
				if (CollectionUtils.isEmpty(versionsMap.get(module.getName()))) {
					String errorMsg = "Can not find version for module: " + module.toString();
					CatMonitor.logError(errorMsg, new ServiceException(errorMsg));
					continue;
				}
				
				// For available versions [1.0.0, 1.2.0, 2.0.0] and the range ">=1.0.0 <2.0.0", the
				// result is 1.2.0. The resolved module keeps the requested name and is mapped from
				// the original request object.
				final Version ver = Range.valueOf(range).maxSatisfying(versionsMap.get(module.getName()));
				if (ver != null) {
					resovledModules.put(module, new CortexModule(module.getName(), ver.toString()));
				} else {
					String errorMsg = "Can not resolve module: " + module.toString() 
										+ " from avaliable versions: " + Joiner.on(",").join(versionsMap.get(module.getName()));
					
					CatMonitor.logError(errorMsg, new ServiceException(errorMsg));
				}
			}
			
			return resovledModules;
		} finally {
			perf.end();
		}
		
	}

	@Override
	public Map<CortexModule, CortexModule> resovleVersion(CortexModule... modules) {
		return resovleVersion(Arrays.asList(modules));
	}

	@Override
	public CortexModule resovleVersion(CortexModule module) {
		final Map<CortexModule, CortexModule> resovled = resovleVersion(Arrays.asList(module));
		
		// Returns null when the module could not be resolved, so callers must handle a null
		// result.
		if (CollectionUtils.isEmpty(resovled)) {
			return null;
		}
		
		return resovled.get(module);
	}

	private Map<String, List<Version>> getVersions(Collection<String> moduleNames) {
		if (CollectionUtils.isEmpty(moduleNames)) {
			return Collections.emptyMap();
		}
		
		final Map<String, List<Version>> versions = MultiKeyCacheUtils.get(moduleNames, new Function<String, CacheKey>() {

			@Override
			public CacheKey apply(String moduleName) {
				// The module name "a" maps to a key of type CortexDependency with parameters "a"
				// and "versions". That key is separate from the per-version CSS keys.
				return new CacheKey(OBJ_CORTEX_DEPENDENCY, moduleName, "versions");
			}
		},
		new Function<Collection<String>, Map<String, List<Version>>>() {

			@Override
			public Map<String, List<Version>> apply(Collection<String> input) {
				final Map<String, List<Version>> results = Maps.newHashMap();
				// NamedParameterJdbcTemplate expands :names into one placeholder per element of
				// the collection.
				final String sql = "SELECT Name, Version FROM CM_CortexPackageDependencies WHERE Name in (:names)";
				
				final ListMultimap<String, Version> mMap = LinkedListMultimap.create();
				
				jdbcTemplate.query(sql, Collections.singletonMap("names", input), new RowMapper() {

					@Override
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						String moduleName = null;
						Version version = null;
						
						try {
							moduleName = rs.getString("Name");
							String verStr = rs.getString("Version");
							// Strings that are not valid semver are skipped, so they never appear
							// as candidates for resolution.
							if (Version.valid(verStr)) {
								version = new Version(verStr);
							}
						} catch(Exception e) {
							LOGGER.warn("failed to get versions from Resultset", e);
						}
						
						if (moduleName != null && version != null) {
							mMap.put(moduleName, version);
						}
						
						// The return value is unused. Rows are collected into mMap, which keeps
						// one list per name in row order.
						return null;
					}
				});
				
				for (String key : mMap.keySet()) {
					final List<Version> values = mMap.get(key);
					// Sorts ascending by Version's natural order and then copies the list into an
					// ArrayList, so the stored value does not depend on the multimap.
					Collections.sort(values);
					results.put(key, Lists.newArrayList(values));
				}
				
				return results;
			}

		} 
		, cacheService);
		
		return versions;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Always builds a fresh template for the new source.
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
		this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
	}

	public CacheService getCacheService() {
		return cacheService;
	}

	public void setCacheService(CacheService cacheService) {
		this.cacheService = cacheService;
	}


}
