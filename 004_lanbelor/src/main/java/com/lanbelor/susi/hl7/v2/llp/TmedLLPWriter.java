/*
 * Frames outgoing HL7 v2 messages for the lower layer protocol on one output stream. The byte
 * encoding comes from the message's own MSH segment. writeMessage frames the text with the start
 * byte, the end byte and the carriage return; the start byte is left out when the JP extension is
 * on. write sends the text with no frame bytes. Both methods open an STL part with startPart and
 * close it in finally, and rewrap any failure as an LLPException; being synchronized, two writes
 * on one writer never interleave.
 */
package com.lanbelor.susi.hl7.v2.llp;

import ca.uhn.hl7v2.llp.HL7Writer;
import ca.uhn.hl7v2.llp.LLPException;

import com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl;
import com.lanbelor.translog.log.msg.STL;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

/**
 * A writer for the lower layer protocol; with the JP extension enabled the
 * start of message byte is left out.
 */
public class TmedLLPWriter implements HL7Writer {

    /**
     * Set by setOutputStream; both write methods and close use whatever stream is set at call
     * time.
     */
    OutputStream myOutputStream;
    private STL stl;


    /**
     * Constructs a new TmedLLPWriter, with the given OutputStream as output
     * sink.
     */
    public TmedLLPWriter(OutputStream outStream, STL stl) throws IOException {
        this.stl = stl;
        this.setOutputStream(outStream);
    }

    @Override
    public synchronized void setOutputStream(OutputStream output)
            throws IOException {
        this.myOutputStream = output;
    }

    @Override
    public synchronized void writeMessage(String msg)
            throws LLPException {
        stl.startPart(this.getClass(), "writeMessage");
        try {

            stl.debug("TmedLLPWriter Starting to write the message - isJPExtensionEnabled :" + SSysCfgImpl.instance().isJPExtensionEnabled());
            //Get the encoding scheme and the charset name :
            String msh = LLPUtil.retrieveMSHFromHL7(msg.getBytes(), stl);
            // The MSH is found in the message bytes taken with the platform default charset, and
            // both the scheme and the charset list are read from that MSH.
            String encodingScheme = LLPUtil.retrieveAlternateCharacterSetHandlingSchemeFromMSH(msh, stl);
            List<String> charsets = LLPUtil.retrieveJavaCharsetFromMSH(msh, stl);
            stl.debug("TmedLLPWrite encoding Message using charsets:" + Arrays.toString(charsets.toArray()));

            stl.debug("encodingScheme :" + encodingScheme + ", charsets :" + charsets);

            // With one charset, or with no scheme, the writer path below is taken and only the
            // first list entry is used; an empty list there makes get(0) throw, which the catch
            // turns into an LLPException.
            if (charsets.size() != 1 && encodingScheme != null) {
                // several charsets: encode with the alternate character set handling scheme
                byte[] bytes = EncodingHandler.encode(msg, charsets, encodingScheme);
                if (!SSysCfgImpl.instance().isJPExtensionEnabled()) {
                    // Frame bytes go straight to the stream next to the already encoded body, so
                    // they pass through no charset conversion.
                    this.myOutputStream.write(MllpConstants.START_MESSAGE);
                }
                this.myOutputStream.write(bytes);
                this.myOutputStream.write(MllpConstants.END_MESSAGE);
                this.myOutputStream.write(MllpConstants.LAST_CHARACTER);
                this.myOutputStream.flush();
            } else {
                Charset charset = Charset.forName(charsets.get(0));
                // The writer is flushed but never closed, because closing it would also close the
                // underlying stream this object keeps.
                BufferedWriter myWriter = new BufferedWriter(
                        new OutputStreamWriter(this.myOutputStream, charset));
                if (!SSysCfgImpl.instance().isJPExtensionEnabled()) {
                    myWriter.write(MllpConstants.START_MESSAGE);
                }
                myWriter.write(msg);
                myWriter.write(MllpConstants.END_MESSAGE);
                myWriter.write(MllpConstants.LAST_CHARACTER);
                myWriter.flush();
            }
            stl.debug("TmedLLPWriter Message flushed (with LLP delimiters).");

        } catch (Exception e) {
            // Every failure is wrapped here, runtime ones included, such as an unknown charset
            // name from Charset.forName; the original stack trace is copied so the log points at
            // the real failure.
            LLPException eb = new LLPException(e.getMessage(), e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        } finally {
            stl.stopActPart();
        }
    }

    /**
     * Sends the message with no frame bytes, encoded only in the first charset named by MSH, and
     * ignores any alternate scheme.
     */
    public synchronized void write(String msg) throws LLPException,
            IOException {
        stl.startPart(this.getClass(), "write");
        try {
            stl.debug("TmedLLPWriter Starting to write the message.");

            String msh = LLPUtil.retrieveMSHFromHL7(msg.getBytes(), stl);
            String charsetString = LLPUtil.retrieveJavaCharsetFromMSH(msh, stl).get(0);
            stl.debug("TmedLLPReader encoding Message using charset:" + charsetString);
            Charset charset = Charset.forName(charsetString);
            BufferedWriter myWriter = new BufferedWriter(
                    new OutputStreamWriter(myOutputStream, charset));

            myWriter.write(msg);
            myWriter.flush();
            stl.debug("TmedLLPWriter Message flushed (without LLP delimiters).");
        } catch (Exception e) {
            LLPException eb = new LLPException(e.getMessage(), e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        } finally {
            stl.stopActPart();
        }
    }

    @Override
    public synchronized void close() throws IOException {

        if (myOutputStream != null) {
            myOutputStream.close();
        }
    }

}
