package app.support;

/**
 * Server addresses. They start from the "synera.server" setting and can be changed at run time.
 */
public class ApiConfig {
    public static String BASE_URL = System.getProperty("synera.server", "http://127.0.0.1:8765/");
    public static String apiUrl = BASE_URL + "api/";
    public static String loginBaseUrl = BASE_URL;
    public static String PRIMARY = apiUrl;
    public static String GCM = apiUrl;
}
