<%@ page contentType="text/html; charset=UTF-8" import="com.dianping.neocortex.api.NeocortexBuilder" %>
<%@ taglib prefix="cortex" uri="http://www.dianping.com/schema/cortex/tags" %>
<cortex:content holderid="title">Neocortex example</cortex:content>
<cortex:facade mod="app-main">{user: "demo", page: 1}</cortex:facade>
<cortex:facade mod="search@~3.0.0"/>
<cortex:comboRule rule="search@^3.0.0" recursive="true"/>
<!DOCTYPE html>
<html>
<head>
<title><cortex:contentPlaceholder id="title"/></title>
<cortex:facadesCSSPlaceholder/>
<cortex:jsFramework/>
<cortex:jsFramework inline="true"/>
<cortex:oldJsFramework/>
</head>
<body>
<h1><cortex:contentPlaceholder id="title"/></h1>
<p>domain: <cortex:domain/></p>

<h2>js</h2>
<cortex:js resource="/js/app.js" decorate="true"/>
<cortex:js resources="/js/a.js,/js/b.js"/>
<cortex:js resources="{'/js/a.js', '/js/b.js'}" decorate="true"/>
<cortex:js resources="app.js,view.js" module="app-main@^1.0.0" decorate="true"/>
<cortex:js src="app.js" module="app-main@1.1.0"/>

<h2>css</h2>
<cortex:css resource="/css/site.css" decorate="true"/>
<cortex:css resources="/css/a.css,/css/b.css"/>
<cortex:css resources="/css/a.css,/css/b.css" decorate="true"/>
<cortex:css resources="main.css,layout.css" module="app-main" decorate="true"/>
<cortex:css resource="main.css" module="app-main"/>

<h2>img</h2>
<cortex:img resource="/img/logo.png" alt="logo" decorate="true"/>
<cortex:img resources="/img/a.png,/img/b.png" alt="pair" decorate="true"/>
<cortex:img resource="/img/logo.png"/>
<cortex:img resource="banner.png" module="app-main" alt="banner" decorate="true"/>
<cortex:img resources="left.png,right.png" module="app-main" decorate="true"/>

<h2>staticResource</h2>
<cortex:staticResource resource="/js/app.js" decorate="true"/>
<cortex:staticResource resources="/css/a.css,/css/b.css" type="css" decorate="true"/>
<cortex:staticResource resource="/img/logo.png" alt="logo" decorate="true"/>
<cortex:staticResource resources="/fonts/icon.woff,/fonts/icon.ttf"/>
<cortex:staticResource resource="/fonts/icon.woff"/>
<cortex:staticResource resource="player.swf" module="app-main"/>
<cortex:staticResource resources="a.js,b.js" module="util" decorate="true"/>

<h2>facades</h2>
<cortex:facadesPlaceholder/>

<h2>NeocortexBuilder.getScriptURLs</h2>
<ul>
<% for (String url : NeocortexBuilder.getScriptURLs(request, "util@~1.0.0", "dom")) { %>
<li><%= url %></li>
<% } %>
</ul>
</body>
</html>
