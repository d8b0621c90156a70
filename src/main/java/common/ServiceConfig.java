/*
 * A singleton that resolves the base URL of a service.
 */
package common;

/**
 * Where the maker's services are. The base URL is the system property ppball.service.url, by
 * default a server on this machine.
 */
public final class ServiceConfig {
    public static final String SERVICE_URL_PROPERTY = "ppball.service.url";
    private static final String DEFAULT_SERVICE_URL = "http://localhost:8080";
    private static final ServiceConfig instance = new ServiceConfig();

    public enum Service {
        UpdateService
    }

    private ServiceConfig() {
    }

    public static ServiceConfig getInstance() {
        return instance;
    }

    public String getServiceUrl(Service service) {
        // The property is read on every call, so setting it later changes the result.
        return System.getProperty(SERVICE_URL_PROPERTY, DEFAULT_SERVICE_URL);
    }
}
