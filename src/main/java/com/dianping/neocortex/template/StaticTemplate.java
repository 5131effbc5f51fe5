package com.dianping.neocortex.template;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

/**
 * Contract for static resource templates that render CDN paths for their resources, optionally
 * scoped to a module.
 */
public interface StaticTemplate {

	/**
	 * 返回静态文件的CDN path
	 * @param request http请求
	 * @param localdebug 是否本地调试
	 * @return CDN path
	 */
	String doTemplate(HttpServletRequest request, boolean localdebug);

	Collection<String> getResources();
	
	void setServers(String[][] servers);
	
	/**
	 * 设置加载服务器
	 * @param servers 服务器
	 */
	void setServers(String servers);
	
	void setModule(String module);
	
	/**
	 * 获取模块名称
	 * @return 模块名称
	 */
	String getModule();
}
