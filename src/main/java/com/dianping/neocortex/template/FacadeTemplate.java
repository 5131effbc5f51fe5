/*
 * Renders the script and style parts of a page for a list of facades. The constructor removes
 * duplicate facades and builds a resolver over them, a combor from the redundancy flag and combo
 * rules, and a script generator that uses both. The render methods then ask these objects for
 * styles, scripts and resolved module data. doPlaceholderTemplate emits either a full loader
 * config with version ranges, dependency tree and script tags, or, when the request carries a
 * cortex path, only a loader config pointing there; both end with one facade call per facade.
 */
package com.dianping.neocortex.template;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.analyze.AsyncAnalyzeLogger;
import com.dianping.neocortex.bean.ComboRule;
import com.dianping.neocortex.bean.CortexEntry;
import com.dianping.neocortex.bean.CortexModule;
import com.dianping.neocortex.bean.Facade;
import com.dianping.neocortex.build.FacadesCombor;
import com.dianping.neocortex.build.FacadesResolver;
import com.dianping.neocortex.build.FacadesScriptGen;
import com.dianping.neocortex.configure.ConfigurableSettings;
import com.dianping.neocortex.util.Pair;
import com.dianping.neocortex.util.RequestUtils;
import com.github.villadora.semver.Version;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

public class FacadeTemplate {
	private static final AvatarLogger LOGGER = AvatarLoggerFactory.getLogger(FacadeTemplate.class);

	private FacadesResolver resolver;
	private FacadesCombor combor;
	private FacadesScriptGen scriptGen;
	private List<Facade> facades;

	public FacadeTemplate(Facade... facades) {
		this(Arrays.asList(facades));
	}

	public FacadeTemplate(boolean redundant, Facade... facades) {
		this(redundant, Arrays.asList(facades));
	}

	public FacadeTemplate(List<Facade> facades) {
		// Redundant defaults to true when it is not given.
		this(true, facades);
	}

	public FacadeTemplate(boolean redundant, List<Facade> facades) {
		this(redundant, facades, null);
	}

	public FacadeTemplate(List<Facade> facades, List<ComboRule> rules) {
		this(true, facades, rules);
	}

	public FacadeTemplate(boolean redundant, List<Facade> facades, List<ComboRule> rules) {
		if (CollectionUtils.isEmpty(facades)) {
			this.facades = Collections.emptyList();
		} else {
			// Duplicates are dropped by equals and hashCode, keeping the first occurrence and the
			// original order.
			Set<Facade> dup = Sets.newHashSet();
			this.facades = Lists.newLinkedList();

			for (Facade f : facades) {
				if (!dup.contains(f)) {
					dup.add(f);
					this.facades.add(f);
				}
			}
		}
		// The resolver sees the deduplicated list, the same one the facade calls are rendered
		// from.
		this.resolver = new FacadesResolver(this.facades);
		this.combor = new FacadesCombor(redundant, rules);
		// scriptGen is given this resolver and combor, so a later setRedundant changes the combor
		// it was given.
		this.scriptGen = new FacadesScriptGen(resolver, combor);
	}

	public String doCssResourcesTemplate(HttpServletRequest request) {
		// Blank style URLs are skipped, and the tags are joined with no separator.
		LOGGER.debug("Generate CSS Resources for:" + request.getRequestURL());
		List<String> styles = scriptGen.genStyles(request);
		return FacadeHtmlTemplates.templateCssResources(styles);
	}

