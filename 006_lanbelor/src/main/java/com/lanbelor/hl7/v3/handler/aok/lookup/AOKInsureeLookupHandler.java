/*
 * Serves insuree lookups from an in-memory InsureeDataBank that is filled at start-up from the
 * .csv files in a configured directory. loadHandler, called from the base class's classLoaded,
 * reads the date pattern, bank size, directory, separator, charset and column mapping, then feeds
 * each file to the bank in turn. A failure in any step stops loading with a CodeSystemException.
 * findRecord searches the bank by KVNR and converts the stored birth date text, which keeps its
 * CSV format, into the HL7 date value that the base class compares and returns.
 */
package com.lanbelor.hl7.v3.handler.aok.lookup;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.generalpurpose.utils.hl7.datetime.CommonTS;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.msg.STL;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This is a AOK Insuree Information SUSI handler using PDQ v3
 * <br>
 * The handler is designed to get the insuree information by searching
 * into local cache loaded from the CSV files.
 */
public class AOKInsureeLookupHandler extends BasicAOKInsureeLookupHandler
{
    /**
     * The default Initial Quantity of the bank.
     */
    private static final int DEFAULT_INITIAL_QUANTITY = 2000000;

    /**
     * The Local in-memory Insuree DataBank
     */
    private InsureeDataBank insureeDataBank = null;

    /**
     * Default CSV Column Mapping.
     */
    private static final String DEFAULT_CSV_COLUMN_MAPPING = "Family:Name,Given:Vorname,BirthTime:Geburtsdatum,KVNR:KVNR";

    /**
     * CSV File Date Formatter.
     */
    private DateTimeFormatter dateTimeFormatter = null;

    /**
     * CSV Files Path
     */
    private String csvFilesPath = null;

    /**
     * The CSV Separator used in CSV Files.
     */
    private String csvSeparator = null;

    /**
     * The CSV Files Character Set.
     */
    private Charset csvCharset = null;

    /**
     * The CSV Column Mapping.
     */
    private Hashtable<String,String> csvColumnMapping = new Hashtable<>();

