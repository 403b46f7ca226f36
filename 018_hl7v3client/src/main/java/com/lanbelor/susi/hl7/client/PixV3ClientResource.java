/*
 * Stand-in for the maker's service framework ("susi"): a PIX manager client from the configuration
 * (element PixV3ClientResource, see V3ClientResource).
 */
package com.lanbelor.susi.hl7.client;

import com.lanbelor.hl7v3.clients.PixV3Consumer;

public class PixV3ClientResource extends V3ClientResource<PixV3Consumer> {
	private static final long serialVersionUID = 1L;

	@Override
	protected PixV3Consumer newConsumer() {
		return new PixV3Consumer();
	}
}
