/*
 * Holds one insuree as four plain strings with getters and setters; nothing is checked or
 * converted, so any field may be null or hold any text.
 */
package com.lanbelor.hl7.v3.handler.aok.lookup;

/**
 * One insuree of the AOK lookup service: KVNR, family name, given name and birth time.
 */
public class InsureeRecord
{
    private String kvnr;
    private String familyName;
    private String givenName;
    private String birthTime;

    /**
     * Leaves every field null until the setters fill it.
     */
    public InsureeRecord()
    {
    }

    /**
     * Stores the four values as given, in the order KVNR, family name, given name, birth time.
     */
    public InsureeRecord(String kvnr, String familyName, String givenName, String birthTime)
    {
        this.kvnr = kvnr;
        this.familyName = familyName;
        this.givenName = givenName;
        this.birthTime = birthTime;
    }

    public String getKvnr()
    {
        return kvnr;
    }

    public void setKvnr(String kvnr)
    {
        this.kvnr = kvnr;
    }

    public String getFamilyName()
    {
        return familyName;
    }

    public void setFamilyName(String familyName)
    {
        this.familyName = familyName;
    }

    public String getGivenName()
    {
        return givenName;
    }

    public void setGivenName(String givenName)
    {
        this.givenName = givenName;
    }

    public String getBirthTime()
    {
        return birthTime;
    }

    public void setBirthTime(String birthTime)
    {
        this.birthTime = birthTime;
    }

    @Override
    public String toString()
    {
        // Null fields print as the text null.
        return "InsureeRecord[KVNR=" + kvnr + ", Family=" + familyName + ", Given=" + givenName + ", BirthTime=" + birthTime + "]";
    }
}
