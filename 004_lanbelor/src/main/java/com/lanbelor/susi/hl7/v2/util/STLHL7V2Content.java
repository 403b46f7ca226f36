/*
 * Carries an HL7 v2 message as STL log content and links the log's context IDs with the message's
 * MSH-14-1 field. For the two request handlings, add() indexes the control ID. It then either
 * reads the context from an incoming message or stamps an outgoing one with the context plus a new
 * sub-reference. addSubTransactionMarker reports that sub-reference, so it does something only
 * after add() has run for a client request. write() produces the bytes STL stores, in XML or pipe
 * form as the STL configuration decides.
 */
package com.lanbelor.susi.hl7.v2.util;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultXMLParser;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLContentTypes;
import com.lanbelor.translog.log.obj.STLLevel;

import java.util.UUID;

public class STLHL7V2Content extends STLContent<Message> {
    /**
     * RESPONSE and ONLY_LOG skip everything in add(); only the two request kinds index the control
     * ID, touch the STL context or change MSH-14-1.
     */
    public enum STLHL7V2ContentHandling {
        SERVER_REQUEST,
        CLIENT_REQUEST,
        RESPONSE,
        ONLY_LOG
    }

    private STLHL7V2ContentHandling contentHandling = null;
    /**
     * Set only by add() in CLIENT_REQUEST mode, and null otherwise.
     */
    private String subsequentContextRef = null;

    public STLHL7V2Content(Message content, String description, STLHL7V2ContentHandling contentHandling) {
        super(content, description);
        this.contentHandling = contentHandling;
    }

    /**
     * Returns null in every case; its effects fall on the STL and, for client requests, on the
     * message itself.
     */
    public String add(STL stl, STLLevel level) {
        boolean trace = stl.shouldLog().trace();
        if (contentHandling == STLHL7V2ContentHandling.RESPONSE || contentHandling == STLHL7V2ContentHandling.ONLY_LOG) {
            if (trace) {
                stl.trace("STLHL7V2Content handling is RESPONSE or ONLY_LOG - do not handle message context");
            }
        } else {
            if (trace) {
                stl.trace("STLHL7V2Content - start to handle message context - existing contextID is :" + stl.contextID() + ", contextRefID is :" + stl.contextRefID());
            }
            // try to read the controlID (MSH-10-1) - we index this in STL
            Terser terser = new Terser(getContent());
            try {
                // The control ID is indexed so the logged transaction can be found by it.
                String msgId = terser.get("/MSH-10-1");
                stl.addIndexIDs(msgId);
            } catch (HL7Exception e) {
                stl.error("unable to read messageID from MSH-10-1", e);
            }
            // The context ID taken is the one STL already holds, else the first comma-separated
            // part of MSH-14-1, else a new random UUID; for example, with no STL context and
            // MSH-14-1 "abc,def", the result is abc.
            String contextID = stl.contextID();
            try {
                String[] mshContext = null;
                String mshContextValue = terser.get("/MSH-14-1");
                if (mshContextValue != null) {
                    mshContext = mshContextValue.split(",");

                }
                if (contextID == null) {
                    if (mshContext != null) {
                        // server side set the contextID
                        contextID = mshContext[0];
                    } else {
                        contextID = UUID.randomUUID().toString();
                    }
                }

                // The outgoing message is changed in place, with MSH-14-1 becoming the context ID
                // plus the new reference, for example "abc,<uuid>", which the server branch below
                // splits again.
                if (contentHandling == STLHL7V2ContentHandling.CLIENT_REQUEST) {
                    // create a new subsequentContextRef
                    subsequentContextRef = UUID.randomUUID().toString();
                    String fullContext = contextID + "," + subsequentContextRef;
                    // add the context (old context + subsequentContext ref)
                    if (stl.contextID() == null) {
                        // no contextID set yet - take over the one determined above
                        stl.notice("NO context ID available but subsequentRequest is true - did the receiver not use the STLV2ContentMessage ?");
                        stl.contextID(contextID);
                    }
                    terser.set("/MSH-14-1", fullContext);
                    if (trace) {
                        stl.trace("STLHL7V2Content handling CLIENT_REQUEST - new fullContext is :" + fullContext);
                    }
                } else {
                    // server side maybe we needs to set the contextID and the contextRef
                    stl.contextID(contextID);
                    // An existing contextRefID is kept; otherwise the second part of MSH-14-1 is
                    // used, so "abc,def" gives def, while a value with one part leaves it unset.
                    if (stl.contextRefID() == null) {
                        if (mshContext != null && mshContext.length > 1) {
                            stl.contextRefID(mshContext[1]);
                        }
                    }
                    if (trace) {
                        stl.trace("STLHL7V2Content handling SERVER_REQUEST - contextID is :" + contextID + ", contextRefID is :" + stl.contextRefID());
                    }
                }
            } catch (HL7Exception e) {
                // A failure reading or writing MSH-14-1 is only logged, and add() still completes.
                stl.error("unable to read contextID from MSH-14-1", e);
            }
        }
        return null;
    }

    public void addSubTransactionMarker(STL stl) {
        if (subsequentContextRef != null) {
            stl.addSubTransactionMarker(subsequentContextRef);
        }
    }

    @Override
    protected byte[] write(STL stl) {
        byte[] ret = null;

        try {
            // XML form is used only when an STL configuration exists and asks for it; in both
            // forms the bytes use the platform default charset.
            if (stl.cfg() != null && stl.cfg().isHl7v2XmlParser()) {
                ret = new DefaultXMLParser().encode(getContent()).getBytes();
            } else {
                ret = new PipeParser().encode(getContent()).getBytes();
            }
        } catch (HL7Exception e) {
            // If XML encoding fails the pipe form is tried, and if encoding still fails the error
            // text itself becomes the logged bytes, so the log entry still gets content.
            stl.warn("An Error Occured When encoding HL7v2 Message." + e.getMessage());
            if (stl.cfg() != null && stl.cfg().isHl7v2XmlParser()) {
                try {
                    ret = new PipeParser().encode(getContent()).getBytes();
                } catch (HL7Exception e1) {
                    stl.warn("An Error Occured When encoding HL7v2 Message." + e1.getMessage());
                    ret = ("An Error Occured When encoding HL7v2 Message." + e1.getMessage()).getBytes();
                }
            } else {
                ret = ("An Error Occured When encoding HL7v2 Message." + e.getMessage()).getBytes();
            }
        }
        return ret;
    }

    @Override
    public Message read(byte[] out) {
        // Logged bytes are never turned back into a Message; every call throws.
        throw new RuntimeException("read not impl in STLV2ContentMessage");
    }

    @Override
    public String getType() {
        return STLContentTypes.Hl7V2.name();
    }

}
