/*
 * Holds a DNS provider's name and two server addresses. The SerializedName keys map these fields
 * to JSON names for Gson.
 */
package com.garveren.browser.service;

import com.google.gson.annotations.SerializedName;

public class DnsBean {
    @SerializedName("dnsName")
    public String dnsName;

    @SerializedName("dnsIp")
    public String dnsIp;

    @SerializedName("dnsIp1")
    public String dnsIp1;

    public DnsBean() {
    }

    public DnsBean(String dnsName, String dnsIp, String dnsIp1) {
        this.dnsName = dnsName;
        this.dnsIp = dnsIp;
        this.dnsIp1 = dnsIp1;
    }
}
