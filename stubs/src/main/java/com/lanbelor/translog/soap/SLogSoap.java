/*
 * Stand-in for the maker's transaction log library (outside code): a transaction log for SOAP
 * transactions, written like SLog.
 */
package com.lanbelor.translog.soap;

import com.lanbelor.translog.log.msg.SLog;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;

public class SLogSoap extends SLog implements STLSoap {

	public SLogSoap(STLType type, STLDevice device, STLActor actor, STLActorInstance instance, STLAction action) {
		super(type, device, actor, instance, action);
	}
}
