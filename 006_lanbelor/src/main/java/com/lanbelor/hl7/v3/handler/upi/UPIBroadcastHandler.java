/*
 * Polls an inbox directory for broadcast XML files, unmarshals each into a Broadcast, passes it to
 * processBroadcast and moves the file into a processed directory. classLoaded has to run before
 * execute, because it looks up the PIX and PDQ client resources and both directories. It fails if
 * either resource or the inbox is missing. A file that fails processing is kept under a "failed_"
 * prefix, and files whose names do not match the pattern are left in the inbox.
 */
package com.lanbelor.hl7.v3.handler.upi;

import ch.ech.xmlns.ech_0215._1.Broadcast;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.susi.core.service.daemon.DaemonTransactionInstance;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.hl7.client.PdqV3ClientResource;
import com.lanbelor.susi.hl7.client.PixV3ClientResource;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.upi.client.MarshallerProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class UPIBroadcastHandler extends SusiHandlerExecutionCallBack<DaemonTransactionInstance> {

    private File inboxDir = null;

    private File processedDir = null;

    private PixV3ClientResource pixClientResource = null;

    private PdqV3ClientResource pdqClientResource = null;

    private Domain epdDomain = null;

    @Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();
        // The resource is looked up by the name "pixEndpoint" on the handler's filter. A resource
        // of another type under that name fails the cast with a ClassCastException.
        pixClientResource = (PixV3ClientResource)handler().filter().resource("pixEndpoint");
        if (pixClientResource == null)
            throw new CodeSystemException("The PIX Endpoint should not be NULL!");
        pdqClientResource = (PdqV3ClientResource)handler().filter().resource("pdqEndpoint");
        if (pdqClientResource == null)
            throw new CodeSystemException("The PDQ Endpoint should not be NULL!");
        // The configured attribute value is used as given, so a relative path resolves against the
        // process working directory.
        final String dir =  handler().getAttrVal("inboxDir");
        this.inboxDir = new File(dir);
        if (!this.inboxDir.exists()) {
            throw new CodeSystemException("The Inbox Directory doesn't exist!");
        }
        // Unlike the inbox, the processed directory is optional and is created on demand together
        // with any missing parent directories.
        this.processedDir = new File(handler().getAttrVal("processedDir"));
        if (!this.processedDir.exists())
            this.processedDir.mkdirs();
    }

    @Override
    public HandlerTerminationCondition execute(DaemonTransactionInstance trans) throws SException {
        trans.stl().info("UPIBroadcastHandler.execute: Searching for Broadcast Messages");
        // This is a snapshot of the inbox taken at call time, so files that arrive during the loop
        // are picked up on the next execute call.
        final File[] files = inboxDir.listFiles();
        trans.stl().info("UPIBroadcastHandler.execute: " + files.length + " Files Found");
        for (File file : files) {
            trans.stl().info("UPIBroadcastHandler.execute: Processing File: " + file.getAbsolutePath());
            // The match is case-sensitive: "data_42.xml" is processed, but "Data_42.xml" and
            // "data_42.XML" are only logged and stay in the inbox.
            if (file.getName().startsWith("data") && file.getName().endsWith(".xml")) {
                trans.stl().info("UPIBroadcastHandler.execute: File, " + file.getName() + ", Of Type XML/DATA");
                Broadcast broadcast = null;
                try {
                    // If unmarshalling fails, the error is only logged and broadcast stays null.
                    // The file is then still moved, without the "failed_" prefix.
                    broadcast = (Broadcast)MarshallerProvider.getUPIUnmarshaller(Broadcast.class).unmarshal(file);
                } catch(final Exception e) {
                    trans.stl().info("UPIBroadcastHandler.execute: File, " + file.getName() + ", does NOT contain broadcast information!");
                }
                // This flag is set only when processBroadcast throws, and it picks the target file
                // name below.
                boolean failed = false;
                if(broadcast != null) {
                    try {
                        processBroadcast(broadcast, trans, pdqClientResource, pixClientResource);
                        trans.stl().info("UPIBroadcastHandler.execute: File, " + file.getName() + ", processed");
                    } catch(final Exception e) {
                        trans.stl().warn("UPIBroadcastHandler.execute: Unable to process File: " + file.getName());
                        trans.stl().addException(STLLevel.WARN, new STLException(e));
                        failed = true;
                    }
                }
                try {
                    // For a processedDir of /srv/done, a failed data_42.xml is moved to
                    // /srv/done/failed_data_42.xml. Files.move without options throws if the
                    // target already exists, and that IOException aborts the remaining files of
                    // this run as an SException.
                    Files.move(file.toPath(), Paths.get(processedDir.getAbsolutePath() + File.separator + (failed ? "failed_" : "") +  file.getName()));
                } catch(final IOException ex) {
                    throw new SException(SExceptionInfoHl7V3Server.V3ProcessingFailed, ex.getMessage(), handler().buildCfgHierarchyInfo(), ex);
                }
            }
        }
        return HandlerTerminationCondition.CONTINUE;
    }

    /**
     * The method is static and gets both client resources as arguments instead of reading the
     * fields. A null broadcast or null content does nothing, and each of the three content
     * sections is null-checked before it is touched.
     */
    private static void processBroadcast(final Broadcast broadcast, final DaemonTransactionInstance trans, final PdqV3ClientResource pdqV3ClientResource, PixV3ClientResource pixV3ClientResource) {
        if(broadcast != null && broadcast.getContent() != null) {
            if (broadcast.getContent().getCancellationOfSPID() != null) {
                for(Broadcast.Content.CancellationOfSPID spid : broadcast.getContent().getCancellationOfSPID()) {
                }
            }
            if (broadcast.getContent().getInactivationOfSPID() != null) {
            }
            if (broadcast.getContent().getMultipleActiveSPIDs() != null) {
            }
        }
    }
}
