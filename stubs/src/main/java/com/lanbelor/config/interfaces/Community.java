/*
 * Stand-in for the maker's configuration interfaces: a community with its PIX manager and PDQ supplier.
 */
package com.lanbelor.config.interfaces;

public interface Community {
	String communityID();

	WSE pixManagerWSE();

	WSE pdqSupplierWSE();
}
