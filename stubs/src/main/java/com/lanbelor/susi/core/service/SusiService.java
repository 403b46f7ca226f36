/*
 * Stand-in for the maker's service framework ("susi"): a service the host serves.
 */
package com.lanbelor.susi.core.service;

public interface SusiService {
	String getKey();
}
