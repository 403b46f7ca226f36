/*
 * Stand-in for the maker's transaction log library (outside code): a transaction log that writes
 * its entries to the java.util.logging logger "com.lanbelor.translog" and keeps the transaction's
 * ids in memory. The level threshold comes from the system property com.lanbelor.translog.level
 * (default INFO).
 */
package com.lanbelor.translog.log.msg;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLIdent;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLPart;
import com.lanbelor.translog.log.obj.STLShouldLog;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.translog.log.obj.STLValue;

public class SLog implements STL {

	private static final Logger LOGGER = Logger.getLogger("com.lanbelor.translog");

	private final String id = UUID.randomUUID().toString();
	private final long creaDate = System.currentTimeMillis();
	private final String name;
	private final STLShouldLog shouldLog;
	private final STLCfg cfg = new STLCfg();
	private final Deque<String> parts = new ArrayDeque<>();
	private final Deque<STLPart> actParts = new ArrayDeque<>();
	private final List<String> indexIDs = new ArrayList<>();
	private final List<String> patIDs = new ArrayList<>();
	private final List<String> subTransactionMarkers = new ArrayList<>();
	private String contextID;
	private String contextRefID;
	private final STLActorInstance instance;
	private final STLAction action;

	public SLog(STLType type, STLDevice device, STLActor actor, STLActorInstance instance, STLAction action) {
		this.instance = instance;
		this.action = action;
		name = type + "/" + device + "/" + actor + "/" + instance + "/" + action;
		shouldLog = new STLShouldLog(STLLevel.valueOf(System.getProperty("com.lanbelor.translog.level", "INFO")));
	}

	private static Level julLevel(STLLevel level) {
		switch (level) {
		case ERROR: return Level.SEVERE;
		case WARN: return Level.WARNING;
		case NOTICE:
		case INFO: return Level.INFO;
		case DEBUG: return Level.FINE;
		default: return Level.FINER;
		}
	}

	private void write(STLLevel level, String text, Throwable e) {
		if (!shouldLog.shouldLog(level)) {
			return;
		}
		String part = parts.isEmpty() ? "" : " " + parts.peek();
		LOGGER.log(julLevel(level), "[" + name + " " + id + " ctx=" + contextID + "]" + part + " " + level + ": " + text, e);
	}

	@Override public void trace(String text) { write(STLLevel.TRACE, text, null); }
	@Override public void debug(String text) { write(STLLevel.DEBUG, text, null); }
	@Override public void info(String text) { write(STLLevel.INFO, text, null); }
	@Override public void notice(String text) { write(STLLevel.NOTICE, text, null); }
	@Override public void warn(String text) { write(STLLevel.WARN, text, null); }
	@Override public void warn(String text, Throwable e) { write(STLLevel.WARN, text, e); }
	@Override public void error(String text) { write(STLLevel.ERROR, text, null); }
	@Override public void error(String text, Throwable e) { write(STLLevel.ERROR, text, e); }
	@Override public void error(String text, String details) { write(STLLevel.ERROR, text + "\n" + details, null); }
	@Override public void log(STLLevel level, String text) { write(level, text, null); }
	@Override public void log(STLLevel level, Throwable e) { write(level, String.valueOf(e), e); }
	@Override public void log(STLLevel level, STLException e) { write(level, e.toString(), null); }

	@Override
	public STLValue<Long> getCreaDate() {
		return new STLValue<>(creaDate);
	}

	@Override
	public STLShouldLog shouldLog() {
		return shouldLog;
	}

	@Override
	public void startPart(Class<?> clazz, String name) {
		parts.push(clazz.getSimpleName() + "." + name);
		actParts.push(new STLPart(name, clazz.getSimpleName(), new STLIdent(name)));
		trace("start part");
	}

	@Override
	public void stopActPart() {
		trace("stop part");
		parts.poll();
		actParts.poll();
	}

	@Override public STLValue<String> getID() { return new STLValue<>(id); }
	@Override public STLActorInstance getActorInstance() { return instance; }
	@Override public STLAction getAction() { return action; }
	@Override public String contextID() { return contextID; }
	@Override public void contextID(String contextID) { this.contextID = contextID; }
	@Override public String contextRefID() { return contextRefID; }
	@Override public void contextRefID(String contextRefID) { this.contextRefID = contextRefID; }

	@Override
	public void addIndexIDs(String... ids) {
		indexIDs.addAll(Arrays.asList(ids));
		debug("index ids " + Arrays.toString(ids));
	}

	@Override
	public void addPatID(String patID) {
		patIDs.add(patID);
		debug("patient id " + patID);
	}

	@Override
	public void addSubTransactionMarker(String ref) {
		subTransactionMarkers.add(ref);
		debug("sub transaction " + ref);
	}

	@Override
	public void addException(STLLevel level, STLException e) {
		write(level, e.toString(), null);
	}

	@Override
	public void addContent(STLLevel level, STLContent<?> content) {
		content.add(this, level);
		if (shouldLog.shouldLog(level)) {
			write(level, "content " + content.getType() + " '" + content.getDescription() + "':\n"
					+ new String(content.bytes(this), StandardCharsets.UTF_8), null);
		}
	}

	@Override
	public void addRequestContent(STLContent<?> content) {
		addContent(STLLevel.INFO, content);
	}

	@Override
	public void addResponseContent(STLContent<?> content) {
		addContent(STLLevel.INFO, content);
	}

	@Override
	public STLCfg cfg() {
		return cfg;
	}

	@Override
	public void commit() throws Exception {
		write(STLLevel.INFO, "commit contextRefID=" + contextRefID + " indexIDs=" + indexIDs + " patIDs=" + patIDs
				+ " subTransactions=" + subTransactionMarkers, null);
	}

	@Override
	public void commitCatched() {
		try {
			commit();
		} catch (Exception e) {
			error("commit failed", e);
		}
	}

	@Override
	public void startPart(String name, String info) {
		parts.push(name + (info != null ? " (" + info + ")" : ""));
		actParts.push(new STLPart(name, info, null));
		trace("start part");
	}

	/** The innermost open part, null when none is open. */
	@Override
	public STLPart getActPart() {
		return actParts.peek();
	}

	/** The method name of the innermost part started for a class method. */
	@Override
	public STLIdent getActIdent() {
		for (STLPart p : actParts) {
			if (p.getIdent() != null) {
				return p.getIdent();
			}
		}
		return new STLIdent("");
	}

	@Override
	public void addProp(String name, String value) {
		debug("property " + name + "=" + value);
	}

	@Override
	public void addValue(com.lanbelor.translog.log.obj.StringValue value) {
		debug("value " + value.tag() + "=" + value.value());
	}

	@Override
	public void trace(Object[] items) {
		if (shouldLog.shouldLog(STLLevel.TRACE)) {
			Throwable e = null;
			StringBuilder sb = new StringBuilder();
			for (Object o : items) {
				if (o instanceof Throwable) {
					e = (Throwable) o;
				} else {
					sb.append(o);
				}
			}
			write(STLLevel.TRACE, sb.toString(), e);
		}
	}
}
