package com.dianping.neocortex.services;

import com.dianping.neocortex.bean.CortexModule;

import java.util.Collection;
import java.util.Map;

/**
 * Resolves requested module versions to existing ones. The map overloads keep every input module
 * as a key and map it to null when no such module exists.
 */
public interface VersionResovleService {
	/**
	 * 决议Module版本号。不存在的Module，返回null。<br>
	 * 决议逻辑：<br>
	 * 如果输入版本号不是3位的，返回最新的版本号。<br>
	 * 如果输入版本号是3位的，且存在的话，返回相同的版本号。<br>
	 * 如果输入版本号是3位的，而且不存在的话，则比较后两位，找到一个最接近的一个。
	 * 
	 * @param module
	 *            原始module
	 * @return 要求版本的module，不存在时，返回null
	 */
	public CortexModule resovleVersion(CortexModule module);

	/**
	 * 决议Module版本号。不存在的Module，返回Map中，key对应的value为null。<br>
	 * 决议逻辑：<br>
	 * 如果输入版本号不是3位的，返回最新的版本号。<br>
	 * 如果输入版本号是3位的，且存在的话，返回相同的版本号。<br>
	 * 如果输入版本号是3位的，而且不存在的话，则比较后两位，找到一个最接近的一个。
	 * 
	 * @param modules
	 *            原始module
	 * @return 要求版本的module，不存在时，返回null
	 */
	public Map<CortexModule, CortexModule> resovleVersion(
			Collection<CortexModule> modules);

	/**
	 * 决议Module版本号。不存在的Module，返回Map中，key对应的value为null。<br>
	 * 决议逻辑：<br>
	 * 如果输入版本号不是3位的，返回最新的版本号。<br>
	 * 如果输入版本号是3位的，且存在的话，返回相同的版本号。<br>
	 * 如果输入版本号是3位的，而且不存在的话，则比较后两位，找到一个最接近的一个。
	 * 
	 * @param modules
	 *            原始module
	 * @return 要求版本的module，不存在时，返回null
	 */
	public Map<CortexModule, CortexModule> resovleVersion(
			CortexModule... modules);
}
