/*
 * Turns a template's resource paths into absolute URLs and, optionally, HTML tags through two
 * subclass hooks. doTemplate chooses between one URL per resource and a single combo URL. Both
 * routes run each path through formatURL (minified name, module publish path or MD5 tag), pick a
 * host in getDomain and join the two in concatUrl. A non-blank module switches formatURL and
 * wrapUrls to versioned module paths, while a set servers table overrides every other host source.
 * Subclasses must set resources and ext, because doTemplate and the combo paths read them.
 */
package com.dianping.neocortex.template;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.bean.CortexModule;
import com.dianping.neocortex.configure.ConfigurableSettings;
import com.dianping.neocortex.services.Services;
import com.dianping.neocortex.services.StaticFileService;
import com.dianping.neocortex.services.VersionResovleService;
import com.dianping.neocortex.util.RequestUtils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

public abstract class AbstractStaticResourceTemplate implements StaticTemplate {

	private static AvatarLogger LOGGER = AvatarLoggerFactory.getLogger(AbstractStaticResourceTemplate.class);

	private String module;

	/**
	 * Paths as given by the subclass; doTemplate returns "" when this is null or empty.
	 */
	protected Collection<String> resources;

	/**
	 * Extension without a dot; it ends the non-module combo path and decides in doTemplate whether
	 * decorated output may be combined.
	 */
	protected String ext;

	/**
	 * Host table: getDomain picks a row by client IP hash and a host in that row by URL hash, so
	 * one client stays on one row. Null means not configured, and an empty table yields no host.
	 */
	protected String[][] servers;

	@Override
	public Collection<String> getResources() {
		return this.resources;
	}

	@Override
	public void setServers(String[][] servers) {
		// A null table becomes empty rather than null, so getDomain still skips the module and CDN
		// lookups and yields "" as domain. The clone is shallow, so the row arrays are shared with
		// the caller.
		if (servers == null) {
			this.servers = new String[0][];
		} else {
			this.servers = servers.clone();
		}

	}

	@Override
	public void setServers(String servers) {
		this.servers = ConfigurableSettings.parseServers(servers);
	}

	protected abstract String decorate(String url);

	protected abstract String[][] getCDNServers();

	protected boolean isNeedCompress() {
		return ConfigurableSettings.getInstance().isNeedCompress();
	}

	@Override
	public String getModule() {
		return this.module;
	}

	@Override
	public void setModule(String module) {
		this.module = module;
	}

	protected String getDomain(String url, String ip, String protocol) {
		String[][] servers = null;
		String domain = null;
		// Host sources in priority order: the explicit servers table, then the per-module domain
		// from the request helper, then the subclass CDN table.
		if (this.servers != null) {
			servers = this.servers;
		} else if (StringUtils.isNotEmpty(module)) {
			domain = RequestUtils.getDomain(url, ip);
		} else {
			servers = getCDNServers();
		}
		if (servers != null && servers.length > 0) {
			// Taking % before Math.abs keeps the index in range even for negative hash codes: with
			// 3 rows and hash -7, -7 % 3 is -1, which selects row 1.
			String[] cdns = servers[Math.abs(ip.hashCode() % servers.length)];
			domain = cdns[Math.abs(url.hashCode() % cdns.length)];
		}
		if (StringUtils.isBlank(domain)) {
			domain = "";
		} else if (!(domain.startsWith("//") || domain.contains("://"))) {
			domain = protocol + "://" + domain;

		}
		return domain;
	}

	protected String wrapUrl(String url, String ip, String protocol) {
		if (StringUtils.isBlank(url)) {
			return "";
		}
		// The host is chosen from the lowercased raw path, before formatURL changes it, so the
		// same path always maps to the same host.
		String domain = getDomain(url.toLowerCase(), ip, protocol);

		String parseUrl = formatURL(url);

		if (StringUtils.isBlank(parseUrl)) {
			return "";
		}

		return concatUrl(domain, parseUrl);
	}

