/*
 * Process-wide registry of providers keyed by class name; the concurrent map allows registering
 * and looking up from different threads.
 */
package cn.belvanex.air.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ProviderFactory {
    private static final Map<String, ProviderConfig> PROVIDERS = new ConcurrentHashMap<>();

    private ProviderFactory() {
    }

    public static void register(ProviderConfig providerConfig) {
        // A second config with the same class name replaces the first.
        PROVIDERS.put(providerConfig.getClazzName(), providerConfig);
    }

    public static boolean contains(String clazzName) {
        return PROVIDERS.containsKey(clazzName);
    }

    public static ProviderConfig getProvider(String clazzName) {
        return PROVIDERS.get(clazzName);
    }
}
