/*
 * Keeps an in-memory, case-insensitive index of insuree records keyed by the lower-cased KVNR,
 * filled from a delimited file and queried by findRecord. Both loadRecords variants read a CSV
 * file whose first row is a header. They resolve the KVNR, family name, given name and birth time
 * columns through a mapping from those logical keys to header names, and store one InsureeRecord
 * per row. Every load call and every lookup use the same table, so records from several load calls
 * accumulate, and a lookup sees whatever has been stored so far.
 */
package com.lanbelor.hl7.v3.handler.aok.lookup;

import com.lanbelor.csv.CSVFileProcessor;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentByteArray;
import com.lanbelor.translog.log.obj.STLLevel;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

public class InsureeDataBank 
{
	/**
	 * Keys are KVNR values lower-cased both on insert and on lookup; Hashtable synchronizes each
	 * get and put.
	 */
	private Hashtable<String, InsureeRecord> recordsHash;
		
	/**
	 * Initial capacity used by the no-argument constructor; sizing the table up front avoids
	 * repeated rehashing while a large file loads.
	 */
	private static final int DEFAULT_INITIAL_QUANTITY = 2000000;
	
	public InsureeDataBank()
	{
		this(DEFAULT_INITIAL_QUANTITY);
	}
	
	public InsureeDataBank(int initialQuantity)
	{
		recordsHash = new Hashtable<String, InsureeRecord>(initialQuantity);
	}

	public InsureeRecord findRecord(String kvnr)
	{
		InsureeRecord ret = null;
		// A null KVNR returns null without touching the table; otherwise lower-casing makes "A123"
		// and "a123" find the same entry.
		if(kvnr!=null)
			ret = recordsHash.get(kvnr.toLowerCase());
		return ret;
	}
	
	public void loadRecords(File file, String separator, String charset, Hashtable<String, String> csvColumnMapping, STL stl) throws Exception
	{
		if(file!=null)
		{
			BufferedReader br = null;
			FileInputStream fis = null;
			InputStreamReader isr = null;
			try 
			{
				fis = new FileInputStream(file);
				isr = new InputStreamReader(fis, charset);				
				br = new BufferedReader(isr);
				
				// The first record is read as the header so that mapped column names can be looked
				// up by name. Only the first character of separator is used as the delimiter, so
				// separator must not be empty.
				Iterable<CSVRecord> records = CSVFormat.RFC4180.withFirstRecordAsHeader().withDelimiter(separator.charAt(0)).withSkipHeaderRecord(true).withIgnoreEmptyLines(true).parse(br);
				stl.info(CommandUtils.currentTime() + ": InsureeDataBank.loadRecords: " + "Loading Records From File : " + file.getCanonicalPath());
				AtomicInteger counter = new AtomicInteger();
				for (CSVRecord record : records) 
				{	
					// csvColumnMapping translates the logical key "KVNR" into the header name used
					// by this particular file.
					String kvnr = record.get(csvColumnMapping.get("KVNR"));
					// A null or blank KVNR aborts the whole load with an exception, and rows
					// stored before it stay in the table.
					if(kvnr!=null && kvnr.trim().length()!=0)
					{
						String hashValue = kvnr.toLowerCase();
						
						// A duplicate KVNR, compared ignoring case, also aborts the load,
						// including a KVNR already stored by an earlier call.
						if(recordsHash.containsKey(hashValue))
							throw new Exception(kvnr + " exists already in the DataBank!");
						
						recordsHash.put(hashValue, new InsureeRecord(kvnr, 
																record.get(csvColumnMapping.get("Family")), 
																record.get(csvColumnMapping.get("Given")), 
																record.get(csvColumnMapping.get("BirthTime"))));
						
						int current = counter.incrementAndGet();
						// Progress is logged every 100000 stored rows, for example at 100000 and
						// 200000 but not at 150000.
						if(current%100000==0)
							stl.info(CommandUtils.currentTime() + ": InsureeDataBank.loadRecords: " + "Loaded Records: " + current);
					}
					else throw new Exception("AVNR can not be null!");
				}
				stl.info(CommandUtils.currentTime() + ": InsureeDataBank.loadRecords: " + counter.get() + " Records From File : " + file.getCanonicalPath() + " were loaded into memory");
			} finally 
			{
				if(fis!=null)
					fis.close();
				if(isr!=null)
					isr.close();
				if(br!=null)
					br.close();
			}
			
		}		
	}
	
	/**
	 * Parsing and error collection are delegated to CSVFileProcessor, which receives the KVNR
	 * column name in both lists, while the consumer stores each record it is handed. The consumer
	 * puts without a containsKey check, so a repeated KVNR replaces the stored record instead of
	 * failing.
	 */
	public void loadRecords(Path file, char separator, Charset charset, Hashtable<String, String> csvColumnMapping, STL stl) throws Exception
	{
		if(file!=null)
		{
			stl.info(CommandUtils.currentTime() + ": InsureeDataBank.loadRecords: " + "Loading Records From File : " + file.toAbsolutePath());
			AtomicInteger counter = new AtomicInteger();
			Consumer<CSVRecord> consumer = (CSVRecord record) ->
			{
				String kvnr = record.get(csvColumnMapping.get("KVNR"));
				recordsHash.put(kvnr.toLowerCase(), new InsureeRecord(kvnr, 
												record.get(csvColumnMapping.get("Family")), 
												record.get(csvColumnMapping.get("Given")), 
												record.get(csvColumnMapping.get("BirthTime"))));
				
				int current = counter.incrementAndGet();
				if(current%100000==0)
					stl.info(CommandUtils.currentTime() + ": InsureeDataBank.loadRecords: " + "Loaded Records: " + current);
			};
			
			List<Exception> exceptions = CSVFileProcessor.process(file, charset, separator, consumer, Arrays.asList(csvColumnMapping.get("KVNR")), Arrays.asList(csvColumnMapping.get("KVNR")));
			// Any collected exception fails the load: all stack traces are attached to the log as
			// one byte-array content and a summary exception is thrown, while records accepted
			// before stay stored.
			if(exceptions!=null && exceptions.size()>0)
			{
				stl.error(CommandUtils.currentTime() + ": InsureeDataBank.loadRecords: " + exceptions.size() + " errors happened when loading the file!");
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				exceptions.forEach(x -> x.printStackTrace(ps));
				stl.addContent(STLLevel.ERROR, new STLContentByteArray(baos.toByteArray(), "CSV File Errors"));
				throw new Exception(exceptions.size() + " errors happened when loading the CSV File!");
			}
			stl.info(CommandUtils.currentTime() + ": InsureeDataBank.loadRecords: " + counter.get() + " Records From File : " + file.toAbsolutePath() + " were loaded into memory");
		}		
	}
}