	/**
	 * Renders the loader config, the script tags and the facade calls for the request.
	 */
	public String doPlaceholderTemplate(HttpServletRequest request) {
		LOGGER.debug("Generate facadeTemplate for:" + request.getRequestURL());

		AsyncAnalyzeLogger.log(request, facades, resolver.getStaticLoadedModules());

		StringBuilder output = new StringBuilder();
		String prefix = RequestUtils.getCortexPath(request);
		boolean compress = ConfigurableSettings.getInstance().isNeedCompress();
		String ctx_compress = RequestUtils.getCortexCompress(request);
		// A request value of "true" or "false", in any case, overrides the configured compress
		// flag; any other value keeps the setting.
		if (StringUtils.equalsIgnoreCase(ctx_compress, "true")) {
			compress = true;
		} else if (StringUtils.equalsIgnoreCase(ctx_compress, "false")) {
			compress = false;
		}
		String ext =  compress ? ".min.js" : ".js";
		String publishDir = ConfigurableSettings.getInstance().getPublishDir();
		
		// With no cortex path on the request, the full config is built from the resolver's data.
		if (StringUtils.isBlank(prefix)) {
			Map<String, Map<String, String>> ranges = Maps.newHashMap();

			for (Map.Entry<CortexModule, CortexModule> entry : resolver.getResolvedMap().entrySet()) {
				CortexModule unresolved = entry.getKey();
				// Only requested versions that are not valid exact versions, such as ranges, are
				// recorded. A request for "~1.2.0" resolved to "1.2.3-beta" maps the name to
				// {"~1.2.0": "1.2.3"}, and a name whose resolved version is null still gets an
				// empty entry.
				if (!Version.valid(unresolved.getVersion())) {
					if (!ranges.containsKey(unresolved.getName())) {
						ranges.put(unresolved.getName(), Maps.<String, String> newHashMap());
					}

					String resovledVersion = entry.getValue().getVersion();
					if (resovledVersion != null) {
						ranges.get(unresolved.getName()).put(unresolved.getVersion(), resovledVersion.split("-")[0]);
					}
				}
			}

			Map<String, Map<String, List<Map<String, String>>>> depTree = Maps.newHashMap();
			for (Map.Entry<CortexModule, Pair<List<CortexModule>, List<CortexModule>>> entry : resolver.getDepTree().entrySet()) {
				CortexModule m = entry.getKey();
				Pair<List<CortexModule>, List<CortexModule>> depPair = entry.getValue();
				// The tree maps name to version to [sync deps, async deps], with versions cut at
				// the first "-". Modules with neither kind are skipped, and names left without
				// versions are dropped by the filter below.
				if (!depTree.containsKey(m.getName())) {
					depTree.put(m.getName(), Maps.<String, List<Map<String, String>>> newHashMap());
				}
				Map<String, String> deps = Maps.newHashMap();
				Map<String, String> asyncDeps = Maps.newHashMap();
				for (CortexModule d : depPair.getKey()) {
					deps.put(d.getName(), d.getVersion().split("-")[0]);
				}
				for (CortexModule d : depPair.getValue()) {
					asyncDeps.put(d.getName(), d.getVersion().split("-")[0]);
				}
				if (deps.isEmpty() && asyncDeps.isEmpty()) {
					continue;
				}
				depTree.get(m.getName()).put(m.getVersion().split("-")[0], ImmutableList.of(deps, asyncDeps));
			}
			String pathTmpl = ConfigurableSettings.getInstance().getStaticServerTmpl();
			String ip = RequestUtils.getUserIP(request);
			String[] ipHash = ConfigurableSettings.getInstance().getIpHash();
			// "{i}" in the template is replaced by an ipHash entry chosen from the client IP hash,
			// using the same in-range Math.abs scheme as the CDN hosts, so one client keeps one
			// host.
			pathTmpl = StringUtils.replace(pathTmpl, "{i}", ipHash[Math.abs(ip.hashCode() % ipHash.length)], -1);
			// Same normalization as concatUrl: collapse slashes, restore "://" and make a leading
			// "/" protocol-relative.
			pathTmpl = (pathTmpl + "/" + publishDir).replaceAll("//+", "/").replace(":/", "://").replaceFirst("^/", "//");
			output.append(FacadeHtmlTemplates.templateLoaderConfig(pathTmpl, ext, Collections2.transform(resolver.getStaticLoadedEntries(),
					new Function<CortexEntry, String>() {
						@Override
						public String apply(CortexEntry entry) {
							// A main entry is listed as "name@version"; any other entry also gets
							// its path appended. Without a version, "@version" is left out.
							if (entry.getVersion() == null) {
								return entry.getName() + (entry.isMainEntry() ? "" : entry.getPath());
							} else if (entry.isMainEntry()) {
								return entry.getName() + "@" + entry.getVersion().split("-")[0];
							} else {
								return entry.getName() + "@" + entry.getVersion().split("-")[0] + entry.getPath();
							}
						}
						
					}), ranges, Maps.filterValues(depTree, new Predicate<Map<String, List<Map<String, String>>>>() {
				@Override
				public boolean apply(Map<String, List<Map<String, String>>> input) {
					return !CollectionUtils.isEmpty(input);
				}
			})));
			
			// Script tags come after the config; IE below 10 gets the single inline loader script
			// instead.
			output.append(FacadeHtmlTemplates.templateJsResources(scriptGen.genScripts(request), RequestUtils.isIEAndLessThanVersion10(request)));
		} else {
			// With a cortex path, only a basic loader config pointing at prefix/publishDir is
			// emitted, with no loaded list, ranges, tree or script tags.
			String loadPath = (prefix + "/" + publishDir).replaceAll("//+", "/").replace(":/", "://").replaceFirst("^/", "//");
			output.append(FacadeHtmlTemplates.templateLoaderConfig(loadPath, ext));
		}

		// One facade call per facade in list order, such as facade({mod:"entry", data: ...}). The
		// trimmed data is inserted as raw script text and left out when empty.
		output.append(FacadeHtmlTemplates.templateScripts(Joiner.on("").join(Collections2.transform(facades, new Function<Facade, String>() {
			@Override
			public String apply(Facade input) {
				return "facade({mod:\"" + input.getEntry() + "\""
						+ (StringUtils.isEmpty(input.getData()) ? "" : ", data: " + input.getData().trim()) + "});\n";
			}
		}))));

		return output.toString();
	}

	public boolean isRedundant() {
		// Delegates to the combor that scriptGen was built with.
		return combor.isRedundant();
	}

	public void setRedundant(boolean redundant) {
		combor.setRedundant(redundant);
	}

}
