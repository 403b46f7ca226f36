package com.lanbelor.audit.client.conc;

import com.lmax.disruptor.EventFactory;

/**
 * 
 *         Fills the Disruptor ring with empty, reusable AuditEvents
 * 
 */
public class AuditEventFactory implements EventFactory<AuditEvent> {

	@Override
	public AuditEvent newInstance() {
		return new AuditEvent();
	}
}
