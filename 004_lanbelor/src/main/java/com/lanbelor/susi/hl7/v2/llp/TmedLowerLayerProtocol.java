/*
 * Hands HAPI's connection handling the Tmed reader and writer, and every reader and writer it
 * returns shares the STL logger given at construction.
 */
package com.lanbelor.susi.hl7.v2.llp;

import ca.uhn.hl7v2.llp.HL7Reader;
import ca.uhn.hl7v2.llp.HL7Writer;
import ca.uhn.hl7v2.llp.LLPException;
import ca.uhn.hl7v2.llp.LowerLayerProtocol;

import com.lanbelor.translog.log.msg.STL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Low Layer Protocol for Japanese extensions.
 */
public class TmedLowerLayerProtocol extends LowerLayerProtocol {

    private STL stl = null;

    public TmedLowerLayerProtocol(STL stl) {
        this.stl = stl;

    }

    @Override
    public HL7Reader getReader(InputStream input) throws LLPException {
        // An IOException from the constructor becomes an LLPException that keeps the original
        // message and stack trace but not the exception as its cause.
        try {
            return new TmedLLPReader(input, stl);
        } catch (IOException e) {
            String error = "Can't create TmedLLPReader with the given input stream: " + e.getMessage();
            LLPException ex = new LLPException(error);
            ex.setStackTrace(e.getStackTrace());
            throw ex;
        }
    }

    @Override
    public HL7Writer getWriter(OutputStream output) throws LLPException {
        try {
            return new TmedLLPWriter(output, stl);
        } catch (IOException e) {
            String error = "Can't create TmedLLPWriter with the given output stream: " + e.getMessage();
            LLPException ex = new LLPException(error);
            ex.setStackTrace(e.getStackTrace());
            throw ex;
        }
    }

}
