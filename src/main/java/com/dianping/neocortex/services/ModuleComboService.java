package com.dianping.neocortex.services;

import com.dianping.neocortex.bean.CortexModule;

import java.util.Collection;
import java.util.List;

/**
 * Groups modules into combos, and each returned list is one group. The overloads without a flag
 * use a default setting to decide redundancy removal.
 */
public interface ModuleComboService {
	/**
	 * 抽取Combo
	 * 
	 * @param isSkipRedundant
	 *            表示是否需要进行冗余去除
	 * @param modules
	 * @return
	 */
	public Collection<List<CortexModule>> makeCombo(boolean isSkipRedundant,
			Collection<CortexModule> modules);

	/**
	 * 抽取出Combo,使用默认配置确定是否使用冗余去除功能
	 * 
	 * @param modules
	 * @return
	 */
	public Collection<List<CortexModule>> makeCombo(
			Collection<CortexModule> modules);

	/**
	 * 抽取Combo
	 * 
	 * @param isSkipRedundant
	 *            表示是否需要进行冗余去除
	 * @param modules
	 * @return
	 */
	public Collection<List<CortexModule>> makeCombo(boolean isSkipRedundant,
			CortexModule... modules);

	/**
	 * 抽取Combo,使用默认配置确定是否使用冗余去除功能
	 * 
	 * @param modules
	 * @return
	 */
	public Collection<List<CortexModule>> makeCombo(CortexModule... modules);
}
