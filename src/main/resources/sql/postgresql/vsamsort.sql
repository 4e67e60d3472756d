-- What the sort of a VSAM cluster kept in a PostgreSQL table (VSAMSORT, reached through HSORT
-- when SORTIN's catalog entry has dsorg=VS) needs on PostgreSQL. The table is the runtime's
-- layout: one bytea column "data" per record. Run once per database:
--   psql -h 127.0.0.1 -U postgres -d test -f src/main/resources/sql/postgresql/vsamsort.sql
-- The sort's SQL reads CH fields as CAST(SUBSTRING(data, p, m) AS CHAR(m)): that gives the
-- characters of the bytes when the connection writes bytea as escape text, which the
-- sql.file.url of deploy.properties asks for (options=-c bytea_output=escape).

CREATE SCHEMA IF NOT EXISTS dbo;

-- A packed decimal field as signed digits for CAST(... AS BIGINT): X'012C' gives '+012', X'5D'
-- gives '-5' (a D sign nibble is negative).
CREATE OR REPLACE FUNCTION dbo.unpack_numeric_bytes(i_bytes bytea) RETURNS text AS $$
    SELECT CASE WHEN right(hex, 1) = 'd' THEN '-' ELSE '+' END || left(hex, -1)
    FROM (SELECT encode(i_bytes, 'hex') AS hex) AS field
$$ LANGUAGE sql IMMUTABLE;

-- A zoned decimal field as signed digits for CAST(... AS BIGINT): blanks and X'00' count as 0;
-- a last byte p-y (or }, J-R) is a negative last digit 0-9, a trailing + or - is the sign.
CREATE OR REPLACE FUNCTION dbo.zoned_numeric_bytes(i_bytes bytea) RETURNS text AS $$
    SELECT CASE
        WHEN strpos('pqrstuvwxy', last) > 0 THEN '-' || left(digits, -1) || (strpos('pqrstuvwxy', last) - 1)
        WHEN strpos('}JKLMNOPQR', last) > 0 THEN '-' || left(digits, -1) || (strpos('}JKLMNOPQR', last) - 1)
        WHEN last IN ('+', '-') THEN last || left(digits, -1)
        ELSE '+' || digits
    END
    FROM (SELECT digits, right(digits, 1) AS last
          FROM (SELECT replace(replace(encode(i_bytes, 'escape'), ' ', '0'), '\000', '0') AS digits) AS field) AS zoned
$$ LANGUAGE sql IMMUTABLE;
