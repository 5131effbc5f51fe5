package com.dianping.neocortex.services;

import com.dianping.neocortex.bean.CortexModule;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Startup dependencies and async dependencies are looked up separately. Each varargs overload
 * takes the same modules as its Collection counterpart.
 */
public interface DependencyService {
	/**
	 * 抽取在启动依赖列表中的模块
	 * 
	 * @param modules
	 * @return
	 */
	public Map<CortexModule, List<CortexModule>> findDependencies(
			Collection<CortexModule> modules);

	/**
	 * 抽取在启动依赖列表中的模块
	 * 
	 * @param modules
	 * @return
	 */
	public Map<CortexModule, List<CortexModule>> findDependencies(
			CortexModule... modules);

	/**
	 * 抽取在异步依赖列表中的模块
	 * 
	 * @param modules
	 * @return
	 */
	public Map<CortexModule, List<CortexModule>> findAsyncDependencies(
			Collection<CortexModule> modules);

	/**
	 * 抽取在异步依赖列表中的模块
	 * 
	 * @param modules
	 * @return
	 */
	public Map<CortexModule, List<CortexModule>> findAsyncDependencies(
			CortexModule... modules);
}
