/*
 * Gives read access to this library's settings, fetched by key through LionConfigUtils or
 * ConfigCache. Each instance getter turns a missing value or any exception into a fixed default,
 * so none of them throws. Only the perf rate is cached, in a volatile field that onChange clears
 * when that key changes; the other getters read configuration on every call. getInstance lazily
 * creates the single instance, reads most settings once, then registers it for change callbacks.
 * Server settings are parsed by parseServers into groups of hosts, one group per CDN.
 */
package com.dianping.neocortex.configure;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.lion.client.ConfigCache;
import com.dianping.lion.client.ConfigChange;
import com.dianping.lion.client.LionException;
import com.dianping.neocortex.util.LionConfigUtils;

import org.apache.commons.lang.StringUtils;

public final class ConfigurableSettings implements ConfigChange {
    private final static AvatarLogger LOGGER = AvatarLoggerFactory.getLogger(ConfigurableSettings.class);

    /**
     * Root of every key built below; the analyze, perf and static groups each add their own
     * segment.
     */
    private static final String NEOCORTEX_CONFIG_NS = "neocortex-4j";

    private static final String NEOCORTEX_ANALYZE_NS = NEOCORTEX_CONFIG_NS + ".analyze.";

    private static final String NEOCORTEX_ANALYZE_LOG_URL = NEOCORTEX_ANALYZE_NS + "log.url";

    private static final String NEOCORTEX_ANALYZE_QUEUE_SIZE = NEOCORTEX_ANALYZE_NS
            + "queue.size";

    private static final String NEOCORTEX_ANALYZE_PROFILE_RATE = NEOCORTEX_ANALYZE_NS
            + "profile.rate";

    /**
     * Returned by getAnalyzeQueueSize both when the key is unset and when the lookup throws.
     */
    private static final int DEFAULT_QUEUE_SIZE = 100;

    private static final int DEFAULT_PROFILE_RATE = 100;

    private static final String NEOCORTEX_PERF_NS = NEOCORTEX_CONFIG_NS + ".static.perf.";

    private static final String NEOCORTEX_PERF_RATE = NEOCORTEX_PERF_NS + "rate";

    /**
     * Default sampling chance for CatMonitor timings, about one in 100,000; returned when the key
     * is blank or cannot be read.
     */
    private static final double DEFAULT_PERF_RATE = 0.00001;

    private static final String NEOCORTEX_STATIC_NS = NEOCORTEX_CONFIG_NS + ".static.";

    private static final String NEOCORTEX_COMBO_DIR = NEOCORTEX_STATIC_NS + "comboDir";

    private static final String NEOCORTEX_PUBLISH_DIR = NEOCORTEX_STATIC_NS + "publishDir";

    private static final String NEOCORTEX_JS_RES_SERVERS = NEOCORTEX_STATIC_NS + "jsResourceServer";

    private static final String NEOCORTEX_CSS_RES_SERVERS = NEOCORTEX_STATIC_NS + "cssResourceServer";

    private static final String NEOCORTEX_IMG_RES_SERVERS = NEOCORTEX_STATIC_NS + "imgResourceServer";

    private static final String NEOCORTEX_STATIC_SERVER_TMPL = NEOCORTEX_STATIC_NS + "resourceServer.tmpl";

    private static final String NEOCORTEX_STATIC_PATH_HASHS = NEOCORTEX_STATIC_NS + "path.hash.number";

    private static final String NEOCORTEX_STATIC_IP_HASHS = NEOCORTEX_STATIC_NS + "ip.hash.number";

    private static final String NEOCORTEX_LOADER_SCRIPT = NEOCORTEX_STATIC_NS + "loader.script";

    private static final String NEOCORTEX_LOADER_CONTENT = NEOCORTEX_STATIC_NS + "loader.content";

    private static final String NEOCORTEX_COMBO_DEFAULT_REDANDUNT = NEOCORTEX_STATIC_NS + "combo.redundant";

    private static final String NEOCORTEX_STATIC_NEEDCOMPRESS = NEOCORTEX_STATIC_NS + "needCompress";

    private static final String NEOCORTEX_STATIC_NEEDCOMBO = NEOCORTEX_STATIC_NS + "needCombo";

    private static final String NEOCORTEX_STATIC_COMBO_FN = NEOCORTEX_STATIC_NS + "combo.configFn";

    // 以下两个配置项动态指定硬编码的Server.
    private static final String STATIC_SERVERS = "StaticServers";
    /**
     * Unlike the other keys, these two carry no namespace prefix and are read straight from
     * ConfigCache rather than through LionConfigUtils.
     */
    private static final String IMAGE_SERVERS = "ImageServers";

