/*
 * Stand-in for the maker's transaction log library (outside code): the log of one transaction
 * (text entries by level, parts, context ids, index ids, contents and exceptions).
 */
package com.lanbelor.translog.log.msg;

import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;

public interface STL {

	void trace(String text);
	void debug(String text);
	void info(String text);
	void notice(String text);
	void warn(String text);
	void warn(String text, Throwable e);
	void error(String text);
	void error(String text, Throwable e);
	void error(String text, String details);
	void log(STLLevel level, String text);
	void log(STLLevel level, Throwable e);
	void log(STLLevel level, STLException e);

	STLShouldLog shouldLog();

	void startPart(Class<?> clazz, String name);
	void stopActPart();

	String contextID();
	void contextID(String contextID);
	String contextRefID();
	void contextRefID(String contextRefID);
	void addIndexIDs(String... ids);
	void addPatID(String patID);
	void addSubTransactionMarker(String ref);

	void addException(STLLevel level, STLException e);
	void addContent(STLLevel level, STLContent<?> content);
	void addRequestContent(STLContent<?> content);
	void addResponseContent(STLContent<?> content);

	STLCfg cfg();

	void commit() throws Exception;
	void commitCatched();

	// parts by name with a note, the open part and what it does, properties, and trace of several items
	void startPart(String name, String info);
	com.lanbelor.translog.log.obj.STLPart getActPart();
	com.lanbelor.translog.log.obj.STLIdent getActIdent();
	void addProp(String name, String value);
	void trace(Object[] items);

	/** When the log was created, in milliseconds since the epoch. */
	com.lanbelor.translog.log.obj.STLValue<Long> getCreaDate();

	// the log's own id, and the actor instance and action it was opened for
	com.lanbelor.translog.log.obj.STLValue<String> getID();
	com.lanbelor.translog.log.obj.STLActorInstance getActorInstance();
	com.lanbelor.translog.log.obj.STLAction getAction();
	void addValue(com.lanbelor.translog.log.obj.StringValue value);
}
