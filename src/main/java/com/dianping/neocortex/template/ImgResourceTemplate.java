/*
 * Renders a single image resource as an HTML img tag on top of the inherited template flow. The
 * constructor checks the first resource's extension against a fixed list and stores the resources
 * only if it passes. doTemplate refuses to combine several images outside local debug, decorate
 * wraps each URL with the alt text, and getCDNServers picks the server table by whether a module
 * is set.
 */
package com.dianping.neocortex.template;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.neocortex.configure.ConfigurableSettings;

import java.util.Arrays;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * 图片模板
 *
 */
public class ImgResourceTemplate extends AbstractStaticResourceTemplate {

	private static AvatarLogger LOGGER = AvatarLoggerFactory.getLogger(ImgResourceTemplate.class);

	/**
	 * Extensions are stored between dots, so a lookup must match a whole extension; the match is
	 * case-sensitive, so "PNG" is rejected.
	 */
	private static final String IMAGE_EXT = ".bmp.jpg.tiff.gif.pcx.tga.exif.png.fpx.svg.psd.cdr.pcd.dxf.ufo.eps.ai.raw.";

	/**
	 * A URL with no dot gives an empty extension, which isImageType turns into false.
	 */
	public static boolean isImage(String url) {
		return isImageType(StringUtils.substringAfterLast(url, "."));
	}

	public static boolean isImageType(String ext){
		if (StringUtils.isBlank(ext)){
			return false;
		}
		return IMAGE_EXT.contains("." + ext + ".");
	}

	private String alt;

	public ImgResourceTemplate(String... resources) {
		this(Arrays.asList(resources), null);
	}

	public ImgResourceTemplate(Collection<String> resources) {
		this(resources, null);
	}


	/**
	 * Only the first resource's extension is checked and kept in the inherited ext field. If it is
	 * not listed, a warning is logged and resources is left unset. A non-null collection must hold
	 * at least one entry.
	 */
	public ImgResourceTemplate(Collection<String> resources, String alt) {
		this.alt = alt;
		if (resources != null) {
			String res = resources.iterator().next();
			ext = StringUtils.substringAfterLast(res, ".");
			if (!isImageType(ext)) {
				LOGGER.warn("Use ImgTag template for non-image" +
						" resources:" + res);
				return;
			}
			this.resources = resources;
		}
	}

	@Override
	public String doTemplate(HttpServletRequest req, boolean localDebug) {
		if (resources != null && resources.size() > 1 && !localDebug) {
			throw new RuntimeException("Can not make combo for multiple image resources!");
		}
		return super.doTemplate(req, localDebug);
	}

	@Override
	protected String decorate(String url) {
		return String.format("<img src=\"%s\" alt=\"%s\" />", url, alt != null ? alt : "");
	}

	@Override
	protected String[][] getCDNServers() {
		if(StringUtils.isEmpty(getModule())) {
			return ConfigurableSettings.getInstance().getImgResourceServers();
		}
		return ConfigurableSettings.getInstance().getImageServers();
	}

	public String getAlt() {
		return alt;
	}

	public void setAlt(String alt) {
		this.alt = alt;
	}
}
