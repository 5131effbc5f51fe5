/*
 * Derives per-request values from servlet requests and configuration: CDN hosts chosen by hashing
 * the client IP and resource path, the protocol, the full URL, the client IP, three cortex cookies
 * and an old-IE check. The CDN helpers all funnel into the four-argument getCDNDomain, which reads
 * server tables from ConfigurableSettings when none are passed. getDomain and replaceWithHash fill
 * a URL template by the same hashing. Every method that takes a request returns a fixed default
 * when the request is null.
 */
package com.dianping.neocortex.util;

import com.dianping.neocortex.cat.CatMonitor;
import com.dianping.neocortex.configure.ConfigurableSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Helper to get information from HTTP Request.
 */
public final class RequestUtils {

    private static final String CONFIG_PREFIX = "avatar-biz.";

    /**
     * Configuration key whose value names a request header carrying the client IP; when it is
     * blank, getUserIP uses the remote address.
     */
    private static final String REQ_HEADER_USERIP_KEY = CONFIG_PREFIX + "IPHttpHeader";

    private static final String CORTEX_COMPRESS_COOKIE = "cortex_compress";

    private static final String CORTEX_COMBO_COOKIE = "cortex_combo";

    private static final String CORTEX_PATH_COOKIE = "cortex_path";

    private static final String UNKNOWN = "unknown";

    private static final String DEFAULT_IP = "0.0.0.0";

    private static final String DEFAULT_PROTOCOL = "http";

    private RequestUtils() {
        super();
    }

    /**
     * 获取Js对应的CDN地址
     *
     * @param resource 文件路径
     * @param ipAddr   用户IP
     * @return CDN地址
     */
    public static String getJsCDNDomain(String resource, String ipAddr) {
        return getCDNDomain(resource, ipAddr, "js");
    }

    /**
     * 获取CSS对应的CDN地址
     *
     * @param resource 文件路径
     * @param ipAddr   用户IP
     * @return CDN地址
     */
    public static String getCssCDNDomain(String resource, String ipAddr) {
        return getCDNDomain(resource, ipAddr, "css");
    }

    /**
     * 获取图片对应的CDN地址
     *
     * @param resource 文件路径
     * @param ipAddr   用户IP
     * @return CDN地址
     */
    public static String getImgCDNDomain(String resource, String ipAddr) {
        return getCDNDomain(resource, ipAddr, "img");
    }


    public static String getCDNDomain(String resource, String ipAddr, String type) {
        return getCDNDomain(resource, ipAddr, type, null);
    }

    /**
     * Always passes type "js", so a null servers table falls back to the JS resource servers.
     */
    public static String getCDNDomain(String resource, String ipAddr, String[][] servers) {
        return getCDNDomain(resource, ipAddr, "js", servers);
    }


    /**
     * 获取对应的CDN地址
     *
     * @param resource 文件路径
     * @param ipAddr   用户IP
     * @param servers  服务
     * @return CDN地址
     */
    public static String getCDNDomain(String resource, String ipAddr, String type, String[][] servers) {
        // Type "css" must match whole, ignoring case, while "img" only has to end the type string;
        // anything else, including null, uses the JS servers.
        if (servers == null) {
            if (StringUtils.equalsIgnoreCase(type, "css")) {
                servers = ConfigurableSettings.getInstance().getCssResourceServers();
            } else if (StringUtils.endsWithIgnoreCase(type, "img")) {
                servers = ConfigurableSettings.getInstance().getImgResourceServers();
            } else {
                servers = ConfigurableSettings.getInstance().getJsResourceServers();
            }
        }
        if (servers != null && servers.length > 0) {
            // The IP hash chooses a server group and the resource hash a host within it; Math.abs
            // handles Java's signed remainder. E.g. 3 groups and an IP hash of 7 give group 1, and
            // a resource hash of -5 over 2 hosts gives -1, then host 1. ipAddr and resource must
            // be non-null and every group non-empty.
            String[] cdns = servers[Math.abs(ipAddr.hashCode() % servers.length)];
            return cdns[Math.abs(resource.hashCode() % cdns.length)];
        } else {
            // When neither passed nor configured servers exist, the result is an empty host, not
            // null.
            return "";
        }
    }

    public static String getDomain(String resourcePath, String ipAddr) {
    	ConfigurableSettings config = ConfigurableSettings.getInstance();
    	String pathTmpl = config.getStaticServerTmpl();
    	
        return replaceWithHash(pathTmpl, resourcePath, ipAddr);
    }
    
    public static String replaceWithHash(String origin, String resourcePath, String ipAddr) {   	
        // A blank template yields an empty string rather than null.
        if (StringUtils.isBlank(origin)) {
            return "";
        }
        ConfigurableSettings config = ConfigurableSettings.getInstance();
        String[] ipHash = config.getIpHash();
        String[] pathHash = config.getPathHash();
        // Every "{n}" becomes the pathHash entry picked by the path's hash, and every "{i}" the
        // ipHash entry picked by the IP's hash; e.g. two pathHash entries and a path hash of 3
        // pick index 1. Both arrays must be non-empty.
        return origin.replace("{n}", pathHash[Math.abs(resourcePath.hashCode() % pathHash.length)])
                .replace("{i}", ipHash[Math.abs(ipAddr.hashCode() % ipHash.length)]);
    }

