/*
 * Holds a pair of nameserver strings, which are set once and read back through two getters.
 */
package uk.co.belravan.setDNS.receiver;

public class DNS {
	protected String ns1 = null;
	protected String ns2 = null;

	public DNS(String ns1, String ns2) {
		this.ns1 = ns1;
		this.ns2 = ns2;
	}

	public String getDNS1() {
		return this.ns1;
	}

	public String getDNS2() {
		return this.ns2;
	}

}
