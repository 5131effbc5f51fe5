/*
 * Carries the values one sampled request contributes to an analysis log entry; it is filled on the
 * request thread and read later by the publisher thread. The user agent and referer getters turn
 * null or empty into an empty string, and cy into "0", so query building never sees null there.
 * The cookies, collections and request URL are returned as set and may be null.
 */
package com.dianping.neocortex.analyze;

import java.util.Collection;

import javax.servlet.http.Cookie;

import org.apache.commons.lang.StringUtils;

public class AnalyzeData {

	private Cookie session;
	private Cookie visitorId;
	private Cookie dper;

	private String userAgent;
	private String referer;
	private String cy;

	private Collection<String> facades;
	private Collection<String> modules;

	private String requestUrl;

	public Cookie getDper() {
		return dper;
	}
	
	public Cookie getSession() {
		return session;
	}

	public void setSession(Cookie session) {
		this.session = session;
	}

	public Cookie getVisitorId() {
		return visitorId;
	}

	public void setVisitorId(Cookie visitorId) {
		this.visitorId = visitorId;
	}

	public void setDper(Cookie dper) {
		this.dper = dper;
	}

	public String getUserAgent() {
		return StringUtils.defaultIfEmpty(userAgent, "");
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getReferer() {
		return StringUtils.defaultIfEmpty(referer, "");
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	/**
	 * Fixed layout with cy in the third pipe-separated slot: cy "12" gives "||12|0", and an unset
	 * cy gives "||0|0".
	 */
	public String getMV() {
		return "||" + getCy() + "|0";
	}

	public String getCy() {
		return StringUtils.defaultIfEmpty(cy, "0");
	}

	public void setCy(String cy) {
		this.cy = cy;
	}

	public Collection<String> getFacades() {
		return facades;
	}

	public void setFacades(Collection<String> facades) {
		this.facades = facades;
	}

	public Collection<String> getModules() {
		return modules;
	}

	public void setModules(Collection<String> modules) {
		this.modules = modules;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}
}
