/*
 * Builds an HL7 v2.5 ADT_A43 message from a PRPAIN201304UV02 request. The public map_v3v2 passes
 * the base mapper's configuration to the static map. That method creates the message class by
 * reflection, finds its MSH, EVN, PID and MRG segments, and fills each one through its converter.
 * Afterwards it clears the first subcomponent of EVN-4 and reduces every PID-5 name to a lone
 * blank, with validation switched off while it does so. An HL7Exception raised along the way is
 * rethrown as a MappingException.
 */
package com.lanbelor.hl7v3.mapping.v3v2.xpid;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;
import ca.uhn.hl7v2.validation.ValidationContext;

import com.lanbelor.hl7v3.extractor.DuplicatesResolvedExtractor;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.mapping.AbstractV3V2Mapper;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.mapping.v3v2.segments.EVNConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.MRGConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.MSHConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.PIDConverter;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.interfaces.Patient;

public class XPIDNotificationMapper extends AbstractV3V2Mapper<PRPAIN201304UV02> {

    /**
     * Maps the given V3 PRPAIN201304UV02 message to HL7 v2.5 ADT_A43 message using the mapper configuration
     *
     * @param prpain        the v3 message
     * @param configuration the current mapper configuration
     * @return the mapped v2 message
     * @throws MappingException if the mapping is not possible for given message
     */
    private static Message map(PRPAIN201304UV02 prpain, HL7v2MapperConfiguration configuration)
            throws MappingException {

        try {
            String rspClassName;
            final String version = "2.5";
            Message msg = null;

            String trigger = "A43";
            // The class name is the 2.5 model package followed by "message.ADT_A43", so the
            // trigger must match an existing ADT structure class or the reflection below fails.
            rspClassName = DefaultModelClassFactory.getVersionPackageName(version)
                    + "message.ADT_"
                    + trigger;

            try {
                Class<?> rspClass = Class.forName(rspClassName);
                msg = (Message) (rspClass.newInstance());
            } catch (Exception e) {
                MappingException mappingException = new MappingException("Can't instantiate MSG of class " + rspClassName + ": "
                        + e.getClass().getName(), e);
                // Copying the cause's stack trace makes the MappingException point at the failing
                // reflection call rather than this line.
                mappingException.setStackTrace(e.getStackTrace());
                throw mappingException;
            }

            SegmentFinder finder = new SegmentFinder(msg);

            Segment msh = finder.findSegment("MSH", 0);
            Segment evn = finder.findSegment("EVN", 0);
            Segment pid = finder.findSegment("PID", 0);
            Segment mrg = finder.findSegment("MRG", 0);

            // The patient comes from a duplicates-resolved extraction and may be null, in which
            // case PID is not converted.
            Patient patient = DuplicatesResolvedExtractor.extractPatient(prpain);

            MSHConverter.convertMSH(msh, prpain, "ADT", "A43", "ADT_A43");

            EVNConverter.convertEVN(evn, prpain, "A43", configuration);

            if (patient != null) {
                PIDConverter.convertPID(pid, patient, configuration);
            }

            MRGConverter.convertMRG(mrg, prpain);

            //set evn 4.1.1 empty
            Terser.set(evn, 4, 0, 1, 1, null);

            //set all names 5.1.1 to a blank and all other components next of it to null
            ValidationContext validationContext = msg.getValidationContext();
            // Clearing the validation context lets the blank and null values below be set without
            // validation rules applying; the saved context is restored after the names are
            // rewritten.
            msg.setValidationContext(null);

            // This counts the repetitions of PID-5. For example, with two names both get " " in
            // component 1 and null in components 2 to 7.
            int namesNumber = pid.getField(5).length;
            if (namesNumber > 0) {
                for (int i = 0; i < namesNumber; i++) {
                    Terser.set(pid, 5, i, 1, 1, " ");
                    Terser.set(pid, 5, i, 2, 1, null);
                    Terser.set(pid, 5, i, 3, 1, null);
                    Terser.set(pid, 5, i, 4, 1, null);
                    Terser.set(pid, 5, i, 5, 1, null);
                    Terser.set(pid, 5, i, 6, 1, null);
                    Terser.set(pid, 5, i, 7, 1, null);
                }
            } else {
                // With no names present, repetition 0 is created with a blank first component, so
                // PID-5 is never left empty.
                Terser.set(pid, 5, 0, 1, 1, " ");
            }
            msg.setValidationContext(validationContext);

            return msg;
        } catch (HL7Exception e) {
            // The HL7 error text becomes the mapping error message.
            MappingException mappingException = new MappingException(e.getMessage(), e);
            mappingException.setStackTrace(e.getStackTrace());
            throw mappingException;
        }

    }

    @Override
    public Message map_v3v2(PRPAIN201304UV02 msg)
            throws MappingException {
        return XPIDNotificationMapper.map(msg, this.getMapperConfiguration());
    }
}
