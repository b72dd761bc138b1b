/*
 * Checked exception that sendProbe throws when a probe hostname resolves to an address.
 */
package fi.garvetro.service;

public class DNSException extends Exception {
}
