/*
 * Stand-in for the maker's transaction log library (outside code): the transaction log of a SOAP
 * transaction.
 */
package com.lanbelor.translog.soap;

import com.lanbelor.translog.log.msg.STL;

public interface STLSoap extends STL {
}
