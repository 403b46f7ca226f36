-- Forward-queue table of the forward DTO layer (com.tmed.db.FQDBAccess), PostgreSQL.
-- Keys come from the sequence <table>_seq; props holds name=value lines.
CREATE SEQUENCE IF NOT EXISTS forward_queue_seq;
CREATE TABLE IF NOT EXISTS forward_queue (
	pk               BIGINT PRIMARY KEY,
	forward_group    VARCHAR(255),
	transaction_id   VARCHAR(255),
	destination      VARCHAR(2048),
	forward_type     VARCHAR(255),
	retry            INTEGER,
	active           INTEGER,
	pat_uid          VARCHAR(255),
	sty_uid          VARCHAR(255),
	service_cfg_name VARCHAR(255),
	data_file        BYTEA,
	props            TEXT,
	created          TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
