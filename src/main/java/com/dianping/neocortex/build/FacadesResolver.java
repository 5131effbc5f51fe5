/*
 * Resolves facade entry modules to concrete versions and walks their dependencies breadth first
 * through the dependency and version services. The constructor does all the work. It rewrites each
 * facade entry's module to its resolved version, fills resolvedMap from requested to resolved
 * modules, fills tree from each visited module to its sync and async dependency lists, and orders
 * entries so dependencies come before dependents. Async dependencies are walked afterwards only to
 * extend resolvedMap and tree; they never join the static load order. Getters return the internal
 * collections themselves.
 */
package com.dianping.neocortex.build;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.bean.CortexEntry;
import com.dianping.neocortex.bean.CortexModule;
import com.dianping.neocortex.bean.Facade;
import com.dianping.neocortex.services.DependencyService;
import com.dianping.neocortex.services.Services;
import com.dianping.neocortex.services.VersionResovleService;
import com.dianping.neocortex.util.Pair;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;

import org.springframework.util.CollectionUtils;

/**
 * Resolve facades dependencies
 */
public class FacadesResolver {

	private static final AvatarLogger LOGGER = AvatarLoggerFactory.getLogger(FacadesResolver.class);

	private Collection<Facade> facades;
	
	/**
	 * Entries in load order, dependencies first, set once in the constructor.
	 */
	private List<CortexEntry> staticLoadedEntries;
	
	/**
	 * Maps each visited module to the raw sync and async lists the dependency service returned,
	 * before version resolution; either value is null when the service's map lacks that module.
	 */
	private Map<CortexModule, Pair<List<CortexModule>, List<CortexModule>>> tree;
	
	/**
	 * Requested module to resolved module, covering facades plus sync and async dependencies. A
	 * later resolution of the same key overwrites an earlier one.
	 */
	private Map<CortexModule, CortexModule> resolvedMap;

	public FacadesResolver(final Facade ...facades) {
		this(Arrays.asList(facades));
	}
	
