/*
 * Builds script and stylesheet URLs for a page from a resolver's static load order. Request values
 * can override the global compress and combine settings. When combining, scripts are grouped by
 * the combor and styles are merged into one URL; each group becomes a combo-directory path whose
 * members are joined by commas, lowercased, with slashes replaced by a tilde. Member paths are the
 * publish directory, module name, version before its first hyphen and file path, with .min added
 * when compressing. Each path is prefixed with the request's cortex path or, if that is blank, a
 * domain derived from the path and the user IP.
 */
package com.dianping.neocortex.build;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.bean.CortexEntry;
import com.dianping.neocortex.bean.CortexModule;
import com.dianping.neocortex.bean.Facade;
import com.dianping.neocortex.cat.CatMonitor;
import com.dianping.neocortex.configure.ConfigurableSettings;
import com.dianping.neocortex.services.ModuleCssesService;
import com.dianping.neocortex.services.Services;
import com.dianping.neocortex.util.RequestUtils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * 静态资源地址生成器
 */
public class FacadesScriptGen {

	private static final AvatarLogger LOGGER = AvatarLoggerFactory.getLogger(FacadesScriptGen.class);

	/**
	 * Replaces every '/' inside a combo member, so each member stays a single segment of the
	 * combined path.
	 */
	private static final String TILDE = "~";

	private FacadesResolver resolver;

	private FacadesCombor combor;
	
	public FacadesScriptGen(final Facade ...facades) {
		this(Arrays.asList(facades));
	}

	public FacadesScriptGen(List<Facade> facades) {
		// The default combor is redundant and has no rules.
		this(new FacadesResolver(facades), new FacadesCombor());
	}
	
	public FacadesScriptGen(FacadesResolver resolver, FacadesCombor combor) {
		
		Preconditions.checkNotNull(resolver, "Resovler must not be null");
		Preconditions.checkNotNull(combor, "Combor must not be null");

		this.resolver = resolver;
		this.combor = combor;
		
	}
	

	/**
	 * 生成样式表地址
	 * 
 	 * @param request http请求
	 * @return 样式URL
	 */
	public List<String> genStyles(HttpServletRequest request) {

		List<String> results = Lists.newLinkedList();

		// The prefix may be blank; each build method then derives a domain from the path and IP.
		String prefix = RequestUtils.getCortexPath(request);
		String ip = RequestUtils.getUserIP(request);

		boolean compress = ConfigurableSettings.getInstance().isNeedCompress();

		// 请求指定是否压缩
		String ctx_compress = RequestUtils.getCortexCompress(request);
		// Only "true" or "false", ignoring case, overrides the configured value; anything else,
		// including no value, keeps it.
		if (StringUtils.equalsIgnoreCase(ctx_compress, "true")) {
			compress = true;
		} else if (StringUtils.equalsIgnoreCase(ctx_compress, "false")) {
			compress = false;
		}

		// 请求指定是否合并
		boolean cssCombo = true;
		String ctx_combo = RequestUtils.getCortexCombo(request);
		if (StringUtils.equalsIgnoreCase(ctx_combo, "false")) {
			cssCombo = false;
		}

		ModuleCssesService service = Services.getService(ModuleCssesService.class);

		// combo css
		List<CortexModule> modules = resolver.getStaticLoadedModules();
		// A module with no stylesheets in the returned map is skipped.
		Map<CortexModule, List<String>> csses = service.findCsses(modules);

		if (!cssCombo) {
			// 不合并css时逐个生成地址
			for (CortexModule module : modules) {
				List<String> urls = csses.get(module);
				if (CollectionUtils.isEmpty(urls)) {
					continue;
				}
				for (String url : urls) {
					// A blank URL yields null and is dropped.
					String built = buildStylesUrl(module, url.trim(), ip, prefix, compress);
					if (StringUtils.isNotBlank(built)) {
						results.add(built);
					}
				}
			}

		} else {
			String builts = buildStylesUrl(csses, ip, prefix, compress);
			if (StringUtils.isNotBlank(builts)) {
				// An over-long URL is only warned about and is still returned.
				if (builts.length() > 2048) {
					LOGGER.warn("built url maybe too long for browser: " + builts);
				}
				results.add(builts);
			}
		}

		return results;
	}


	/**
	 * 使用默认Combor设置
	 * 
	 * @see #genScripts(HttpServletRequest, boolean, boolean)
	 */
	public Collection<String> genScripts(HttpServletRequest request) {

		boolean compress = ConfigurableSettings.getInstance().isNeedCompress();
		// Unlike genStyles, the script default for combining comes from the global setting.
		boolean combo = ConfigurableSettings.getInstance().isNeedCombo();

		String ctx_compress = RequestUtils.getCortexCompress(request);
		if (StringUtils.equalsIgnoreCase(ctx_compress, "true")) {
			compress = true;
		} else if (StringUtils.equalsIgnoreCase(ctx_compress, "false")) {
			compress = false;
		}

		String ctx_combo = RequestUtils.getCortexCombo(request);
		if (StringUtils.equalsIgnoreCase(ctx_combo, "true")) {
			combo = true;
		} else if (StringUtils.equalsIgnoreCase(ctx_combo, "false")) {
			combo = false;
		}
		
		return genScripts(request, compress, combo);
	}
	

