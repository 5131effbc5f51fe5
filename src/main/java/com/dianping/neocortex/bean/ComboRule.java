/*
 * Matches modules against a comma-separated list of name@range rules and, as matches are found,
 * builds a second set of accepted dependency ranges. The constructor parses the rule text into
 * ruleRoot. satisfyRoot tests a module against those ranges and, when recursive, records the
 * matched module's dependencies from DependencyService into deps. satisfyDeps tests a module
 * against deps and records that module's dependencies in turn. satisfyDeps can match only after an
 * earlier call has fed deps, and each instance keeps that state across calls.
 */
package com.dianping.neocortex.bean;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.services.DependencyService;
import com.dianping.neocortex.services.Services;
import com.github.villadora.semver.SemVer;
import com.github.villadora.semver.ranges.Range;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

public class ComboRule {

	private static final AvatarLogger LOGGER = AvatarLoggerFactory
			.getLogger(ComboRule.class);

	/**
	 * Rule names mapped to their semver ranges; the linked multimap keeps several ranges per name
	 * in insertion order.
	 */
	private Multimap<String, Range> ruleRoot = LinkedHashMultimap.create();

	/**
	 * Ranges accepted for dependencies, filled by satisfyRoot and satisfyDeps; no method here
	 * removes entries, and setRule does not reset it.
	 */
	private Multimap<String, Range> deps = LinkedHashMultimap.create();

	/**
	 * When false, satisfyRoot never feeds deps, so satisfyDeps always returns false for this
	 * instance.
	 */
	private boolean recursive = true;

	/**
	 * Null rule text splits to null, which the varargs constructor turns into an empty rule; split
	 * drops empty tokens, so "a,,b" yields two modules.
	 */
	public ComboRule(String rule) {
		this(StringUtils.split(rule, ","));
	}

	public ComboRule(boolean recursive, String rule) {
		this(recursive, StringUtils.split(rule, ","));
	}

	public ComboRule(boolean recursive, String... rule) {
		this(recursive, Arrays.asList(rule == null ? new String[0] : rule));
	}

	public ComboRule(String... rule) {
		this(Arrays.asList(rule == null ? new String[0] : rule));
	}

	public ComboRule(List<String> rule) {
		this(true, rule);
	}

	public ComboRule(boolean recursive, List<String> rule) {
		this.recursive = recursive;

		if (CollectionUtils.isEmpty(rule)) {
			return;
		}

		try {
			for (String module : rule) {
				// Each item is name@range; split drops empty tokens, so "a@" gives only the name
				// with an empty range, and a third part as in "a@1@2" is ignored.
				String[] r = StringUtils.split(module, "@");
				if (r == null || r.length <= 0) {
					continue;
				}

				String name = null;
				String range = "";

				if (r.length > 0) {
					name = r[0].trim();
					if (r.length > 1) {
						range = StringUtils.defaultIfEmpty(r[1].trim(), "");
					}
				}

				if (StringUtils.isNotBlank(name)) {
					// A parse failure from SemVer.range ends up wrapped in the "Invalid combo rule
					// expression" exception below.
					ruleRoot.put(name, SemVer.range(range));
				}
			}
		} catch (RuntimeException e) {
			throw new RuntimeException("Invalid combo rule expression", e);
		}
	}

	public Multimap<String, Range> getRule() {
		return this.ruleRoot;
	}

	public void setRule(Multimap<String, Range> ruleRoot) {
		this.ruleRoot = ruleRoot;
	}

	/**
	 * Returns true on the first root range that the version satisfies; a version SemVer rejects is
	 * logged and never matches.
	 */
	public boolean satisfyRoot(final CortexModule module) {
		if (module == null) {
			return false;
		}

		if (!SemVer.valid(module.getVersion())) {
			LOGGER.warn("Invalid Version is provided for combo rule:"
					+ module.getVersion());
			return false;
		}

		String name = module.getName();
		if (!ruleRoot.containsKey(name)) {
			return false;
		}

		Collection<Range> ranges = ruleRoot.get(name);
		for (Range range : ranges) {
			if (range.satisfies(module.getVersion())) {
				// Each dependency is stored under its name with its own version turned into a
				// range, so satisfyDeps later accepts it; a missing map entry gives null, which
				// isEmpty treats as empty.
				if (recursive) {
					DependencyService dService = Services
							.getService(DependencyService.class);
					Map<CortexModule, List<CortexModule>> depsMap = dService
							.findDependencies(module);
					List<CortexModule> deps = depsMap.get(module);
					if (!CollectionUtils.isEmpty(deps)) {
						for (CortexModule m : deps) {
							this.deps.put(m.getName(),
									SemVer.range(m.getVersion()));
						}
					}
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Same check as satisfyRoot but against deps, and a match records the module's own
	 * dependencies whatever recursive is, so the accepted set spreads transitively as callers walk
	 * the graph.
	 */
	public boolean satisfyDeps(final CortexModule module) {
		if (module == null) {
			return false;
		}

		if (!SemVer.valid(module.getVersion())) {
			LOGGER.warn("Invalid Version is provided for combo rule:"
					+ module.getVersion());
			return false;
		}

		String name = module.getName();
		if (!this.deps.containsKey(name)) {
			return false;
		}

		Collection<Range> ranges = this.deps.get(name);
		for (Range range : ranges) {
			if (range.satisfies(module.getVersion())) {

				DependencyService dService = Services
						.getService(DependencyService.class);
				Map<CortexModule, List<CortexModule>> depsMap = dService
						.findDependencies(module);
				List<CortexModule> deps = depsMap.get(module);
				if (!CollectionUtils.isEmpty(deps)) {
					for (CortexModule m : deps) {
						this.deps.put(m.getName(),
								SemVer.range(m.getVersion()));
					}
				}

				return true;
			}
		}

		return false;
	}

	@Override
	public String toString() {
		// Renders only the root rule, as name@range|range joined by commas, plus the recursive
		// flag; deps is left out.
		return new StringBuilder("[ComboRule] { ")
				.append("rootRule: \"")
				.append(Joiner
						.on(",")
						.join(Collections2
								.transform(ruleRoot.keySet(),
										new Function<String, String>() {

											@Override
											public String apply(String input) {
												return input
														+ "@"
														+ Joiner.on("|")
																.join(Collections2
																		.transform(
																				ruleRoot.get(input),
																				new Function<Range, String>() {

																					@Override
																					public String apply(
																							Range input) {
																						return input
																								.toString();
																					}

																				}));
											}

										})))
				.append("\", ").append("recursive: \"").append(recursive)
				.append("\" }").toString();
	};

}
