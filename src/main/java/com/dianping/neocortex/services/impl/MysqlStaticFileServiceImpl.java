/*
 * Answers static-file MD5 lookups, and deprecated integer version lookups, from
 * DP_StaticFileVersion. Each loader reads the whole table into one map, caches it under a single
 * key, and then filters that map by the requested files. URLs are lowercased both when stored and
 * when looked up, so matching ignores case. Both loaders re-check the cache inside a lock on the
 * class. Threads that miss together wait while one of them queries, and the others then read the
 * cached map. The two-argument constructor, or dataSource and cacheService set before use, must
 * supply the cache and the NamedParameterJdbcTemplate.
 */
package com.dianping.neocortex.services.impl;

import com.dianping.avatar.cache.CacheKey;
import com.dianping.avatar.cache.CacheService;
import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.cat.CatMonitor;
import com.dianping.neocortex.cat.Performance;
import com.dianping.neocortex.services.StaticFileService;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.util.CollectionUtils;

/**
 *
 * 基于MYSQL表的静态文件版本号服务
 * 需要从表'DP_StaticFileVersion'中查询版本号
 *
 *
 */
public class MysqlStaticFileServiceImpl implements StaticFileService {


	private static final AvatarLogger LOGGER = AvatarLoggerFactory.getLogger(MysqlStaticFileServiceImpl.class);
	@Deprecated
	private static final String OBJ_ALL_FILE_VERSIONS = "DianPing.Common.StaticFile";
	private static final String OBJ_ALL_FILE_MD5 = "oStaticFileMD5";

	private DataSource dataSource;
	private CacheService cacheService;
	/**
	 * Created only by the two-argument constructor; there is no setter, so the no-argument
	 * constructor leaves it null.
	 */
	private NamedParameterJdbcTemplate jdbcTemplate;

	public MysqlStaticFileServiceImpl() {

	}

	public MysqlStaticFileServiceImpl(DataSource dataSource, CacheService cacheService) {
		this.dataSource = dataSource;
		this.cacheService = cacheService;

		this.jdbcTemplate = new NamedParameterJdbcTemplate(this.dataSource);
	}

	/**
	 * On a cache miss this loads every URL and MD5 in the table into one cache entry. Later calls
	 * are served from that entry. A failed query is not cached, so the next call queries again.
	 */
	private Map<String, String> getFileMD5() {
		final CacheKey cacheKey = new CacheKey(OBJ_ALL_FILE_MD5);
		Map<String, String> fileMD5Map = cacheService.get(cacheKey);

		if (fileMD5Map == null) {
			// The lock is on the class object, so it is shared by all instances and by both
			// loaders. An MD5 load and a version load never run at the same time.
			synchronized(MysqlStaticFileServiceImpl.class) {
				// Reads the cache a second time inside the lock so that a thread that waited uses
				// the map loaded by the thread ahead of it.
				fileMD5Map = cacheService.get(cacheKey);

				if (fileMD5Map == null) {
					final Map<String, String> results = Maps.newHashMap();
					final String sql = "SELECT URL, MD5 FROM DP_StaticFileVersion";
					try {
						jdbcTemplate.query(	sql,
								Collections.<String, Collection<String>>emptyMap(),
								new RowMapper() {

									@Override
									public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
										String url = null;
										String md5 = null;

										try {
											url = rs.getString("URL");
											md5 = rs.getString("MD5");
										} catch (Exception e){
											LOGGER.warn("Fail to read staticfile md5 from ResultSet", e);
											return null;
										}

										if ((url != null) && (md5 != null)) {
											// If URLs differ only by case, the row read last
											// decides the MD5 kept for the lowercased URL.
											results.put(url.toLowerCase(), md5);
										}

										return md5;
									}

								});
						cacheService.add(cacheKey, results);
					} catch (DataAccessException e) {
						LOGGER.error("Queyr database failed", e);
					}
					// When the query fails, the caller still receives the rows collected so far,
					// which may be none.
					fileMD5Map = results;
				}
			}
		}
		return fileMD5Map;
	}

	@Deprecated
	private Map<String, Integer> getFileVersions() {
		final CacheKey cacheKey = new CacheKey(OBJ_ALL_FILE_VERSIONS);
		Map<String, Integer> versionMap = cacheService.get(cacheKey);

		if (versionMap == null) {
			synchronized (MysqlStaticFileServiceImpl.class) {
				versionMap = cacheService.get(cacheKey);

				if (versionMap == null) {
					final Map<String, Integer> results = Maps.newHashMap();
					final String sql = "SELECT URL, Version FROM DP_StaticFileVersion";

					try {
						jdbcTemplate.query(sql, Collections.<String, Collection<String>>emptyMap(),
								new RowMapper() {

									@Override
									public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
										String url = null;
										String version = null;

										try {
											url = rs.getString("URL");
											version = rs.getString("Version");
										} catch (Exception e){
											LOGGER.warn("Fail to read staticfile version from ResultSet", e);
											return null;
										}

										// Rows with a null URL or a null version are dropped
										// without a log entry.
										if ((url != null) && (version != null)) {
											int ver = 0;
											try {
												ver = Integer.parseInt(version);
											} catch(Exception e) {
												LOGGER.warn("Version is not valid integer for staticfile version ");
												return version;
											}

											results.put(url.toLowerCase(), ver);
										}

										return version;
									}

								});
						cacheService.add(cacheKey, results);
					} catch (DataAccessException e) {
						LOGGER.error("Queyr database failed", e);
					}

					versionMap = results;
				}
			}
		}

		return versionMap;
	}

	@Override
	public Map<String, String> findStaticFilesMD5(Collection<String> files) {
		if (CollectionUtils.isEmpty(files)) {
			return Collections.emptyMap();
		}

		// The timer closes in finally on every path after the empty check.
		final Performance perf = CatMonitor.perf("OldStaticFileService", "findMD5");
		try {
			final Map<String, String> results = getFileMD5();

			if (results == null) {
				return Collections.emptyMap();
			}

			final Map<String, String> md5Map = Maps.newHashMap();
			for (String file : files) {
				// Result keys are the lowercased names, so a request for "A.js" comes back under
				// "a.js". Files not in the table are omitted.
				final String url = file.toLowerCase();
				if (results.containsKey(url)) {
					md5Map.put(url, results.get(url));
				}
			}

			return md5Map;
		} finally {
			perf.end();
		}
	}

	@Override
	@Deprecated
	public Map<String, Integer> findStaticFilesVersions(Collection<String> files) {
		if (CollectionUtils.isEmpty(files)) {
			return Collections.emptyMap();
		}

		final Performance perf = CatMonitor.perf("OldStaticFileService", "findVersion");
		try {
			final Map<String, Integer> results = getFileVersions();

			if (results == null) {
				return Collections.emptyMap();
			}

			final Map<String, Integer> versionMap = Maps.newHashMap();
			for (String file : files) {
				// Same case folding and omission as the MD5 lookup.
				final String url = file.toLowerCase();
				if (results.containsKey(url)) {
					versionMap.put(url, results.get(url));
				}
			}

			return versionMap;
		} finally {
			perf.end();
		}

	}

	@Override
	public Map<String, String> findStaticFilesMD5(String... files) {
		return findStaticFilesMD5(Arrays.asList(files));
	}

	@Override
	public Map<String, Integer> findStaticFilesVersions(String... files) {
		return findStaticFilesVersions(Arrays.asList(files));
	}


}
