/*
 * Flattens an acknowledgementDetail into four immutable values for display and logging.
 */
package com.lanbelor.hl7v3.ws.holders;

import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.interfaces.AcknowledgementDetail;

/** Flat value object for an acknowledgementDetail. */
public class AcknowledgementDetailHolder {
    private final CE detailCode;
    private final AcknowledgementDetailType detailTypeCode;
    private final String location;
    private final String text;

    public AcknowledgementDetailHolder(CE detailCode, AcknowledgementDetailType detailTypeCode, String location, String text) {
        this.detailCode = detailCode; this.detailTypeCode = detailTypeCode; this.location = location; this.text = text;
    }

    /**
     * Keeps only the first location. An empty or null location list, or a null text, becomes null,
     * while code and typeCode are taken as they are.
     */
    public AcknowledgementDetailHolder(AcknowledgementDetail d) {
        this(d.getCode(), d.getTypeCode(),
             d.getLocation() == null || d.getLocation().isEmpty() ? null : d.getLocation().get(0).getValue(),
             d.getText() == null ? null : d.getText().getValue());
    }

    public CE getDetailCode() { return detailCode; }
    public AcknowledgementDetailType getDetailTypeCode() { return detailTypeCode; }
    public String getLocation() { return location; }
    public String getText() { return text; }

    @Override public String toString() {
        // A missing code prints as "null", so a detail without a code still prints on one line.
        return detailTypeCode + " " + (detailCode == null ? null : detailCode.getCode()) + " " + location + ": " + text;
    }
}
