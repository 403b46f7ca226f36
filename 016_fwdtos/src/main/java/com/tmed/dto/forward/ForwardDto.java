package com.tmed.dto.forward;

import com.tmed.cldto.base.shared.DtoInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/** A forward-queue entry: where to send what, its state, and free string properties. */
public class ForwardDto {

	public static final String[] FIELDS = { "Pk", "ForwardGroup", "TransactionID", "Destination", "ForwardType", "Retry", "Active", "PatUid",
			"StyUid", "ServiceCfgName" };
	public static final DtoInfo DTO_INFO = new DtoInfo("Forward", FIELDS);

	/** The retry count a forward is given up after. */
	public static int MAX_RETRY = 3;

	private final String[] values = new String[FIELDS.length];
	private final Map<String, String> props = new LinkedHashMap<>();
	private byte[] dataFile;

	public ForwardDto(String pk) {
		values[0] = pk;
	}

	/** Sets the field with the given DtoInfo index. */
	public void setDtoValueFast(int index, String value) {
		values[index] = value;
	}

	public String getDtoValue(int index) {
		return values[index];
	}

	public String getPk() {
		return values[0];
	}

	public String getForwardGroup() {
		return values[1];
	}

	public void setTransactionID(String transactionID) {
		values[2] = transactionID;
	}

	public void setDestination(String destination) {
		values[3] = destination;
	}

	public String getForwardType() {
		return values[4];
	}

	public void setForwardType(String forwardType) {
		values[4] = forwardType;
	}

	public void setRetry(int retry) {
		values[5] = String.valueOf(retry);
	}

	public void setActive(int active) {
		values[6] = String.valueOf(active);
	}

	public void setPatUid(String patUid) {
		values[7] = patUid;
	}

	public void setStyUid(String styUid) {
		values[8] = styUid;
	}

	public void setServiceCfgName(String serviceCfgName) {
		values[9] = serviceCfgName;
	}

	public byte[] getDataFile() {
		return dataFile;
	}

	public void setDataFile(byte[] dataFile) {
		this.dataFile = dataFile;
	}

	/** Sets the property, replacing a value it had. */
	public void setProp(String name, String value) {
		props.put(name, value);
	}

	/** Adds the property unless it is already set. */
	public void addProp(String name, String value) {
		props.putIfAbsent(name, value);
	}

	public Map<String, String> getProps() {
		return props;
	}
}
