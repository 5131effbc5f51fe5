/*
 * Groups an ordered list of modules into bundles that are loaded together. When forceCombo or the
 * global setting asks for combining, modules are walked from last to first and each goes to the
 * first rule whose root test matches, else to the first whose dependency test matches. The rest
 * are grouped by the combo service, and a module already placed in an earlier group is skipped.
 * Otherwise each non-null module becomes its own one-element group. The redundant flag is only
 * passed through to the combo service.
 */
package com.dianping.neocortex.build;

import com.dianping.neocortex.bean.ComboRule;
import com.dianping.neocortex.bean.CortexModule;
import com.dianping.neocortex.configure.ConfigurableSettings;
import com.dianping.neocortex.services.ModuleComboService;
import com.dianping.neocortex.services.Services;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.springframework.util.CollectionUtils;

/**
 * Combo facades
 */
public class FacadesCombor {

	/**
	 * 是否允许冗余
	 */
	private boolean redundant;

	/**
	 * 是否强制组合
	 */
	private boolean forceCombo = false;

	/**
	 * 组合规则
	 */
	private List<ComboRule> rules;
	
	/**
	 * Defaults to redundant grouping with no rules.
	 */
	public FacadesCombor() {
		this(true);
	}
	
	public FacadesCombor(boolean redundant) {
		this(redundant, Collections.<ComboRule>emptyList());
	}

	
	public FacadesCombor(ComboRule...rules) {
		this(Arrays.asList(rules));
	}
	
	public FacadesCombor(List<ComboRule> rules) {
		this(true, rules);
	}
	
	/**
	 * A null or empty rule list becomes an immutable empty list, so the rule loops in combo match
	 * nothing. A given list is kept as the same reference, and its order decides which rule wins
	 * when several match.
	 */
	public FacadesCombor(boolean redundant, List<ComboRule> rules) {
		this.redundant = redundant;
		if (CollectionUtils.isEmpty(rules)) {
			this.rules = Collections.emptyList();
		} else {
			this.rules = rules;
		}
	}
	
	
	/**
	 * 合并CSS
	 * @param modules
	 * @return
	 */
	public Collection<List<CortexModule>> comboCSS(List<CortexModule> modules) {
		throw new NotImplementedException("FacadesCombor.comboCSS() is not implemented yet.");
	}
	
	/**
	 * 使用默认设定组合工程
	 * 
	 * @param modules
	 */
	public Collection<Collection<CortexModule>> combo(List<CortexModule> modules) {
		// Supplies the instance's redundant flag; forceCombo is read inside the two-argument
		// overload.
		return combo(redundant, modules);
	}
	
	
	/**
	 * 指定冗余|非冗余方式组合工程
	 * 
	 * @param modules
	 * @param redundant
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Collection<Collection<CortexModule>> combo(boolean redundant, final List<CortexModule> modules) {

		// Null or empty input returns an empty list before any service lookup.
		if (CollectionUtils.isEmpty(modules)) {
			return Collections.emptyList();
		}

		ModuleComboService comboService = Services.getService(ModuleComboService.class);
		Collection<Collection<CortexModule>> cond = Collections.emptyList();

		// Either flag being true enables grouping, so forceCombo wins over a global setting of no
		// combining.
		if (forceCombo || ConfigurableSettings.getInstance().isNeedCombo()) {
			
			/*
			 * 不论option指定是否合并，配置文件指定需要合并，就对其执行合并。
			 * 使用combo规则对工程进行预处理，按规则做clip处理，其余模块使用默认规则合并。
			 * 程序仅对最前面符合规则的Module应用规则，然后继续向左移动索引，直到找到符合规则的Module为止。
			 */
			List<CortexModule> uncomboModules = Lists.newLinkedList();
			LinkedHashMultimap<ComboRule, CortexModule> ruleCombos = LinkedHashMultimap.create();
			
			// Walking from the end reverses input order inside each rule's group. For example,
			// modules [a, b, c] that all satisfy rule R give the group [c, b, a].
			for (int i = modules.size() - 1; i >= 0; i--) {
				CortexModule module = modules.get(i);
				boolean comboed = false;
				
				for (ComboRule rule : rules) {
					// Root tests are tried against every rule before any dependency test. A later
					// rule whose root test passes therefore beats an earlier rule that only
					// matches through dependencies.
					if (rule.satisfyRoot(module)) {
						ruleCombos.put(rule, module);
						comboed = true;
						break;
					}
				}
				
				// 如果其本身不满足规则，查询其是否有依赖模块满足规则
				if (!comboed) {
					for (ComboRule rule : rules) {
						if (rule.satisfyDeps(module)) {
							ruleCombos.put(rule, module);
							comboed = true;
							break;
						}
					}
				}
				
				if (!comboed) {
					uncomboModules.add(module);
				}
					
			}
			
			cond =  Lists.newLinkedList();
			
			// rule match
			HashSet<CortexModule> dups = Sets.newHashSet();
			
			// keySet follows the order in which each rule first received a module, so the rule
			// matched nearest the end of the input comes first. Each rule yields one group, and
			// dups records every module placed by a rule.
			for (ComboRule rule : ruleCombos.keySet()) {
				Collection<CortexModule> combos = Lists.newArrayList(ruleCombos.get(rule));
				dups.addAll(combos);
				cond.add(combos);
			}

			// rule non-match
			Collection<List<CortexModule>> defaultCombos = comboService.makeCombo(redundant, uncomboModules);
			for (List<CortexModule> combos : defaultCombos) {
				if (CollectionUtils.isEmpty(combos)) {
					continue;
				}
				Collection<CortexModule>  cn = Lists.newArrayListWithCapacity(combos.size());
				for (CortexModule m : combos) {
					// A module already emitted by a rule group or an earlier default group is
					// skipped. A group emptied this way is not added.
					if (!dups.contains(m)) {
						dups.add(m);
						cn.add(m);
					}
				}
				
				if (!CollectionUtils.isEmpty(cn)) {
					cond.add(cn);
				}
			}
			
		} else {
			
			// 不组合时每个模块单独成组
			cond = Collections2.transform(Collections2.filter(modules, Predicates.notNull()), new Function<CortexModule, Collection<CortexModule>>(){
				// The result is a lazy Guava view, so the null filter and wrapping run again on
				// each iteration and later changes to modules show through.
				public Collection<CortexModule> apply(final CortexModule from) {
					return Arrays.asList(new CortexModule[]{ from });
				}
			});
			
		}
		// The lazy view is checked here too, so an input holding only nulls returns an empty list.
		if (CollectionUtils.isEmpty(cond)) {
			return Collections.emptyList();
		}

		return cond;
	}

	public boolean isRedundant() {
		return this.redundant;
	}

	public void setRedundant(boolean redundant) {
		this.redundant = redundant;
	}

	public boolean isForceCombo() {
		return forceCombo;
	}

	public void setForceCombo(boolean forceCombo) {
		this.forceCombo = forceCombo;
	}

}
