package fi.garvetro.service.entity;

/**
 * The state of a scan run.
 */
public enum State {
    STARTED,
    FINISHED,
    ERROR
}
