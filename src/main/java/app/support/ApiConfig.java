/*
 * Server addresses are kept as public static strings, all built at class load from one base
 * address read from a system property, with a local default. rebase rewrites them later by
 * reflection, and values copied out before a rebase keep the old address.
 */
package app.support;

/**
 * Server addresses. They start from the "synera.server" setting and can be changed at run time.
 */
public class ApiConfig {
    public static String BASE_URL = System.getProperty("synera.server", "http://127.0.0.1:8765/");
    /**
     * Static fields start up in textual order, so BASE_URL is already set here.
     */
    public static String apiUrl = BASE_URL + "api/";
    public static String loginBaseUrl = BASE_URL;
    public static String PRIMARY = apiUrl;
    public static String GCM = apiUrl;
    public static String SECONDARY = apiUrl;
    public static String HOME_URL = apiUrl;
    public static String DEFAULT = apiUrl;
    public static String PAYMENT = apiUrl;
    public static String CDN_HOME_URL = BASE_URL + "cdn/";
    public static String UPDATE_URL = BASE_URL + "app/";
    public static String baseUrl = BASE_URL;
    public static String API_URL = apiUrl;
    public static String serverUrl = apiUrl;
    public static String homeUrl = HOME_URL;

    /**
     * Moves every address that starts with from to start with to instead (DebugActivity's
     * apply), so that the app then talks to the server given.
     */
    public static void rebase(String from, String to) {
        // getFields also returns the public fields declared below this method, such as SHOP_URL;
        // fields holding no String are skipped.
        for (java.lang.reflect.Field field : ApiConfig.class.getFields()) {
            try {
                Object address = field.get(null);
                if (address instanceof String && ((String) address).startsWith(from)) {
                    field.set(null, to + ((String) address).substring(from.length()));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
    public static String SHOP_URL = BASE_URL + "shopweb/";
    public static String imageBaseUrl = BASE_URL;
}
