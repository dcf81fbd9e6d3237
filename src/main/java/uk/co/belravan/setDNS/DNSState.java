/*
 * Describes one DNS setting: up to two nameservers, held in the inherited ns1 and ns2 fields, plus
 * a search list. get turns an absent server into "", and isSet, useDHCP, equals and toString all
 * read through it, so null never reaches a caller.
 */
package uk.co.belravan.setDNS;

import uk.co.belravan.setDNS.receiver.DNS;

/**
 * A DNS setting: the first two nameservers and the search list. A first nameserver that is empty
 * or 0.0.0.0 is not set and stands for the DHCP assigned servers.
 */
public class DNSState extends DNS {
	private String dnsSearch = "";

	public DNSState() {
		super(null, null);
	}

	/**
	 * Fills ns1, then ns2; further nameservers are not kept.
	 */
	public void addNameserver(String nameserver) {
		if (ns1 == null)
			ns1 = nameserver;
		else if (ns2 == null)
			ns2 = nameserver;
	}

	/**
	 * Returns "" for an absent nameserver.
	 */
	public String get(int index) {
		// Any index other than 0 or 1 also yields "".
		String nameserver = index == 0 ? ns1 : index == 1 ? ns2 : null;
		return nameserver == null ? "" : nameserver;
	}

	public void setDNSSearch(String dnsSearch) {
		this.dnsSearch = dnsSearch;
	}

	public String getDNSSearch() {
		return dnsSearch;
	}

	public boolean isSet() {
		return !get(0).equals("") && !get(0).equals("0.0.0.0");
	}

	public boolean useDHCP() {
		return !isSet();
	}

	/**
	 * Compares the first two nameservers only; the search list can't be set without root.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DNSState))
			return false;
		DNSState other = (DNSState) o;
		// Because absent servers read as "", a missing second server equals an empty one.
		return get(0).equals(other.get(0)) && get(1).equals(other.get(1));
	}

	@Override
	public String toString() {
		return get(0) + ", " + get(1);
	}
}
