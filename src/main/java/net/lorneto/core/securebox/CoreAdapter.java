/*
 * Contract a core implementation provides: start or reload from a JSON config, close, pause and
 * wake, network and screen-state updates, capability and transport queries, and a per-group URL
 * test.
 */
package net.lorneto.core.securebox;

/**
 * CoreAdapter adapter of core
 */
public interface CoreAdapter {
    String name();

    void startOrReload(String configJSON, String groupSlug, String appState);

    void closeService();

    void pause();

    void wake();

    void wakeNow();

    void resetNetwork();

    void recordScreenState(boolean interactive);

    void updateWIFIState();

    String capabilitiesJSON();

    boolean supportsTransport(String alpn, String transport);

    int urlTest(String groupSlug);
}
