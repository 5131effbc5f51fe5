/*
 * Looks up each module's CSS dependencies by name and version from the cache or from the
 * CM_CortexPackageDependencies table. It returns them as lists split on commas. The list method
 * does the work, and the single-module and varargs overloads feed into it. The cache key, the
 * batched OR query and the row mapper are built inside that method and handed to
 * MultiKeyCacheUtils.get together with the cache service. The JdbcTemplate must be set through the
 * two-argument constructor, setDataSource or setJdbcTemplate before any lookup.
 */
package com.dianping.neocortex.services.impl;

import com.dianping.avatar.cache.CacheKey;
import com.dianping.avatar.cache.CacheService;
import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.bean.CortexModule;
import com.dianping.neocortex.cat.CatMonitor;
import com.dianping.neocortex.cat.Performance;
import com.dianping.neocortex.services.ModuleCssesService;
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

/**
 * 
 * 基于MYSQL表的模块的CSS样式依赖的服务实现<br>
 * 从表'CM_CortexPackageDependencies'中读取Name和Version对应的Csses列的值<br>
 * Csses的值会是用","分割的字符串列表作为样式依赖，如果为空函数返回空列表
 *
 */
public class MysqlModuleCssesServiceImpl implements ModuleCssesService {

	private static final AvatarLogger LOGGER = AvatarLoggerFactory.getLogger(MysqlModuleCssesServiceImpl.class);
	private static final String CAT_TYPE = "Service";
	private static final String OBJ_CORTEX_DEPENDENCY = "CortexDependency";
	private static final String CSSES_SEPERATOR = ",";
	
	private DataSource dataSource;
	private CacheService cacheService;
	private JdbcTemplate jdbcTemplate;

	/**
	 * Leaves dataSource, cacheService and jdbcTemplate null, so the setters must be called before
	 * findCsses is used.
	 */
	public MysqlModuleCssesServiceImpl() {
		
	}
	
	public MysqlModuleCssesServiceImpl(DataSource dataSource, CacheService cacheService) {
		this.dataSource = dataSource;
		this.cacheService = cacheService;
		this.jdbcTemplate = new JdbcTemplate(this.dataSource);
	}
	
	@Override
	public Map<CortexModule, List<String>> findCsses(List<CortexModule> modules) {
		if (CollectionUtils.isEmpty(modules)) {
			return Collections.emptyMap();
		}
		
		// The timer is ended in the finally block, so it closes even when the cache or query
		// throws.
		Performance perf = CatMonitor.perf(CAT_TYPE, ModuleCssesService.class.getName());
		try {
			Map<CortexModule, String> csses = MultiKeyCacheUtils.get(modules, new Function<CortexModule, CacheKey>() {
				@Override
				public CacheKey apply(CortexModule module) {
					// A module named "a" with version "1.0.0" maps to a key of type
					// CortexDependency with parameters "a" and "1.0.0/csses".
					return new CacheKey(OBJ_CORTEX_DEPENDENCY, module.getName(), module.getVersion() + "/csses");
				}
			},
			new Function<Collection<CortexModule>, Map<CortexModule, String>>() {
				@Override
				public Map<CortexModule, String> apply(Collection<CortexModule> input) {
					final Map<CortexModule, String> results = Maps.newHashMap();
					
					// Three modules give "(Name=? AND Version=?) OR (Name=? AND Version=?) OR
					// (Name=? AND Version=?)". The params list below is filled in the same name,
					// version order, so each placeholder pair binds to one module.
					final String sql = "SELECT Name, Version, Csses FROM CM_CortexPackageDependencies WHERE "
										+	StringUtils.join(Collections.nCopies(input.size(), "(Name=? AND Version=?)"), " OR ");
					final List<String> params = Lists.newArrayListWithCapacity(input.size() * 2);
					
					for (CortexModule module : input) {
						params.add(module.getName());
						params.add(module.getVersion());
					}
					
					jdbcTemplate.query(sql, 
										params.toArray(), 
										new RowMapper() {
							
							@Override
							public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
								CortexModule module = null;
								String csses = null;
								try {
									module = new CortexModule(rs.getString("Name"), rs.getString("Version"));
									csses = rs.getString("Csses");
								} catch(Exception e){
									LOGGER.warn("Fail to read dependencies from ResultSet", e);
									// A row that cannot be read is skipped, and the remaining rows
									// are still mapped.
									return null;
								}
								
								// A SQL NULL or the literal text "null" counts as empty. Such a
								// module is not put in results, so it is missing from the returned
								// map.
								if (csses == null || "null".equalsIgnoreCase(csses.trim())) {
									csses = "";
								}
								
								if (module != null && StringUtils.isNotBlank(csses)) {
									results.put(module, csses);
								}
								
								return csses; 
							}
							
						});
					
					return results;
				}
			}, cacheService);
			
			
			// transformValues returns a live view, so the split runs on each value access. For
			// example, "a.css,b.css" becomes ["a.css", "b.css"]. Parts are not trimmed, so "a.css,
			// b.css" keeps the leading space on the second entry.
			return Maps.transformValues(csses, new Function<String, List<String>>() {

				public List<String> apply(String input) {
					if ((StringUtils.isNotBlank(input)) && (!StringUtils.equalsIgnoreCase("null", input))) {
						final String[] cssStrs = input.split(CSSES_SEPERATOR);
						if (cssStrs != null && cssStrs.length > 0){
							return Arrays.asList(cssStrs);
						}
					}
					return Collections.emptyList();
				}
			});
		} finally {
			perf.end();
		}
	}

	@Override
	public List<String> findCsses(CortexModule module) {
		// Gives null when the module has no stored CSS or was not found, because such modules are
		// absent from the map.
		return findCsses(Arrays.asList(module)).get(module);
	}

	@Override
	public Map<CortexModule, List<String>> findCsses(CortexModule... modules) {
		return findCsses(Arrays.asList(modules));
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Repoints an existing template rather than replacing it, so a template given through
	 * setJdbcTemplate keeps its other settings.
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
		if (this.jdbcTemplate != null) {
			this.jdbcTemplate.setDataSource(dataSource);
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

	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	/**
	 * Replaces the template without updating the dataSource field, so getDataSource may then
	 * report a different source than the one the queries use.
	 */
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

}