	protected String wrapUrls(Collection<String> urls, String ip, String protocol) {
		if (CollectionUtils.isEmpty(urls)) {
			return "";
		}
		// With a module, every file is resolved to its publish path and encoded into one combo
		// path under the configured combo dir.
		if (StringUtils.isNotBlank(this.module)) {
			// Collections2.transform returns a lazy view, so formatURL runs when the Joiner below
			// iterates it.
			final Collection<String> rs = Collections2.transform(urls, new Function<String, String>() {
				@Override
				public String apply(String input) {
					return formatURL(input);
				}
			});

			if (rs.size() == 0) {
				return "";
			}

			final StringBuilder comboPath = new StringBuilder();

			comboPath.append(ConfigurableSettings.getInstance().getComboDir());
			comboPath.append("/");
			Joiner.on(",").appendTo(comboPath,
					Collections2.filter(Collections2.transform(rs, new Function<String, String>() {
						@Override
						public String apply(String input) {
							// Slashes become "~" so each file stays a single item of the
							// comma-separated list; for example, "dir/a.min.js" becomes
							// "dir~a.min.js".
							return input == null ? null : input.toLowerCase().replaceAll("/", "~");
						}
					}), Predicates.notNull()));

			String path = comboPath.toString();
			String domain = getDomain(path.toLowerCase(), ip, protocol);
			return concatUrl(domain, path);
		} else {
			final String slashReplace = "~";
			String fileJoin = ",";
			String tagJoin = ",";
			String comboDir = "/combos/";
			Collection<String> formatedUrls = Lists.newLinkedList();
			String appends = "";
			// With MD5 enabled, one MD5 per non-blank URL is appended in the same order as the
			// files, with "" where none is found, so positions still line up.
			if (ConfigurableSettings.getInstance().enableStaticMD5()) {
				Collection<String> fileMD5 = Lists.newLinkedList();

				final Map<String, String> md5s = Services.getService(StaticFileService.class).findStaticFilesMD5(Collections2.filter(urls, new Predicate<String>() {
					@Override
					public boolean apply(String input) {
						return StringUtils.isNotBlank(input);
					}
				}));

				for (String url : urls) {
					if (StringUtils.isNotBlank(url)) {
						String lowerUrl = url.toLowerCase();
						if (isNeedCompress() && (StringUtils.endsWith(url, ".js") || StringUtils.endsWith(url, ".css"))
								&& !StringUtils.contains(url, ".min.")) {
							int idx = url.lastIndexOf(".");
							url = url.substring(0, idx) + ".min" + url.substring(idx);
						}
						formatedUrls.add(lowerUrl.replaceAll("/", slashReplace));
						fileMD5.add(md5s.containsKey(lowerUrl) ? md5s.get(lowerUrl) : "");
					}
				}


				appends = StringUtils.join(fileMD5, tagJoin);
			} else {
				for (String url : urls) {
					if (StringUtils.isNotBlank(url)) {
						String lowerUrl = url.toLowerCase();
						formatedUrls.add(lowerUrl.replaceAll("/", slashReplace));
					}
				}
			}
			String files = StringUtils.join(formatedUrls, fileJoin);
			// Example with ext "css": files "a/b.css" and "c.css", with MD5 m1 only for the first,
			// give "/combos//a~b.css,c.css/m1,.css". concatUrl later collapses the doubled slash.
			// Without MD5 the last segment is just ".css".
			String path = comboDir + "/" + files + "/" + appends + "." + ext;
			String domain = getDomain(path.toLowerCase(), ip, protocol);
			return concatUrl(domain, path);
		}
	}

