package com.lanbelor.hl7v3.audit.creator;

import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.dicomsupp95.Audit;
import com.lanbelor.hl7v3.messages.IHEActor;

import java.util.Collections;
import java.util.List;

/**
 * The Application Activity audit of an actor's start or stop: the application (the actor, with
 * this process id and machine address).
 */
public class ActorStartStopAuditCreator extends AuditMessageCreator {

	private final boolean start;

	public ActorStartStopAuditCreator(boolean start, String auditSourceId, IHEActor actor) {
		super(auditSourceId, false, actor, null);
		this.start = start;
	}

	@Override
	public List<Audit> getAudits(long millis) {
		AuditBuilder audit = new AuditBuilder(millis, "110100", "Application Activity", "E", start ? "110120" : "110121",
				DCM, start ? "Application Start" : "Application Stop");
		audit.participant("110150", "Application", false, actor.actorName, AuditLib.processId(), AuditLib.hostAddress());
		return Collections.singletonList(audit);
	}
}
