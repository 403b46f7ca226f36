package com.lanbelor.hl7v3.ws.interfaces;

import java.util.List;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.ED;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.TS;

/** Implemented (via -Xinheritance) by every generated interaction root class. */
public interface Message {
    II getId();
    void setId(II value);
    TS getCreationTime();
    II getInteractionId();
    CS getProcessingCode();
    List<ED> getAttachmentText();
    Sender getSender();
    List<? extends Receiver> getReceiver();
    /** MCCI_IN000002UV01 has no controlActProcess: it inherits this default. */
    default ControlActProcess getControlActProcess() { return null; }
}