    /**
     * 获取协议
     *
     * @param request HttpServletRequest
     * @return 协议类型HTTP或HTTPS
     * @see javax.servlet.ServletRequest#getScheme()
     */
    public static String getProtocol(HttpServletRequest request) {
        if (request == null) {
            return DEFAULT_PROTOCOL;
        }
        // The request's scheme in lower case, "http" or "https". A null or empty scheme falls back
        // to "http".
        String scheme = request.getScheme();
        return StringUtils.isNotEmpty(scheme) ? scheme.toLowerCase() : DEFAULT_PROTOCOL;
    }

	/**
	 * 获取完整的请求URL
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @return URL
	 */
	public static String getFullURL(HttpServletRequest request) {
		if (request == null) {
			return "";
		}
		StringBuffer requestURL = request.getRequestURL();
		String queryString = request.getQueryString();

		if (queryString == null) {
			return requestURL.toString();
		} else {
			// The "?" and query are appended whenever getQueryString is non-null, even if it is
			// empty.
			return requestURL.append('?').append(queryString).toString();
		}
	}

    /**
     * 获取用户IP
     *
     * @param request HttpServletRequest
     * @return 用户IP
     */
    public static String getUserIP(HttpServletRequest request) {
        if (request == null) {
            return DEFAULT_IP;
        }
        String userIP = null;
        // The header name is read from Lion on each call; a missing key is logged by
        // LionConfigUtils and the remote address is used instead.
        String userIPHeader = LionConfigUtils.getProperty(REQ_HEADER_USERIP_KEY);
        if (StringUtils.isNotBlank(userIPHeader)) {
            userIP = request.getHeader(userIPHeader);
        }
        if (StringUtils.isBlank(userIP) || UNKNOWN.equalsIgnoreCase(userIP)) {
            userIP = request.getRemoteAddr();
        }
        // A blank or "unknown" remote address also falls back to 0.0.0.0.
        return (StringUtils.isBlank(userIP) || UNKNOWN.equalsIgnoreCase(userIP)) ? DEFAULT_IP : userIP;
    }

    /**
     * 获取Cortex用于替换的服务器
     */
    public static String getCortexPath(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        String ctxPath = null;
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Cookie names match ignoring case, and the first match wins.
                if (StringUtils.equalsIgnoreCase(cookie.getName(), CORTEX_PATH_COOKIE)) {
                    ctxPath = cookie.getValue();
                    break;
                }
            }
        }

        // A null or blank value is returned as found, so callers may get either null or a blank
        // string.
        if (StringUtils.isBlank(ctxPath)) {
            return ctxPath;
        }
        try {
            ctxPath = URLDecoder.decode(ctxPath, "UTF8");
        } catch (UnsupportedEncodingException e) {
            CatMonitor.logError("Failed to decode cookie value", e);
            return null;
        }

        if (!ctxPath.matches("^(http(s)?://)?localhost((:[0-9]+/?)|/|$)([a-zA-Z0-9/])*")) {
            return null;
        }
        if (!ctxPath.startsWith("http://") && !ctxPath.startsWith("https://")) {
            ctxPath = "http://" + ctxPath;
        }
        return ctxPath.trim();

    }

    /**
     * 获取是否压缩的Cookie标识
     */
    public static String getCortexCompress(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        String ctxCompress = null;
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (StringUtils.equalsIgnoreCase(cookie.getName(), CORTEX_COMPRESS_COOKIE)) {
                    ctxCompress = cookie.getValue();
                    break;
                }
            }
        }
        // Blank values are returned untrimmed, and others lose surrounding whitespace;
        // getCortexCombo follows the same rules for its own cookie.
        if (!StringUtils.isBlank(ctxCompress)) {
            ctxCompress = ctxCompress.trim();
        }
        return ctxCompress;
    }

    /**
     * 获取是否合并的Cookie标识
     */
    public static String getCortexCombo(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        String ctxCombo = null;
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (StringUtils.equalsIgnoreCase(cookie.getName(), CORTEX_COMBO_COOKIE)) {
                    ctxCombo = cookie.getValue();
                    break;
                }
            }
        }
        if (!StringUtils.isBlank(ctxCombo)) {
            ctxCombo = ctxCombo.trim();
        }
        return ctxCombo;
    }

	/**
	 * 是否是IE 10以下版本
	 * 
	 * @param request
	 *            ServletRequest
	 * @return 是True否False
	 */
	public static boolean isIEAndLessThanVersion10(HttpServletRequest request) {
		if (request == null) {
			return false;
		}
		String userAgent = request.getHeader("USER-AGENT");
		if (userAgent == null) {
			userAgent = "";
		}
		// Upper-casing makes the test case-insensitive. Only versions 5.0 to 9.0 written with a
		// space after MSIE match, so "MSIE 10.0" returns false.
		userAgent = userAgent.toUpperCase();

		if (userAgent.indexOf("MSIE") != -1) {
			List<String> lesThan10Versions = Arrays.asList("5.0", "6.0", "7.0", "8.0", "9.0");
			for (String ieVer : lesThan10Versions) {
				if (userAgent.indexOf("MSIE " + ieVer) != -1) {
					return true;
				}
			}
		}
		return false;
	}

}
