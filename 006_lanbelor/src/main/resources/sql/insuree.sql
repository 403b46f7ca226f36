-- Insuree table read by AOKInsureeLookupDBHandler (PostgreSQL or MariaDB). Column names are the
-- handler's default dbColumnMapping (Family:Name,Given:Vorname,BirthTime:Geburtsdatum,KVNR:KVNR);
-- the table name is the handler's insureeTableName.
CREATE TABLE IF NOT EXISTS insuree (
	KVNR         VARCHAR(30) NOT NULL,
	Name         VARCHAR(255),
	Vorname      VARCHAR(255),
	Geburtsdatum DATE
);
CREATE INDEX IF NOT EXISTS insuree_kvnr ON insuree (KVNR);
