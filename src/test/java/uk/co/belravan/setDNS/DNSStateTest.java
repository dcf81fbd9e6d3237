/*
 * Checks DNSState's equality and DHCP rules on states built by adding nameservers in order.
 */
package uk.co.belravan.setDNS;

import static org.junit.Assert.*;

import org.junit.Test;

public class DNSStateTest {
	private static DNSState state(String... nameservers) {
		DNSState s = new DNSState();
		for (String ns : nameservers)
			s.addNameserver(ns);
		return s;
	}

	@Test
	public void anAbsentSecondServerEqualsAnEmptyOneAndSearchIsIgnored() {
		// An empty second server and a missing one both read as "" through get, and the search
		// list is not compared.
		DNSState withSearch = state("8.8.8.8", "");
		withSearch.setDNSSearch("corp.example");
		assertEquals(state("8.8.8.8"), withSearch);
		assertNotEquals(state("8.8.8.8", "8.8.4.4"), state("8.8.8.8"));
	}

	@Test
	public void emptyOrZeroFirstServerStandsForDhcp() {
		assertTrue(state("0.0.0.0", "0.0.0.0").useDHCP());
		assertTrue(state("").useDHCP());
		assertFalse(state().isSet());
		assertTrue(state("8.8.8.8").isSet());
	}
}
