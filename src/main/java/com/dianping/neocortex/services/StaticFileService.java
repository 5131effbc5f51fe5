package com.dianping.neocortex.services;

import java.util.Collection;
import java.util.Map;

/**
 * Both the MD5 map and the version map are keyed by file name. The version lookups are deprecated.
 */
public interface StaticFileService {
	/**
	 * 抽取所有静态文件的MD5值。
	 * 
	 * @param files
	 *            需要查询的静态文件名称
	 * @return
	 */
	public Map<String, String> findStaticFilesMD5(Collection<String> files);

	/**
	 * 抽取所有静态文件的MD5值。
	 * 
	 * @param files
	 *            需要查询的静态文件名称
	 * @return
	 */
	public Map<String, String> findStaticFilesMD5(String... files);

	/**
	 * 抽取所有静态文件的版本号。
	 * 
	 * @param files
	 *            需要查询的静态文件名称，应该与 findStaticFileMD5 中查询的一致，以获得完整的查询结果
	 * @return 静态文件名到版本号的Map。抽取失败或者没有被记录的静态文件不在其中
	 */
	@Deprecated
	public abstract Map<String, Integer> findStaticFilesVersions(
			Collection<String> files);

	/**
	 * 抽取所有静态文件的版本号。
	 * 
	 * @param files
	 *            需要查询的静态文件名称，应该与 findStaticFileMD5 中查询的一致，以获得完整的查询结果
	 * @return 静态文件名到版本号的Map。抽取失败或者没有被记录的静态文件不在其中
	 */
	@Deprecated
	public abstract Map<String, Integer> findStaticFilesVersions(
			String... files);
}