	/**
	 * 组合脚本
	 * 
	 * @param request http请求
	 * @return 脚本地址
	 */
	public Collection<String> genScripts(HttpServletRequest request, boolean compress, boolean combo) {

		// sub-path deploy
		String prefix = RequestUtils.getCortexPath(request);

		Collection<Collection<CortexEntry>> cond = Collections.emptyList();
		if (!combo) {
			// 不组合时每个入口单独成组
			cond = Collections2.transform(Collections2.filter(resolver.getStaticLoadedEntries(), Predicates.notNull()), new Function<CortexEntry, Collection<CortexEntry>>(){
				// A lazy view: each non-null entry becomes its own one-element group.
				public Collection<CortexEntry> apply(CortexEntry from) {
					return Arrays.asList(new CortexEntry[]{ from });
				}
			});
			
		} else {
			LOGGER.debug("Make package combos with combor service");
			
			// combo applies its own check of forceCombo and the global setting, so a request
			// asking to combine still gets single-module groups when both are off.
			Collection<Collection<CortexModule>> moduleCombo = combor.combo(resolver.getStaticLoadedModules());
			
			cond = Lists.newArrayListWithExpectedSize(moduleCombo.size());
			// Maps each module to its group's entry list; a module present in two groups maps to
			// the later one.
			Map<CortexModule, Collection<CortexEntry>> map2Col = Maps.newHashMap();
			
			for (Collection<CortexModule> col : moduleCombo) {
				List<CortexEntry> el = Lists.newLinkedList();
				cond.add(el);
				
				for (CortexModule m : col) {
					map2Col.put(m, el);
				}
			}

			// Entries are appended in load order, so within a group they follow
			// staticLoadedEntries order, not the combor's order. An entry whose module is in no
			// group is logged and reported to the monitor, and it gets no URL.
			for (CortexEntry e : resolver.getStaticLoadedEntries()) {
				Collection<CortexEntry> el = map2Col.get(e.getModule());
				if (el != null) {
					el.add(e);
				} else {
					LOGGER.error("Entry: " + e.toString() + " not in comboed result");
					CatMonitor.logError(new RuntimeException("Entry missing: " + e.toString() + " is not in comboed result"));
				}
			}
		}

		// The result is a lazy view, so URLs are rebuilt and the user IP re-read from the request
		// on each iteration. An empty group yields null and is filtered out.
		return Collections2.filter(Collections2.transform(cond, new Function<Collection<CortexEntry>, String>(){
			public String apply(final Collection<CortexEntry> input) {
				return buildScriptsUrl(input, RequestUtils.getUserIP(request), prefix, compress);
			}
		}), Predicates.notNull());
		
	}
	

	/**
	 * 构建资源地址|单个模块转换
	 * 
	 * @param module module
	 * @param url url
	 * @param ip ip
	 * @param prefix prefix
	 * @param compress compress
	 * @return built
	 */
	private String buildStylesUrl(CortexModule module, String url, String ip,
			String prefix, boolean compress) {

		// A null module or blank URL returns null, which the caller drops.
		if (module == null || StringUtils.isBlank(url)) {
			return null;
		}

		String path = getCssPath(module, url, compress);
		if (StringUtils.isBlank(prefix)) {
			prefix = RequestUtils.getDomain(path, ip);
		}
		return getUrlFromPath(prefix, path);
	}

	/**
	 * 构建资源地址|多个模块转换
	 * 
	 * @param csses csses
	 * @param ip ip
	 * @param prefix prefix
	 * @param compress compress
	 * @return built
	 */
	private String buildStylesUrl(Map<CortexModule, List<String>> csses, String ip, String prefix, boolean compress) {
		
		if (CollectionUtils.isEmpty(csses)) {
			return null;
		}
		
		List<String> urls = Lists.newLinkedList();
		
		// Walks modules in load order rather than map order, so the combined stylesheet follows
		// dependency order.
		for (int i = 0; i < resolver.getStaticLoadedModules().size(); i++) {
			CortexModule module = resolver.getStaticLoadedModules().get(i);
			
			List<String> styles = csses.get(module);
			if (!CollectionUtils.isEmpty(styles)) {
				for (String url : styles) {
					urls.add(getCssPath(module, url, compress));
				}
			}
		}
		
		if (CollectionUtils.isEmpty(urls)) {
			return null;
		}
		
		// A single stylesheet is served at its own path, with no combo directory.
		if (urls.size() > 1) {
			StringBuilder comboPath = new StringBuilder();
			comboPath.append(ConfigurableSettings.getInstance().getComboDir());
			comboPath.append('/');
			
			Joiner.on(',').appendTo(comboPath, Collections2.filter(Collections2.transform(urls, new Function<String, String>() {
				public String apply(String input) {
					if (input == null) {
						return null;
					}
					// For example, the member "x/y/1.0/z.css" becomes "x~y~1.0~z.css".
					return input.toLowerCase().replaceAll("/", TILDE);
				}
			}), Predicates.notNull()));

			final String path = comboPath.toString();
			if (StringUtils.isBlank(prefix)) {
				prefix = RequestUtils.getDomain(path, ip);
			}
			return getUrlFromPath(prefix, path);
		} else {
			final String path = urls.get(0);
			if (StringUtils.isBlank(prefix)) {
				prefix = RequestUtils.getDomain(path, ip);
			}
			
			return getUrlFromPath(prefix, path);
		}
	}
	