	public FacadesResolver(List<Facade> facades) {
		
		this.facades = facades;
		
		this.resolvedMap = Maps.newHashMap();
		this.tree = Maps.newHashMap();
		
		VersionResovleService vService = Services.getService(VersionResovleService.class);
		DependencyService depService = Services.getService(DependencyService.class);
		
		List<CortexModule> initModules = Lists.newLinkedList();
		List<CortexEntry> initEntries = Lists.newArrayListWithExpectedSize(facades.size());
		
		for (Facade f : facades) {
			// An unresolvable facade module is only logged, so that facade contributes no initial
			// module and no entry.
			CortexModule value = vService.resovleVersion(f.getCortexEntry().getModule());
			if (value != null) {
				// 映射原引用及解析后引用
				resolvedMap.put(f.getCortexEntry().getModule(), value);
				
				// The entry is changed in place, so callers holding the facade see the resolved
				// module afterwards.
				f.getCortexEntry().setModule(value);
				
				// 起始模块及入口模块
				if (!initModules.contains(value)) {
					// Duplicates by equals are kept once, in facade order.
					initModules.add(value);
				}
				if (!initEntries.contains(f.getCortexEntry())) {
					initEntries.add(f.getCortexEntry());
				}
			} else {
				LOGGER.warn("Can not resovle facade module: " + f.getCortexEntry().getModule().toString());
			}
		}
		
		// dependencies holds module -> resolved sync dependencies. dependents holds the reverse
		// edges, dependency -> dependents, and serves as the remaining in-degree during the
		// topological sort.
		Multimap<CortexModule, CortexModule> dependencies = HashMultimap.create();
		Multimap<CortexModule, CortexModule> dependents = HashMultimap.create();

		Queue<CortexModule> queue = Lists.newLinkedList();
		Set<CortexModule> visited = Sets.newHashSet();
		queue.addAll(initModules);

		// Collects raw async dependencies from the whole sync walk so they can be resolved in one
		// batch after the sort.
		Collection<CortexModule> aDeps = Lists.newLinkedList();
		while (!queue.isEmpty()) {
			
			// 对待查询依赖的模块去重
			Collection<CortexModule> pending = Lists.newLinkedList();
			// Each round drains the queue, and visited modules are skipped, so shared or cyclic
			// dependencies are queried once. The loop ends when a round discovers nothing new.
			for (CortexModule m : queue) {
				if (!visited.contains(m)) {
					pending.add(m);
					visited.add(m);
				}
			}
			queue.clear();

			// The queue was just cleared, so continuing here ends the loop.
			if (pending.isEmpty()) {
				continue;
			}
			
			// Dependencies are fetched in one batch for each breadth-first level.
			Map<CortexModule, List<CortexModule>> deps = depService.findDependencies(pending);
			Map<CortexModule, List<CortexModule>> asyncDeps = depService.findAsyncDependencies(pending);
			
			// 缓存依赖树
			for (CortexModule p : pending) {
				tree.put(p, Pair.of(deps.get(p), asyncDeps.get(p)));
			}

			// 解析同步版本依赖
			for (Map.Entry<CortexModule, List<CortexModule>> entry : deps.entrySet()) {
				CortexModule key = entry.getKey();
				List<CortexModule> dep = entry.getValue();

				if (CollectionUtils.isEmpty(dep)) {
					continue;
				}
				
				// Only resolved values become graph edges and queue items, so the sort below works
				// on resolved modules.
				Map<CortexModule, CortexModule> map = vService.resovleVersion(dep);
				
				// 解析依赖次级依赖
				resolvedMap.putAll(map);
				
				Collection<CortexModule> l =  map.values();
				queue.addAll(l);
				for (CortexModule d : l) {
					// HashMultimap ignores a repeated pair, so each edge is counted once.
					dependents.put(d, key);
				}
				dependencies.putAll(key, l);
				
			}
			
			// 缓存异步依赖

			for (List<CortexModule> l : asyncDeps.values()) {
				if (!CollectionUtils.isEmpty(l)) {
					aDeps.addAll(l);
				}
			}
		}

		// Kahn-style order: a dependency is enqueued once its last dependent has been taken.
		// Popping the stack reverses the order, so if a needs b and b needs c, the result is c, b,
		// a. Modules in a dependency cycle never reach zero and are left out. A facade's entry
		// whose module another module still needs keeps its place, and its own dependencies wait
		// until that module is enqueued again by its last dependent.
		Stack<CortexEntry> topoSort = new Stack<CortexEntry>();

		// 获取同步依赖拓扑排序
		Queue<CortexEntry> q = Lists.newLinkedList();
		q.addAll(initEntries);
		while (!q.isEmpty()) {
			CortexEntry e = q.poll();
			CortexModule m = e.getModule();
			topoSort.push(e);
			if (dependents.containsKey(m)) {
				continue;
			}
			
			Collection<CortexModule> deps = dependencies.get(m);
			for (CortexModule d : deps) {
				// remove is true only for an existing edge, so each edge is consumed once. Say a
				// needs b and c, and b needs c: taking a removes a from the dependents of b and c,
				// so b is freed while c still waits on b, and taking b then frees c.
				boolean changed = dependents.remove(d, m);
				if (changed && !dependents.containsKey(d)) {
					// A released dependency gets a new entry built from its module alone, not one
					// of the facade entries.
					q.add(new CortexEntry(d));
				}
			}
		}
		
		this.staticLoadedEntries = Lists.newArrayListWithExpectedSize(topoSort.size());
		while (!topoSort.isEmpty()) {
			this.staticLoadedEntries.add(topoSort.pop());
		}

		/*
		 * 获取异步依赖，并解析版本
		 */
		Map<CortexModule, CortexModule> asyncResolved = vService.resovleVersion(aDeps);
		resolvedMap.putAll(asyncResolved);
		queue.clear();
		queue.addAll(asyncResolved.values());
		
		// Follows both sync and async edges but records no graph edges, so this walk only extends
		// tree and resolvedMap.
		while(!queue.isEmpty()) {
			
			// 对待查询依赖的模块去重
			Collection<CortexModule> pending = Lists.newLinkedList();
			for (CortexModule m : queue) {
				if (!visited.contains(m)) {
					pending.add(m);
					visited.add(m);
				}
			}
			queue.clear();

			if (pending.isEmpty()) {
				continue;
			}
			
			Map<CortexModule, List<CortexModule>> deps = depService.findDependencies(pending);
			Map<CortexModule, List<CortexModule>> asyncDeps = depService.findAsyncDependencies(pending);
			
			for (CortexModule p : pending) {
				tree.put(p, Pair.of(deps.get(p), asyncDeps.get(p)));
			}
			
			for (List<CortexModule> dep : deps.values()) {
				if (CollectionUtils.isEmpty(dep)) {
					continue;
				}
				Map<CortexModule, CortexModule> map = vService.resovleVersion(dep);
				resolvedMap.putAll(map);
				queue.addAll(map.values());
			}
			
			for (List<CortexModule> aDep : asyncDeps.values()) {
				if (CollectionUtils.isEmpty(aDep)) {
					continue;
				}
				Map<CortexModule, CortexModule> map = vService.resovleVersion(aDep);
				resolvedMap.putAll(map);
				queue.addAll(map.values());
			}
			
		}
		
	}

	public Collection<Facade> getFacades() {
		return this.facades;
	}

	/**
	 * Keeps the first occurrence of each module in load order and builds a new list on every call.
	 */
	public List<CortexModule> getStaticLoadedModules() {
		List<CortexModule> modules = Lists.newLinkedList();
		Set<CortexModule> set = Sets.newHashSet();
		for (CortexEntry e : staticLoadedEntries) {
			CortexModule m = e.getModule();
			if (e != null && !set.contains(m)) {
				set.add(m);
				modules.add(m);
			}
		}
		return modules;
	}
	
	public List<CortexEntry> getStaticLoadedEntries() {
		return this.staticLoadedEntries;
	}
	
	/**
	 * This is the live internal map.
	 */
	public Map<CortexModule, CortexModule> getResolvedMap() {
		return this.resolvedMap;
	}

	public Map<CortexModule, Pair<List<CortexModule>, List<CortexModule>>> getDepTree() {
		return this.tree;
	}

}
