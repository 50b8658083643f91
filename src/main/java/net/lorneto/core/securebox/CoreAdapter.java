package net.lorneto.core.securebox;

/**
 * CoreAdapter adapter of core
 */
public interface CoreAdapter {
    String name();

    /**
     * The same call covers both the first start and a reload with new configuration content.
     */
    void startOrReload(String options, String name, String configContent);

    void closeService();

    void pause();

    void wake();

    void wakeNow();

    void resetNetwork();

    void recordScreenState(boolean interactive);

    void updateWIFIState();

    String capabilitiesJSON();

    boolean supportsTransport(String profileNetwork, String key);

    int urlTest(String password);
}
