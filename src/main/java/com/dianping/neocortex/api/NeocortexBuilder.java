package com.dianping.neocortex.api;

import com.dianping.neocortex.bean.Facade;
import com.dianping.neocortex.build.FacadesScriptGen;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.CollectionUtils;

/**
 * Facade to the outside of Neocortex. Builds the script URLs for the given
 * modules.
 */
public class NeocortexBuilder {

	private NeocortexBuilder() {
	}

	/**
	 * Return the URLs of the scripts for the given modules.
	 * 
	 * @param facades
	 *            one or more modules which will be combined, notice that we
	 *            accept modules with version, without version(version will be
	 *            defaulted to 'latest')
	 * @return module combined URLs
	 */
	public static Collection<String> getScriptURLs(String... facades) {
		// Delegates with a null request, so the URLs are not made deployment relative.
		return getScriptURLs(null, facades);
	}

	/**
	 * Provide the request to build the URLs so that the urls could be
	 * deployment relative
	 * 
	 * @param request
	 *            the HttpServletRequest
	 * @param facades
	 *            one or more modules which will be combined, notice that we
	 *            accept modules with version, without version(version will be
	 *            defaulted to 'latest')
	 * @return module combined URLs
	 */
	public static Collection<String> getScriptURLs(HttpServletRequest request,
			String... facades) {

		// No modules gives an immutable empty list, and nothing is parsed.
		if (facades.length == 0) {
			return Collections.emptyList();
		}

		List<Facade> fds = Lists.newArrayListWithCapacity(facades.length);

		for (String f : facades) {
			// Each string goes through CortexEntry.fromString, so a malformed one such as "a@b@c"
			// throws IllegalArgumentException. A blank one still adds a Facade with no entry.
			fds.add(new Facade(f));
		}

		return getScriptURLs(request, fds);
	}

	/**
	 * Provide the request to build the URLs so that the urls could be
	 * deployment relative. Also, this version makes it possible to pass data
	 * along with each facade.
	 * 
	 * @param request
	 *            the HttpServletRequest
	 * @param facades
	 *            Facades are to be generated.
	 * @return module combined URLs
	 */
	public static Collection<String> getScriptURLs(HttpServletRequest request,
			List<Facade> facades) {
		// A null or empty list returns an immutable empty list, so callers must not add to it.
		if (CollectionUtils.isEmpty(facades)) {
			return Collections.emptyList();
		}

		FacadesScriptGen gen = new FacadesScriptGen(facades);

		return gen.genScripts(request);
	}

}
