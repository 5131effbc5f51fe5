package com.dianping.neocortex.services;

import com.dianping.neocortex.bean.CortexModule;

import java.util.List;
import java.util.Map;

/**
 * Results are keyed by the queried module. The single-module overload returns that module's CSS
 * list directly instead of a map.
 */
public interface ModuleCssesService {
	/**
	 * 抽取一组Module对应的所有静态文件依赖的CSS
	 * 
	 * @param modules
	 *            要查询的模块
	 * @return
	 */
	public Map<CortexModule, List<String>> findCsses(
			List<CortexModule> modules);

	/**
	 * 抽取一组Module对应的所有静态文件依赖的CSS
	 * 
	 * @param modules
	 *            要查询的模块
	 * @return
	 */
	public Map<CortexModule, List<String>> findCsses(CortexModule... modules);

	/**
	 * 抽取单一Module对应的所有静态文件依赖的CSS
	 * 
	 * @param module
	 *            要查询的模块
	 * @return
	 */
	public List<String> findCsses(CortexModule module);
}
