package fi.garvetro.service.entity;

/**
 * How the user rates a DNS server. Servers seen for the first time are UN_CLASSIFIED.
 */
public enum Classification {
    NOT_TRUSTED,
    UN_CLASSIFIED,
    TRUSTED
}
