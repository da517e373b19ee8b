package de.dalnovan.sisframework.gpl.connectionmanager;

/**
 * Values reported through onSISConnectionManagerExponentialBackoffAction.
 */
public enum SISConnectionManagerExponentialBackoffAction {
    /**
     * backoff interval was slowed down
     */
    SLOWDOWN,
    /**
     * backoff interval was sped up
     */
    SPEEDUP,
    /**
     * backoff interval was limited
     */
    LIMIT,
    /**
     * backoff interval is at normal value
     */
    NORMAL
}