	@Override
	public String doTemplate(HttpServletRequest request, boolean decorate) {
		if (CollectionUtils.isEmpty(resources)) {
			return "";
		}

		String ip = RequestUtils.getUserIP(request);
		String protocol = RequestUtils.getProtocol(request);
		String resourceContent = null;
		// A single resource gives a single URL, wrapped in a tag if asked.
		if (resources.size() == 1) {
			resourceContent = wrapUrl(resources.iterator().next(), ip, protocol);
			if (decorate) {
				resourceContent = decorate(resourceContent);
			}

		} else if (!decorate) {
			// Several resources without decoration give one combo URL.
			resourceContent = wrapUrls(resources, ip, protocol);
		} else if (ConfigurableSettings.getInstance().isNeedCombo() && (StringUtils.equalsIgnoreCase(ext, "js")

				|| StringUtils.endsWithIgnoreCase(ext, "css"))) {
			// Output is combined into one tag only when combo is enabled and ext is "js" or ends
			// with "css". Otherwise each resource gets its own tag, one per line.
			resourceContent = decorate(wrapUrls(resources, ip, protocol));
		} else {
			StringBuilder builder = new StringBuilder();
			for (String res : resources) {
				builder.append(decorate(wrapUrl(res, ip, protocol))).append("\n");
			}
			resourceContent = builder.toString();
		}
		return resourceContent;
	}

	private String formatURL(String url) {
		if (StringUtils.isEmpty(url)) {
			return "";
		}
		// When compression is on, ".min" is inserted before the last extension, so "a/b.js"
		// becomes "a/b.min.js". Names already containing ".min." are left alone.
		if (isNeedCompress() && (StringUtils.endsWith(url, ".js") || StringUtils.endsWith(url, ".css"))
				&& !StringUtils.contains(url, ".min.")) {
			int idx = url.lastIndexOf(".");
			url = url.substring(0, idx) + ".min" + url.substring(idx);
		}

		url = url.toLowerCase();

		if (StringUtils.isNotBlank(module)) {
			CortexModule resovled = null;
			try {
				// Resolution failures are logged and treated like an unresolved module, so the
				// file yields "" instead of throwing.
				resovled = Services.getService(VersionResovleService.class).resovleVersion(CortexModule.fromString(module));
			} catch (Exception e) {
				LOGGER.warn(e.getMessage(), e);
			}
			if (resovled == null) {
				LOGGER.warn("Can not resolve module: " + module);

				return "";
			}
			if (StringUtils.isEmpty(resovled.getName())) {
				return "";
			}

			// Only the version part before the first "-" is used: module "x" at "1.2.0-beta" with
			// url "a.min.js" gives publishDir/x/1.2.0/a.min.js, with repeated slashes collapsed.
			String path = ConfigurableSettings.getInstance().getPublishDir() + "/" + resovled.getName() + "/"
					+ resovled.getVersion().split("\\-")[0] + "/" + url;
			return path.replaceAll("//+", "/");
		} else {
			// is not using module [eg. mod:module]
			if (ConfigurableSettings.getInstance().enableStaticMD5()) {

				Map<String, String> md5Map = Services.getService(StaticFileService.class).findStaticFilesMD5(url);
				if (CollectionUtils.isEmpty(md5Map)) {
					// Without a module, an empty MD5 result fails the render with an exception,
					// while a found-but-blank MD5 just returns the plain URL.
					throw new RuntimeException("Can not find md5 for url:\"" + url + "\"");
				}
				String fileMD5 = md5Map.get(url.toLowerCase());
				if (StringUtils.isBlank(fileMD5)) {
					return url.toLowerCase();
				}
				String[] urlSplit = url.split("\\.");
				if (urlSplit != null && urlSplit.length > 0) {
					int length = urlSplit.length;
					// The MD5 goes before the last extension, so "a/b.min.js" with MD5 m becomes
					// "a/b.min.m.js".
					urlSplit[length - 1] = fileMD5 + "." + urlSplit[length - 1];
					url = StringUtils.join(urlSplit, ".");
				} else {
					url = url + (url.indexOf('?') >= 0 ? "&" : "?") + fileMD5;
				}

			}
		}
		return url.toLowerCase();
	}

	private String concatUrl(String domain, String path) {
		// Collapses repeated slashes, restores "://" after a scheme, and turns a leading "/" into
		// "//" so a result without a scheme is protocol-relative. For example, domain "" with path
		// "x.css" gives "//x.css".
		return (domain + "/" + path).replaceAll("//+", "/").replace(":/", "://").replaceFirst("^/", "//");
	}

}
