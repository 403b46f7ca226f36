package com.lanbelor.susi.hl7.v2.llp;

import ca.uhn.hl7v2.llp.HL7Reader;
import ca.uhn.hl7v2.llp.LLPException;
import ca.uhn.hl7v2.llp.LowerLayerProtocol;

import com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl;
import com.lanbelor.translog.log.msg.STL;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

/**
 * A reader class for handling the JP extension of the lower layer protocol.
 */

public class TmedLLPReader implements HL7Reader {

    private BufferedInputStream inputstream; // where the stream will be read
    private STL stl;
    private int blocksize = 2 * 1024; //Default blocksize

    public TmedLLPReader(InputStream in, STL stl) throws IOException {
        this.stl = stl;
        setInputStream(in);
    }

    public TmedLLPReader(InputStream in, STL stl, int blocksize) throws IOException {
        this.stl = stl;
        this.blocksize = blocksize;
        setInputStream(in);
    }

    public synchronized void setInputStream(InputStream in) throws IOException {
        this.inputstream = new BufferedInputStream(in);
    }

    /**
     * Reads the message and decodes the byte array read from the reader into a
     * String object. Returns null when no byte came within the socket timeout; a closed socket or
     * the end of the stream before a message throws a SocketException, as HAPI's own readers do,
     * so that HAPI's receiver ends and closes the connection.
     *
     * @see ca.uhn.hl7v2.llp.HL7Reader#getMessage()
     */
    @Override
    public synchronized String getMessage() throws LLPException, IOException {
        stl.startPart(this.getClass(), "readMessage");
        try {
            ByteVector byteVector = new ByteVector(this.blocksize);
            boolean end_of_message = false;
            int ch = 0;
            try {
                ch = inputstream.read();
            } catch (SocketException e) {
                stl.trace("TmedLLPReader SocketException on read() attempt.  Socket appears " +
                        "to have been closed: " + e.getMessage());
                throw e;
            } catch (IOException e) {
                stl.trace("TmedLLPReader IOException on read() attempt, no message yet (socket " +
                        "timeout): " + e.getMessage());
                return null;
            }

            stl.trace("TmedLLPReader Starting to read the byte stream.");
            if (ch == -1) {
                stl.trace("TmedLLPReader End of input stream reached.");
                throw new SocketException("End of input stream reached before message starts");
            }

            // first char must be 0x0b
            LowerLayerProtocol.logCharacterReceived(ch);

            if (ch != MllpConstants.START_MESSAGE) {
                if (!SSysCfgImpl.instance().isJPExtensionEnabled()) {
                    String error = "Message violates the minimal lower layer protocol: no start of message indicator " +
                            "(\\u000b) received. Byte received:" +
                            Integer.toString(ch & 0xFF, 16).toUpperCase();
                    LLPException ex = new LLPException(error);
                    throw ex;
                } else {
                    LowerLayerProtocol.logCharacterReceived(ch);
                    byteVector.addElement((byte) ch);
                }
            }

            // read till 0x1c0d
            while (!end_of_message) {
                ch = inputstream.read();
                if (ch == -1) {
                    String error = "Message violates the minimal lower protocol: message terminated without a " +
                            "terminating character ((\\u001c)).";
                    LLPException ex = new LLPException(error);
                    throw ex;
                }
                LowerLayerProtocol.logCharacterReceived(ch);

                if (ch == MllpConstants.END_MESSAGE) {
                    ch = inputstream.read();
                    if (ch >= 0) {
                        LowerLayerProtocol.logCharacterReceived(ch);
                    }
                    if (ch != MllpConstants.LAST_CHARACTER) {
                        String error = "Message violates the minimal lower protocol: message terminator not followed by" +
                                " a return character.";
                        LLPException ex = new LLPException(error);
                        throw ex;
                    } else {
                        end_of_message = true;
                        stl.trace("TmedLLPReader End of stream.");
                    }
                } else {
                    byteVector.addElement((byte) ch);
                }
            }

            return new TmedLLPDecoder(stl).decode(byteVector.getarray());

        } catch (SocketException e) {
            throw e;
        } catch (Exception e) {
            // every other exception, runtime ones included, is wrapped into an LLPException
            LLPException eb = new LLPException(e.getMessage(), e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        } finally {
            stl.stopActPart();
        }
    }

    /* (non-Javadoc)
     * @see ca.uhn.hl7v2.llp.HL7Reader#read()
     */
    public synchronized String read() throws LLPException {
        String ret;
        stl.startPart(this.getClass(), "read");
        try {
            ret = readInternal();
        } catch (LLPException e) {
            throw e;
        } catch (IOException e) {
            LLPException eb = new LLPException(e.getMessage(), e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        } finally {
            stl.stopActPart();
        }
        return ret;
    }

    // no stl part
    private synchronized String readInternal() throws LLPException, IOException {
        ByteVector byteVector = new ByteVector(2048);

        int ch = 0;
        try {
            ch = inputstream.read();
        } catch (SocketException e) {
            stl.trace("TmedLLPReader.read(): SocketException on read() attempt.  Socket appears " +
                    "to have been closed: " + e.getMessage());
            return null;
        }

        stl.trace("TmedLLPReader.read(): Starting to read the byte stream.");

        if (ch == -1) {
            stl.trace("TmedLLPReader.read(): End of input stream reached.");
            return null;
        }

        LowerLayerProtocol.logCharacterReceived(ch);

        while (ch != -1) {
            LowerLayerProtocol.logCharacterReceived(ch);

            // add byte to bytevector
            byteVector.addElement((byte) ch);

            ch = inputstream.read();
        }
        stl.trace("TmedLLPReader.read(): End of stream.");

        //use jp lower layer decoder
        return new TmedLLPDecoder(stl).decode(byteVector.getarray());
    }

    @Override
    public synchronized void close() throws IOException {
        if (inputstream != null) {
            inputstream.close();
        }
    }

}
