/*
 * Looks up one insuree per request by running a parameterized SQL query against a JNDI data
 * source. The base class's classLoaded calls loadHandler, which builds the SELECT text from the
 * configured column mapping and table name and resolves the DataSource. Each later call to
 * findRecord reuses both and binds the KVNR as the single parameter. The SQL aliases map database
 * columns onto the fixed names Family, Given, BirthTime and KVNR, which findRecord reads back from
 * the result set.
 */
package com.lanbelor.hl7.v3.handler.aok.lookup;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.generalpurpose.utils.hl7.datetime.CommonTS;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.msg.STL;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * This is a AOK Insuree Information SUSI handler using PDQ v3.
 * <br>
 * The handler is designed to get the insuree information from a database
 * generally for small number of records, since the search will not consider
 * the cache.
 */
public class AOKInsureeLookupDBHandler extends BasicAOKInsureeLookupHandler
{
    /**
     * Default Database Column Mapping.
     */
    private static final String DEFAULT_DB_COLUMN_MAPPING = "Family:Name,Given:Vorname,BirthTime:Geburtsdatum,KVNR:KVNR";

    private String insureeTableName;
    /**
     * Built once by loadHandler and shared by every findRecord call; it stays null until
     * loadHandler has run.
     */
    private String sqlQuery = null;
    /**
     * Resolved by loadHandler through JNDI; findRecord opens a new connection from it for each
     * lookup.
     */
    private DataSource datasource = null;

    @Override
    public void loadHandler(STL stl) throws CodeSystemException
    {
        // load the insurees Table name.
        this.insureeTableName = handler().getCINotNull("insureeTableName").getValue();

        // load the colum names mapping.
        CodeItem mappingCI = handler().getCI("dbColumnMapping");
        // Each comma-separated entry has the form alias:column, where the alias is the name
        // findRecord later reads from the result set.
        String mapping = (mappingCI == null) ?
                AOKInsureeLookupDBHandler.DEFAULT_DB_COLUMN_MAPPING : mappingCI.getValue();

        StringBuffer sb = new StringBuffer("SELECT");
        String kvnrColumn = null;

        String[] dbMapping = mapping.split(",");
        for(int i = 0;i< dbMapping.length;i++)
        {
            String x = dbMapping[i];
            // Each entry must contain a colon; without one, indexOf returns -1 and substring
            // throws StringIndexOutOfBoundsException. Only the first colon splits the entry, so
            // the column part may itself contain colons.
            String key = x.substring(0,x.indexOf(":"));
            String value = x.substring(x.indexOf(":")+1,x.length());
            // With the default mapping the loop yields "SELECT Name as Family, Vorname as Given,
            // Geburtsdatum as BirthTime, KVNR as KVNR" before the FROM clause is appended.
            if(i!=0) sb.append(",");
            sb.append(" ");
            sb.append(value);
            sb.append(" as ");
            sb.append(key);
            // The column whose alias is KVNR becomes the WHERE column; if no entry has that alias,
            // kvnrColumn stays null and the text "null= ?" is appended.
            if("KVNR".equals(key))
            {
                kvnrColumn = value;
            }
        }

        sb.append(" FROM ");
        sb.append(insureeTableName);
        sb.append(" WHERE ");
        sb.append(kvnrColumn);
        // The KVNR is left as a placeholder so findRecord can bind it with setString.
        sb.append("= ?");

        this.sqlQuery = sb.toString();

        CodeItem datasourceCI = handler().getCI("datasource");
        // Without a datasource entry, the JNDI name java:/insuree is used.
        String datasourceName = (datasourceCI == null) ?
                "java:/insuree" : datasourceCI.getValue();

        // load the datasource.
        try {
            InitialContext ctx = new InitialContext();
            this.datasource = (DataSource) ctx.lookup(datasourceName);
        } catch (NamingException e) {
            throw new CodeSystemException("Unable to create a datasource!",e);
        }

    }

    @Override
    protected InsureeRecord findRecord(SusiSoapTransactionInstance trans, String kvnr) throws Exception
    {
        InsureeRecord ret = null;
        trans.stl().info("Creating a Connection from Datasource");
        // try-with-resources closes the result set, statement and connection in reverse order,
        // also when the duplicate check below throws.
        try (Connection connection = this.datasource.getConnection())
        {
            trans.stl().info("Connection Created");
            connection.setReadOnly(true);
            trans.stl().info("Creating a Statement for the following query:"+sqlQuery);

            try (PreparedStatement statement = connection.prepareStatement(sqlQuery))
            {
                trans.stl().info("Setting Parameter KVNR:"+kvnr);
                statement.setString(1,kvnr);

                try (ResultSet resultSet = statement.executeQuery())
                {
                    while (resultSet.next())
                    {
                        // A second row means the KVNR is not unique, and the whole lookup fails
                        // instead of picking one row; zero rows leave ret null, so the caller
                        // answers with no match.
                        if(ret != null)
                        {
                            throw new Exception("More Than 1 Record Found!");
                        }

                        // Columns are read by their SQL aliases, so the mapping must define
                        // BirthTime, KVNR, Family and Given, or getDate and getString fail with
                        // SQLException. The date goes through a GregorianCalendar in the default
                        // time zone and then through CommonTS, as the CSV handler also does.
                        Date birthTime = resultSet.getDate("BirthTime");
                        String hl7BirthTime = null;
                        if(birthTime != null)
                        {
                            GregorianCalendar gc = new GregorianCalendar();
                            gc.setTimeInMillis(birthTime.getTime());
                            hl7BirthTime = new CommonTS(
                                    CommonTS.toHl7TSFormat(gc)).getDateValue();
                        }

                        ret = new InsureeRecord(
                                resultSet.getString("KVNR"),
                                resultSet.getString("Family"),
                                resultSet.getString("Given"),
                                hl7BirthTime);
                    }
                }

            }
        }

        return ret;
    }

    /**
     * Stand-alone check that prints the current date after the same GregorianCalendar to CommonTS
     * conversion that findRecord applies to birth dates.
     */
    public static void main(String[] args)
    {
        try
        {
            Date now = new Date();
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(now);
            String dd = CommonTS.toHl7TSFormat(gc);
            System.out.println(new CommonTS(dd).getDateValue());

        } catch (Exception e)
        {
            System.out.println(e);
        }
    }
}