    @Override
    public void loadHandler(STL stl) throws CodeSystemException
    {
        // creating the date time formatter.
        this.dateTimeFormatter = DateTimeFormatter.ofPattern(handler().getCINotNull("csvDateFormat").getValue());

        // creating the insuree data bank.
        CodeItem initialQuantity = handler().getCI("bankInitialQuantity");
        // A bankInitialQuantity value must parse as an int, or Integer.valueOf throws
        // NumberFormatException; without the entry the bank is sized for 2000000 records.
        this.insureeDataBank = new InsureeDataBank(initialQuantity != null ?
                Integer.valueOf(initialQuantity.getValue()) :
                AOKInsureeLookupHandler.DEFAULT_INITIAL_QUANTITY);

        this.csvFilesPath = handler().getCINotNull("csvFilesPath").getValue();
        this.csvSeparator = handler().getCINotNull("csvSeparator").getValue();
        // Charset.forName throws for an unknown or illegal charset name, so loading stops here.
        this.csvCharset = Charset.forName(handler().getCINotNull("csvCharset").getValue());

        CodeItem mappingCI = handler().getCI("csvColumnMapping");
        String mapping = (mappingCI == null) ?
                AOKInsureeLookupHandler.DEFAULT_CSV_COLUMN_MAPPING : mappingCI.getValue();

        // Fills csvColumnMapping from alias:column entries, e.g. Family:Name maps Family to Name.
        // An entry without a colon makes substring throw, and a repeated alias keeps its last
        // column.
        java.util.Arrays.stream(mapping.split(",")).forEach(x ->
            csvColumnMapping.put(
                    x.substring(0,x.indexOf(":")),
                    x.substring(x.indexOf(":")+1,x.length())));

        stl.info(CommandUtils.currentTime() +
                ": AOKInsureeLookupHandler.classLoaded: Configuration Loaded");

        stl.info(CommandUtils.currentTime() +
                ": AOKInsureeLookupHandler.classLoaded: Retrieving CSV Files...");

        List<Path> csvFiles = null;
        // Files.list does not descend into subdirectories and returns entries in no fixed order,
        // so load order may vary between runs. The suffix check is case-sensitive, so a file
        // ending in .CSV is not picked up.
        try (Stream<Path> files = Files.list(Paths.get(this.csvFilesPath))) {
            csvFiles = files
                    .filter(path -> (path.toString().endsWith(".csv")))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new CodeSystemException("Unable to read CSV files from directory!");
        }


        // An existing directory with no matching file counts as an error rather than producing an
        // empty bank.
        if(csvFiles == null || csvFiles.size() == 0)
        {
            throw new CodeSystemException("No CSV File Found!");
        }

        stl.info(CommandUtils.currentTime() +
                ": AOKInsureeLookupHandler.classLoaded: "+csvFiles.size()+" CSV File Found.");

        stl.info(CommandUtils.currentTime() +
                ": AOKInsureeLookupHandler.classLoaded: Loading CSV Files Content into memory.");

        long start = System.currentTimeMillis();

        for(Path f : csvFiles)
        {
            try {

                stl.info(CommandUtils.currentTime() +
                        ": AOKInsureeLookupHandler.classLoaded: Loading CSV File: "+
                        f.toAbsolutePath());

                long fstart = System.currentTimeMillis();

                // Only the first character of csvSeparator is passed on, so a configured separator
                // of ";;" acts as ";".
                this.insureeDataBank.loadRecords(
                        f,
                        this.csvSeparator.charAt(0),
                        this.csvCharset,
                        this.csvColumnMapping,
                        stl);

                stl.info(CommandUtils.currentTime() +
                        ": AOKInsureeLookupHandler.classLoaded: CSV File: "+
                        f.toAbsolutePath()+ " loaded in "+(System.currentTimeMillis() - fstart)+" ms");

            } catch (Exception e)
            {
                // An exception from one file stops the whole load; the message names that file and
                // keeps the original cause.
                throw new CodeSystemException("An Error Happened when Loading Records from File: "+f.toAbsolutePath(),e);
            }
        }

        stl.info(CommandUtils.currentTime() +
                ": AOKInsureeLookupHandler.classLoaded: CSV Files Content Loaded in "+
                (System.currentTimeMillis() - start) + " ms");
    }

    @Override
    public InsureeRecord findRecord(SusiSoapTransactionInstance trans, String kvnr) throws Exception
    {
        // The bank is searched by KVNR only; the base class compares the remaining fields
        // afterwards.
        InsureeRecord record = this.insureeDataBank.findRecord(kvnr);
        // dateTimeFormatter is null only if loadHandler has not run; a record without a birth time
        // is returned as found.
        if(this.dateTimeFormatter != null && record != null && record.getBirthTime() != null)
        {
            // With pattern dd.MM.yyyy, for example, the text 01.02.1980 becomes 1980-02-01T00:00,
            // then a midnight ZonedDateTime in the system zone, then HL7 TS text, and finally the
            // CommonTS date value. Text that does not match the pattern throws
            // DateTimeParseException, which the base class turns into a generic request failure.
            LocalDateTime ldt = LocalDate.parse(record.getBirthTime(),this.dateTimeFormatter).atStartOfDay();
            String hl7DateTime = CommonTS.toHl7TSFormat(
                    GregorianCalendar.from(ZonedDateTime.of(ldt, ZoneId.systemDefault())));

            // A new record carries the converted date, and the record returned by the bank is left
            // unchanged.
            record = new InsureeRecord(
                    record.getKvnr(),record.getFamilyName(),record.getGivenName(),
                    new CommonTS(hl7DateTime).getDateValue());

        }
        return record;
    }
}
