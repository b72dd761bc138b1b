/*
 * One entry per DNS server that the lookup service reports, filled from JSON. query becomes
 * Server.name, and country and isp are shown on the result screen.
 */
package fi.garvetro.service;

import java.io.Serializable;

public class DnsLeakTestResult implements Serializable {
    public String query;
    public String status;
    public String country;
    public String countryCode;
    public String region;
    public String regionName;
    public String city;
    public String zip;
    public Double lat;
    public Double lon;
    public String timezone;
    public String isp;
    public String org;
    public String as;
}
