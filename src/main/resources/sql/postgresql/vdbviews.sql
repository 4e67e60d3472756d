-- What the PostgreSQL views over a VDB table (XfdUtils.generatePostgresView: vdbgen, the IDE's
-- Generate VDB View) call. A view reads each field of the record in the table's bytea column
-- "data" as function(data, position, length), the position counting from 1, and scales a field
-- with decimal places itself (* .01 for two places), so the functions give the field's digits
-- with their sign. They use the sort's functions (vsamsort.sql); run once per database after it:
--   psql -h 127.0.0.1 -U postgres -d test -f src/main/resources/sql/postgresql/vsamsort.sql
--   psql -h 127.0.0.1 -U postgres -d test -f src/main/resources/sql/postgresql/vdbviews.sql
-- The views name the functions without a schema, so they are made in public.

-- A zoned decimal field, its sign in the zone of the last byte as the runtime writes it: ASCII
-- digits with a negative last digit p-y (dbo.zoned_numeric_bytes), or EBCDIC digits X'F0'-X'F9'
-- with a last byte X'C0'-X'C9' (positive) or X'D0'-X'D9' (negative): X'F1F2D3' gives '-123'.
CREATE OR REPLACE FUNCTION public.zoned_numeric_bytes(i_bytes bytea, i_position integer, i_length integer)
RETURNS text AS $$
    SELECT CASE
        WHEN zone IN ('c', 'f') THEN '+' || regexp_replace(hex, '.(.)', '\1', 'g')
        WHEN zone = 'd' THEN '-' || regexp_replace(hex, '.(.)', '\1', 'g')
        ELSE dbo.zoned_numeric_bytes(field)
    END
    FROM (SELECT field, hex, left(right(hex, 2), 1) AS zone
          FROM (SELECT field, encode(field, 'hex') AS hex
                FROM (SELECT substring(i_bytes from i_position for i_length) AS field) AS bytes) AS hexed) AS zoned
$$ LANGUAGE sql IMMUTABLE;

-- A packed decimal field (sign nibble C or F positive, D negative): X'0012345D' gives '-0012345'.
CREATE OR REPLACE FUNCTION public.unpack_numeric_bytes(i_bytes bytea, i_position integer, i_length integer)
RETURNS text AS $$
    SELECT dbo.unpack_numeric_bytes(substring(i_bytes from i_position for i_length))
$$ LANGUAGE sql IMMUTABLE;

-- A binary field of 1 to 8 bytes (the view passes the field and its length), big-endian and
-- signed as the runtime writes it: X'FFFB' gives -5 (a value beyond integer is an error).
CREATE OR REPLACE FUNCTION public.bytea_to_int(i_bytes bytea, i_length integer)
RETURNS integer AS $$
    SELECT ('x' || lpad(encode(i_bytes, 'hex'), 16, CASE WHEN get_byte(i_bytes, 0) > 127 THEN 'f' ELSE '0' END))::bit(64)::bigint::integer
$$ LANGUAGE sql IMMUTABLE;
