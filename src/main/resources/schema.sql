-- Every logical table of the platform is a set of JSON documents in this one table.
CREATE TABLE IF NOT EXISTS nw_records (
	table_name text NOT NULL,
	nw_id text NOT NULL,
	doc jsonb NOT NULL
);
CREATE INDEX IF NOT EXISTS nw_records_table_name_nw_id ON nw_records (table_name, nw_id);