    private static final String NEOCORTEX_USE_MD5 = NEOCORTEX_STATIC_NS + "useMD5";

    private static final String NEOCORTEX_OLD_JS_FRAMEWORK = NEOCORTEX_STATIC_NS + "old.js.framework";

    /**
     * volatile so that the double-checked getInstance hands other threads a fully constructed
     * object.
     */
    private volatile static ConfigurableSettings instance;

    private ConfigurableSettings() {
    }

    public static ConfigurableSettings getInstance() {
        // The first check keeps the common path lock-free; the second, inside the lock, stops two
        // threads from both creating an instance.
        if (instance == null) {
            synchronized (ConfigurableSettings.class) {
                if (instance == null) {
                    instance = new ConfigurableSettings();
                    // 简单地调用一次lion的配置保证使用前已正确初始化
                    instance.getJsResourceServers(); // js servers
                    instance.getCssResourceServers(); // css servers
                    instance.getImgResourceServers(); // img servers
                    instance.getComboDir();
                    instance.getPublishDir();
                    instance.isNeedCombo();
                    instance.isNeedCompress();
                    instance.enableStaticMD5();
                    instance.getAnalyzeLogURL();
                    instance.getPerfRate();
                    try {
                        // Registration comes after the warm-up reads; if it fails, the error is
                        // logged and the instance is still returned, but onChange is then never
                        // called to reset perfRate.
                        ConfigCache.getInstance().addChange(instance);
                    } catch (LionException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
            }
        }
        return instance;
    }

    @Override
    public void onChange(String key, String value) {
        // Resetting to NaN makes the next getPerfRate read the new value; only this key needs
        // handling because no other setting is cached here.
        if (StringUtils.equals(key, NEOCORTEX_PERF_RATE)) {
            perfRate = Double.NaN;
        }
        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(value)) {
            return;
        }
    }

    public String getPublishDir() {
        try {
            // Trimmed, so surrounding spaces in the configured path are dropped; any failure gives
            // an empty string.
            return LionConfigUtils.getProperty(NEOCORTEX_PUBLISH_DIR, "").trim();
        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
            return "";
        }
    }

    public String getComboDir() {
        try {
            return LionConfigUtils.getProperty(NEOCORTEX_COMBO_DIR, "").trim();
        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
            return "";
        }
    }

    public String getJsComboConfigFn() {
        try {
            // Falls back to the literal text undefined, not to an empty string, both when unset
            // and on error.
            return LionConfigUtils.getProperty(NEOCORTEX_STATIC_COMBO_FN,
                    "undefined");
        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
            return "undefined";
        }
    }

    public String getLoaderScript() {
        try {
            // Trimmed, unlike getLoaderContent below, which returns the text exactly as
            // configured.
            return LionConfigUtils.getProperty(NEOCORTEX_LOADER_SCRIPT, "")
                    .trim();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return "";
        }
    }

    public String getLoaderContent() {
        try {
            return LionConfigUtils.getProperty(NEOCORTEX_LOADER_CONTENT, "");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return "";
        }
    }

    public String getOldJsFramework() {
        try {
            return LionConfigUtils.getProperty(NEOCORTEX_OLD_JS_FRAMEWORK, "");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return "";
        }
    }

    public String getStaticServerTmpl() {
        try {
            return LionConfigUtils.getProperty(NEOCORTEX_STATIC_SERVER_TMPL, "");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return "";
        }
    }

    public String[] getPathHash() {
        try {
            String val = LionConfigUtils.getProperty(NEOCORTEX_STATIC_PATH_HASHS, "");
            // An unset key gives "", which splits into one empty entry and so yields {"1"}; "2,,3"
            // gives {"2","1","3"}; split drops trailing empty entries, so "2,3," gives {"2","3"}.
            String[] values = val.split(",");
            for (int i = 0; i < values.length; i++) {
                // The default is applied before trim, so an entry of only spaces becomes an empty
                // string, not "1".
                values[i] = StringUtils.defaultIfEmpty(values[i], "1").trim();
            }
            return values;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // error,return 1
            return new String[]{"1"};
        }
    }

    public String[] getIpHash() {
        try {
            String val = LionConfigUtils.getProperty(NEOCORTEX_STATIC_IP_HASHS, "");
            // Same parsing as getPathHash: an empty entry becomes "1", and an unset key gives
            // {"1"}.
            String[] values = val.split(",");
            for (int i = 0; i < values.length; i++) {
                values[i] = StringUtils.defaultIfEmpty(values[i], "1").trim();
            }
            return values;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // error,return 1
            return new String[]{"1"};
        }
    }

    /**
     * 获取js的资源服务器的地址,全部的资源服务器地址都给出是为了根据请求的URL的HASH合理的获取地址.<br>
     * 此方法给出的数组每个元素都是一个数组,存放的是一个CDN的全部的主机,假设有两个CDN,那么结果形如:<br>
     * [[CDN1的各主机],[CDN2的各主机]]<br>
     * 分配的规则,需要由调用的方法烈出资源,按照预期的规则来进行.<br>
     */
    public String[][] getJsResourceServers() {
        try {
            // Any exception from reading or parsing, including one rethrown by parseServers,
            // yields an empty array of CDN groups.
            return parseServers(LionConfigUtils.getProperty(NEOCORTEX_JS_RES_SERVERS, ""));
        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
            return new String[0][0];
        }
    }

    /**
     * 获取css的资源服务器的地址,全部的资源服务器地址都给出是为了根据请求的URL的HASH合理的获取地址.<br>
     * 此方法给出的数组每个元素都是一个数组,存放的是一个CDN的全部的主机,假设有两个CDN,那么结果形如:<br>
     * [[CDN1的各主机],[CDN2的各主机]]<br>
     * 分配的规则,需要由调用的方法烈出资源,按照预期的规则来进行.<br>
     */
    public String[][] getCssResourceServers() {
        try {
            // Same handling as getJsResourceServers, for the css key.
            return parseServers(LionConfigUtils.getProperty(NEOCORTEX_CSS_RES_SERVERS, ""));
        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
            return new String[0][0];
        }
    }

    /**
     * 获取img的资源服务器的地址,全部的资源服务器地址都给出是为了根据请求的URL的HASH合理的获取地址.<br>
     * 此方法给出的数组每个元素都是一个数组,存放的是一个CDN的全部的主机,假设有两个CDN,那么结果形如:<br>
     * [[CDN1的各主机],[CDN2的各主机]]<br>
     * 分配的规则,需要由调用的方法烈出资源,按照预期的规则来进行.<br>
     */
    public String[][] getImgResourceServers() {
        try {
            // Same handling as getJsResourceServers, for the image key.
            return parseServers(LionConfigUtils.getProperty(NEOCORTEX_IMG_RES_SERVERS, ""));
        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
            return new String[0][0];
        }
    }

    /**
     * 动态获取运行时用户在控制台硬编码的CDN服务器。此设定优先级最高。
     */
    public String[][] getStaticServers() {
        try {
            // A non-empty StaticServers value wins and becomes a single CDN group, split on commas
            // without the quote stripping and trimming that parseServers applies.
            String staticServers = ConfigCache.getInstance().getProperty(STATIC_SERVERS);
            if (!StringUtils.isEmpty(staticServers)) {
                return new String[][]{staticServers.split(",")};
            }
            // Otherwise falls back to the js servers, not the css or image ones.
            return getJsResourceServers();
        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
            return new String[0][0];
        }
    }

    public String[][] getImageServers() {
        try {
            String imageServers = ConfigCache.getInstance().getProperty(
                    IMAGE_SERVERS);
            // A non-empty ImageServers value becomes one group split on commas; otherwise the
            // parsed image key is used.
            if (!StringUtils.isEmpty(imageServers)) {
                return new String[][]{imageServers.split(",")};
            }
            return getImgResourceServers();
        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
            return new String[0][0];
        }
    }

    public boolean enableStaticMD5() {
        try {
            // Returns true only when the lookup throws; the value for an unset key is left to
            // LionConfigUtils.
            return LionConfigUtils.getBooleanProperty(NEOCORTEX_USE_MD5);
        } catch (Exception e) {
            return true;
        }
    }

    public boolean isNeedCompress() {
        try {
            // True both as the explicit default and as the error fallback, as with isNeedCombo
            // below.
            return LionConfigUtils.getBooleanProperty(NEOCORTEX_STATIC_NEEDCOMPRESS, true);
        } catch (Exception e) {
            return true;
        }
    }

    public boolean isNeedCombo() {
        try {
            return LionConfigUtils.getBooleanProperty(NEOCORTEX_STATIC_NEEDCOMBO, true);
        } catch (Exception e) {
            return true;
        }
    }

    public boolean isDefaultRedundant() {
        try {
            // Off by default and on error, unlike the compress and combo switches.
            return LionConfigUtils.getBooleanProperty(NEOCORTEX_COMBO_DEFAULT_REDANDUNT, false);
        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
            return false;
        }
    }

    /**
     * 获取解析记录的缓存的队列的大小
     */
    public int getAnalyzeQueueSize() {
        try {
            return LionConfigUtils.getIntProperty(NEOCORTEX_ANALYZE_QUEUE_SIZE,
                    DEFAULT_QUEUE_SIZE);
        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
            return DEFAULT_QUEUE_SIZE;
        }
    }

    /**
     * 获取解析记录缓存队列的采样率.
     */
    public int getAnalyzeProfileRate() {
        // Falls back to 100 both when unset and when the lookup throws.
        try {
            return LionConfigUtils.getIntProperty(NEOCORTEX_ANALYZE_PROFILE_RATE,
                    DEFAULT_PROFILE_RATE);
        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
            return DEFAULT_PROFILE_RATE;
        }
    }

    public String getAnalyzeLogURL() {
        try {
            return LionConfigUtils.getProperty(NEOCORTEX_ANALYZE_LOG_URL, "");
        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
            return "";
        }
    }

    /**
     * Cache for the perf rate; NaN means not loaded yet, and onChange sets it back to NaN.
     */
    private volatile double perfRate = Double.NaN;

    public double getPerfRate() {
        try {
            // Read into a local once, so a concurrent reset by onChange cannot change the value
            // between the check and the return.
            double rate = perfRate;
            if (!Double.isNaN(rate)) {
                // 非首次加载
                return rate;
            }
            String prStr = LionConfigUtils.getProperty(NEOCORTEX_PERF_RATE);
            // A blank value returns the default without caching it, so each call reads
            // configuration again until a value is set.
            if (StringUtils.isBlank(prStr)) {
                return DEFAULT_PERF_RATE;
            }
            // A non-numeric value throws here and the default is returned, also uncached; "0.01"
            // is cached and then samples about one timing in 100.
            rate = Double.parseDouble(prStr);
            perfRate = rate;
            return rate;
        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
            return DEFAULT_PERF_RATE;
        }
    }

    /*
     * 以下为内部工具方法.
     */

    private static String normalizeString(String s) {
        // Single quotes are checked before double quotes: "'a.com'" gives "a.com", and text
        // outside the first quoted pair is dropped; a lone quote encloses nothing, so the trim
        // call fails with a runtime exception.
        if (StringUtils.contains(s, "'")) {
            return StringUtils.substringBetween(s, "'").trim();
        } else if (StringUtils.contains(s, "\"")) {
            return StringUtils.substringBetween(s, "\"").trim();
        } else {
            return s.trim();
        }
    }

    /**
     * 把主机的配置形式解析成一个数组,即把lion的配置解析成CDN服务器的数组
     */
    public static String[][] parseServers(String value) {
        try {
            // Blank or null input skips parsing and falls through to the empty result at the end.
            if (StringUtils.isNotBlank(value)) {
                // Takes the text after the first "[" up to the last "]": "[[a,b],[c]]" gives
                // "[a,b],[c]", while "a,b" without brackets gives an empty string.
                String inBrackts = StringUtils.substringBeforeLast(StringUtils.substringAfter(
                        value, "["), "]");
                // No brackets: "a.com, 'b.com'" becomes the single group {"a.com","b.com"}.
                if (StringUtils.isEmpty(inBrackts)) {
                    String[] servers = value.split(",");
                    for (int i = 0; i < servers.length; i++) {
                        servers[i] = normalizeString(servers[i]);
                    }
                    return new String[][]{servers};
                }
                // One level of brackets: "[x,y]" gives the single group {"x","y"}.
                if (!StringUtils.contains(inBrackts, "[")) {
                    String[] servers = inBrackts.split(",");
                    for (int i = 0; i < servers.length; i++) {
                        servers[i] = normalizeString(servers[i]);
                    }
                    return new String[][]{servers};
                }
                // Nested brackets: each inner [...] is one CDN, so "[a,b],[c]" gives
                // {{"a","b"},{"c"}}.
                String[] cdns = StringUtils.substringsBetween(inBrackts, "[", "]");
                String[][] rs = new String[cdns.length][];
                for (int i = 0; i < cdns.length; i++) {
                    String cdn = cdns[i];
                    String[] servers = cdn.split(",");
                    for (int j = 0; j < servers.length; j++) {
                        servers[j] = normalizeString(servers[j]);
                    }
                    rs[i] = servers;
                }
                return rs;
            }
        } catch (RuntimeException e) {
            // The raw input is logged with the error, then the exception is rethrown so the
            // caller's own catch chooses the fallback.
            LOGGER.error("Error when parse servers configuration:" + value, e);
            throw e;
        }
        return new String[0][0];
    }

}
