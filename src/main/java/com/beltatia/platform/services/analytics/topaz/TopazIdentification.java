/*
 * Immutable holder for an install's activation date, first install id and current install id,
 * passed to init and from there to the new LocalyticsSession.
 */
package com.beltatia.platform.services.analytics.topaz;

public class TopazIdentification {
    /**
     * All three are set once in the constructor and returned exactly as given; nothing is checked,
     * so any of them may be null.
     */
    private final String activationDate;

    private final String firstInstallId;

    private final String currentInstallId;

    /**
     * Identifiers of an install.
     *
     * @param activationDate activation date.
     * @param firstInstallId id of the first install.
     * @param currentInstallId id of the current install.
     */
    public TopazIdentification(String activationDate, String firstInstallId, String currentInstallId) {
        this.activationDate = activationDate;
        this.firstInstallId = firstInstallId;
        this.currentInstallId = currentInstallId;
    }

    public String getActivationDate() {
        return activationDate;
    }

    public String getCurrentInstallId() {
        return currentInstallId;
    }

    public String getFirstInstallId() {
        return firstInstallId;
    }
}