	/**
	 * 构建资源地址|多个模块转换
	 * 
	 * @param entries entries
	 * @param ip ip
	 * @param prefix prefix
	 * @param compress compress
	 * @return URL
	 */
	private String buildScriptsUrl(Collection<CortexEntry> entries, String ip,
			String prefix, boolean compress) {

		if (CollectionUtils.isEmpty(entries)) {
			return null;
		}

		// Nameless entries are skipped, and null is returned if none remain. If only one entry
		// remains, it is still put under a combo path.
		if (entries.size() > 1) {
			Collection<String> urls = Lists.newArrayListWithExpectedSize(entries.size());
			
			for (final CortexEntry entry : entries) {
				if (entry == null || StringUtils.isEmpty(entry.getName())) {
					continue;
				}
				urls.add(getJsPath(entry, compress));
			}
			
			if (urls.size() == 0) {
				// no validate modules
				return null;
			}

			StringBuilder comboPath = new StringBuilder();
			comboPath.append(ConfigurableSettings.getInstance().getComboDir());
			comboPath.append('/');
			Joiner.on(',').appendTo(comboPath, Collections2.filter(Collections2.transform(urls, new Function<String, String>() {
				public String apply(String input) {
					if (input == null) {
						return null;
					}
					return input.toLowerCase().replaceAll("/", TILDE);
				}
			}), Predicates.notNull()));

			final String path = comboPath.toString();
			if (StringUtils.isBlank(prefix)) {
				prefix = RequestUtils.getDomain(path, ip);
			}

			return getUrlFromPath(prefix, path);

		} else {
			CortexEntry entry = entries.iterator().next();
			if (entry == null || StringUtils.isEmpty(entry.getName())) {
				return null;
			}
			
			String path = getJsPath(entry, compress);
			if (StringUtils.isBlank(prefix)) {
				prefix = RequestUtils.getDomain(path, ip);
			}
			
			return getUrlFromPath(prefix, path);
		}
		
	}

	/**
	 * 从路径转换成URL
	 */
	private String getUrlFromPath(String prefix, String path) {
		return (prefix + '/' + path).replaceAll("//+", "/").replace(":/", "://").replaceFirst("^/", "//");
	}

	/**
	 * publish模块JS脚本地址
	 * 
	 * @param entry 入口
	 * @param compress 是否压缩
	 * @return JS路径
	 */
	private String getJsPath(CortexEntry entry, boolean compress) {
		StringBuilder path = new StringBuilder();
		path.append(ConfigurableSettings.getInstance().getPublishDir());
		path.append('/').append(entry.getName()).append('/');
		// Only the version part before the first hyphen is used, so "1.2.0-beta" gives "1.2.0".
		// The entry path is appended without a separator, so it must supply its own leading slash.
		path.append(entry.getVersion().split("-")[0]);
		path.append(entry.getPath());

		if (compress) {
			path.append(".min.js");
		} else {
			path.append(".js");
		}

		return path.toString();
	}

	/**
	 * publish模块样式表地址
	 * 
	 * @param module 模块
	 * @param cssUrl 样式地址
	 * @param compress 是否压缩
	 * @return 样式表路径
	 */
	private String getCssPath(CortexModule module, String cssUrl,boolean compress) {

		StringBuilder path = new StringBuilder();
		path.append(ConfigurableSettings.getInstance().getPublishDir());
		path.append('/');
		path.append(module.getName());
		path.append('/');
		path.append(module.getVersion().split("-")[0]);
		path.append('/');

		// css min 单独处理
		if (compress) {
			// Inserts ".min" before the last dot, so "a/b.css" becomes "a/b.min.css". The URL must
			// contain a dot, otherwise substring throws StringIndexOutOfBoundsException.
			int idx = cssUrl.lastIndexOf(".");
			cssUrl = cssUrl.substring(0, idx) + ".min" + cssUrl.substring(idx);
		}
		path.append(cssUrl.trim());
		return path.toString();
	}

}
