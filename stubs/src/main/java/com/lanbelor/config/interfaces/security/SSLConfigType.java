/*
 * Stand-in for the maker's configuration interfaces: the side of a TLS connection an endpoint's SSL
 * configuration is for.
 */
package com.lanbelor.config.interfaces.security;

public enum SSLConfigType {
	Client
}
