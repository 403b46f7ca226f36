/*
 * Sends the audit messages produced by one AuditMessageCreator to the audit repository and records
 * progress in the transaction log. audit asks the creator for its audits, passing on the elapsed
 * time it is given. It then sends each audit's owning XML document using the singleton repository
 * client configuration, and any exception is logged as a warning rather than thrown to the caller.
 */
package com.lanbelor.hl7.v3.handler.audit;

import com.lanbelor.audit.client.AuditTrail;
import com.lanbelor.audit.client.AuditTrailException;
import com.lanbelor.audit.client.conc.AuditExceptionHandler;
import com.lanbelor.audit.client.configuration.cs.AuditRepositoryClientConfiguration;
import com.lanbelor.audit.dicomsupp95.Audit;
import com.lanbelor.hl7v3.audit.creator.AuditMessageCreator;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.translog.log.msg.STL;

import java.util.LinkedList;
import java.util.List;

public class AuditCommand
{
	/** The log message. */
	protected STL logMessage = null;
	
	private AuditMessageCreator auditMessageCreator;
	
	/**
	 * Instantiates a new audit command.
	 *
	 * @param message the log message
	 * @param creator the audit message creator
	 */
	public AuditCommand ( STL message,AuditMessageCreator creator) {
		super();
		this.logMessage = message;
		this.auditMessageCreator=creator;
	}
	
	/**
	 * millis is handed unchanged to the creator; callers pass the time elapsed since their own
	 * start.
	 */
	public void audit(long millis) 
	{
		try 
		{
			if (auditMessageCreator != null) 
			{
				List<Audit> audits = auditMessageCreator.getAudits(millis);
				if(audits!=null && audits.size()>0)
				{
					logMessage.info( CommandUtils.currentTime() + "[OK] Sending " + audits.size() + " Audits:" );
					long start = System.currentTimeMillis();
						AuditRepositoryClientConfiguration conf = AuditRepositoryClientConfiguration.getInstance ( );
						for(Audit audit:audits)
						{
							// When the configuration asks for exceptions, errors reported to the
							// handler by the time send returns are collected. The last one is
							// rethrown, which stops the remaining audits and ends in the warning
							// below.
							if(conf.isIsthrowexception()) {
						    	LinkedList<Throwable> listExceptions = new LinkedList<Throwable>();
						    	AuditTrail.getInstance().send(audit.getXML().getOwnerDocument(), conf, new AuditExceptionHandler() {
									@Override
	        						public void setException(Exception exception) throws AuditTrailException {
										// This callback only prints the stack trace; it does not
										// add to the collected list.
										exception.printStackTrace();
									}		
									
				                    @Override
				                    public void handleException(Throwable ex) {
				                    	listExceptions.add(ex);
				                    }
				                });
						    	
						    	if(!listExceptions.isEmpty()) throw new Exception(listExceptions.getLast()); 
						    	
						    } else {
						    	AuditTrail.getInstance ( ).send ( audit.getXML ( ).getOwnerDocument ( ), conf );
						    }
							
						}
			
					logMessage.info( CommandUtils.currentTime() + "[OK] Sending Audits took " + (System.currentTimeMillis()-start) + " ms" );
				}
			}
			 
		} catch ( final Exception e ) {
		    this.logMessage.warn( CommandUtils.currentTime() + ":[WARN] An Error occured when sending Audits", e );
		}
		
	}

}
