package jp.jalrorio.poca.clocksync.provider;

/**
 * Result of one query of a time provider.
 */
public interface TimeProviderListener {
    /**
     * @param offset accurate time minus the system clock, in milliseconds
     */
    void onSuccess(long offset);

    void onFailure(Exception e);
}
