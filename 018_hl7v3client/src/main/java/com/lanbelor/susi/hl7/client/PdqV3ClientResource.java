/*
 * Stand-in for the maker's service framework ("susi"): a PDQ supplier client from the configuration
 * (element PdqV3ClientResource, see V3ClientResource).
 */
package com.lanbelor.susi.hl7.client;

import com.lanbelor.hl7v3.clients.PdqV3Consumer;

public class PdqV3ClientResource extends V3ClientResource<PdqV3Consumer> {
	private static final long serialVersionUID = 1L;

	@Override
	protected PdqV3Consumer newConsumer() {
		return new PdqV3Consumer();
	}
}
