/*
 * Makes message control IDs through one shared instance. By default an ID is built from this
 * server's ident number and a random draw; otherwise HAPI's own MessageIDGenerator supplies it.
 */
package com.lanbelor.susi.hl7.v2.util;

import ca.uhn.hl7v2.util.MessageIDGenerator;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHL7V2Server;
import com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl;
import com.lanbelor.generalpurpose.utils.id.Hl7IDGenerator;

import java.util.Random;

public class Hl7V2MsgIDGenerator extends Hl7IDGenerator {
    private Random random = new Random();
    /**
     * Without a serverIdentNumber property a value from 0 to 998 is drawn once per instance; a
     * non-numeric property makes parseInt throw while the class initialises.
     */
    private int ident = Integer.parseInt(SSysCfgImpl.instance().getProp("serverIdentNumber", random.nextInt(999)+""));
    /**
     * The flag defaults to true when the property is absent; only the text true, in any case,
     * turns it on.
     */
    private boolean useSpiritMsgIDGenerator = Boolean.parseBoolean(SSysCfgImpl.instance().getProp("useSpiritMsgIDGenerator", "true"));

    /**
     * Created during class initialisation, so both settings are read from SSysCfgImpl once, when
     * the class is first used.
     */
    private static Hl7V2MsgIDGenerator instance = new Hl7V2MsgIDGenerator();

    public static Hl7V2MsgIDGenerator instance() {
        return instance;
    }


    public String createNewMsgID() throws SException {

        try {
            // The draw ranges from 0 to 9999998, so the seven padded digits never reach 9999999.
            if (useSpiritMsgIDGenerator) {
                // The ident is joined to seven random digits (zero-padded) as decimal text. For example,
                // ident 42 and draw 1234567 give 421234567, which is then parsed as a long.
                return generateNewID(toHarryHEX(36, Long.parseLong(ident + String.format("%07d", random.nextInt(9999999)))), 6, 20, true, false);
            } else {
                return MessageIDGenerator.getInstance().getNewID();
            }
        } catch (Exception e1) {
            // A failure from either generator is reported as an SException with the
            // UnableToCreateMsgID code.
            throw new SException(SExceptionInfoHL7V2Server.UnableToCreateMsgID, e1.getMessage(), "Hl7V2MsgIDGenerator", e1);
        }
    }
}
