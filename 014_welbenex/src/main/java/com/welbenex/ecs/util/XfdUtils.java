/*
 * Turns an XML record layout (a dataset element holding group and column elements whose attributes
 * give sqltype, length, piclen, place and offset) into SQL text. The SQL covers five database
 * targets: a CREATE TABLE statement, a CREATE VIEW that slices typed columns out of one binary
 * data column, a plain list of column names, and scripts of helper functions that the views call.
 * Each method that reads a layout makes one StAX pass over the file, clearing most per-column
 * variables at every start tag and printing one line per column as it goes. The public printing
 * methods write to System.out, swap it for a file stream when an output path is given, and put the
 * original stream back in a finally block. The view SQL calls bytea_to_int or blob_to_int,
 * unpack_numeric_bytes and zoned_numeric_bytes, so the matching helper script from one of the
 * three string arrays has to be run first.
 */
package com.welbenex.ecs.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * All members are static, so callers use them without an instance; the three helper-script arrays
 * are read, never written, by the return and print methods.
 */
public class XfdUtils {

    /**
     * Target dialects. generateView uses it to pick a view generator, and the helper methods give
     * MYSQL, DB2 and ORACLE the same MySQL/MariaDB function set. generateDDL only uses it to
     * choose the spelling of the varying-length character type.
     */
    public enum Database { POSTGRES, MYSQL, DB2, ORACLE, MSSQL_SERVER };

    /**
     * PostgreSQL helper script, one space-padded line per element. It first sets bytea_output to
     * escape for the current database, so that a bytea cast to text yields the stored characters
     * instead of hex; the character columns and zoned_numeric_bytes in generatePostgresView depend
     * on that. It then defines four functions with CREATE OR REPLACE, so the script may be rerun.
     * bytea_to_int joins 1 to 4 bytes big-endian (01 02 gives 258) and raises for other lengths.
     * pack_numeric_bytes turns '-12.5' with size 3 into '125d' padded to '00125d'.
     */
    private static String[] pg_helpers =
        { "-- Set bytea output in case default is set to hex                                             ",
          "DO $$                                                                                         ",
          "BEGIN                                                                                         ",
          "   execute 'alter database '||current_database()||' set bytea_output = ''escape''';           ",
          "END;                                                                                          ",
          "$$                                                                                            ",
          "   ;                                                                                          ",
          "                                                                                              ",
          "-- Function: public.bytea_to_int(bytea, integer)                                              ",
          "                                                                                              ",
          "-- DROP FUNCTION public.bytea_to_int(bytea, integer);                                         ",
          "                                                                                              ",
          "CREATE OR REPLACE FUNCTION public.bytea_to_int(                                               ",
          "    i_bytes bytea,                                                                            ",
          "    i_bytes_len integer)                                                                      ",
          "  RETURNS integer AS                                                                          ",
          "$BODY$               DECLARE                                                                  ",
          "      v_hex_bytes TEXT;                                                                       ",
          "      v_ret_val INTEGER;                                                                      ",
          "      b1 INTEGER;                                                                             ",
          "      b2 INTEGER;                                                                             ",
          "      b3 INTEGER;                                                                             ",
          "      b4 INTEGER;                                                                             ",
          "                                                                                              ",
          "   BEGIN                                                                                      ",
          "       IF i_bytes_len = 1 THEN                                                                ",
          "             b1 = get_byte(i_bytes, 0);                                                       ",
          "             v_ret_val = b1;                                                                  ",
          "       ELSE                                                                                   ",
          "          IF i_bytes_len = 2 THEN                                                             ",
          "                b1 = get_byte(i_bytes, 0);                                                    ",
          "                b2 = get_byte(i_bytes, 1);                                                    ",
          "                v_ret_val = (b1 << 8) + b2;                                                   ",
          "          ELSE                                                                                ",
          "             IF i_bytes_len = 3 THEN                                                          ",
          "                  b1 = get_byte(i_bytes, 0);                                                  ",
          "                  b2 = get_byte(i_bytes, 1);                                                  ",
          "                  b3 = get_byte(i_bytes, 2);                                                  ",
          "                  v_ret_val = (b1 << 16) + (b2 << 8) + b3;                                    ",
          "             ELSE                                                                             ",
          "                IF i_bytes_len = 4 THEN                                                       ",
          "                     b1 = get_byte(i_bytes, 0);                                               ",
          "                     b2 = get_byte(i_bytes, 1);                                               ",
          "                     b3 = get_byte(i_bytes, 2);                                               ",
          "                     b4 = get_byte(i_bytes, 3);                                               ",
          "                     v_ret_val = (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;                    ",
          "                ELSE                                                                          ",
          "                    RAISE EXCEPTION 'Unimplemented integer size --> %', i_bytes_len           ",
          "                         USING HINT = 'Please check with programmer';                         ",
          "                END IF;                                                                       ",
          "             END IF;                                                                          ",
          "          END IF;                                                                             ",
          "       END IF;                                                                                ",
          "                                                                                              ",
          "       return v_ret_val;                                                                      ",
          "                                                                                              ",
          "   END;$BODY$                                                                                 ",
          "  LANGUAGE plpgsql VOLATILE                                                                   ",
          "  COST 100;                                                                                   ",
          "                                                                                              ",
          "                                                                                              ",
          "-- Function: public.pack_numeric_bytes(text, integer)                                         ",
          "                                                                                              ",
          "-- DROP FUNCTION public.pack_numeric_bytes(text, integer);                                    ",
          "                                                                                              ",
          "CREATE OR REPLACE FUNCTION public.pack_numeric_bytes(                                         ",
          "    i_numeric_string text,                                                                    ",
          "    i_pd_size integer)                                                                        ",
          "  RETURNS text AS                                                                             ",
          "$BODY$    DECLARE                                                                             ",
          "                                                                                              ",
          "      v_numeric_string TEXT;                                                                  ",
          "      v_hex_string TEXT := '';                                                                ",
          "      v_ret_pd_string TEXT := '';                                                             ",
          "      v_num_str_len INTEGER := 0;                                                             ",
          "      v_sign_ind INTEGER := 0;                                                                ",
          "      v_remainder INTEGER := 0;                                                               ",
          "      v_hex_size INTEGER := i_pd_size * 2;                                                    ",
          "   BEGIN                                                                                      ",
          "       select position('-' in i_numeric_string) into v_sign_ind;                              ",
          "       select replace(replace(replace(i_numeric_string,'.',''),'+',''),'-','')                ",
          "         into v_numeric_string;                                                               ",
          "       select encode(v_numeric_string::BYTEA,'hex') into v_hex_string;                        ",
          "       select length(v_hex_string) into v_num_str_len;                                        ",
          "                                                                                              ",
          "        FOR i IN 1 .. v_num_str_len LOOP                                                      ",
          "           v_remainder := i % 2;                                                              ",
          "           IF v_remainder = 0 THEN                                                            ",
          "              v_ret_pd_string := v_ret_pd_string || substring(v_hex_string,i,1);              ",
          "           END IF;                                                                            ",
          "        END LOOP;                                                                             ",
          "                                                                                              ",
          "        IF v_sign_ind = 0 THEN                                                                ",
          "           v_ret_pd_string := v_ret_pd_string || 'c'::TEXT;                                   ",
          "        ELSE                                                                                  ",
          "           v_ret_pd_string := v_ret_pd_string || 'd'::TEXT;                                   ",
          "        END IF;                                                                               ",
          "        IF length(v_ret_pd_string) < v_hex_size THEN                                          ",
          "           v_ret_pd_string := lpad(v_ret_pd_string, v_hex_size, '0');                         ",
          "        ELSE                                                                                  ",
          "           v_remainder := length(v_ret_pd_string) - v_hex_size;                               ",
          "           v_ret_pd_string := substring(v_ret_pd_string from v_remainder);                    ",
          "        END IF;                                                                               ",
          "                                                                                              ",
          "        RETURN v_ret_pd_string;                                                               ",
          "    END;$BODY$                                                                                ",
          "  LANGUAGE plpgsql VOLATILE                                                                   ",
          "  COST 100;                                                                                   ",
          "                                                                                              ",
          "                                                                                              ",
          "-- Function: public.unpack_numeric_bytes(bytea, integer, integer)                             ",
          "                                                                                              ",
          "-- DROP FUNCTION public.unpack_numeric_bytes(bytea, integer, integer);                        ",
          "                                                                                              ",
          "CREATE OR REPLACE FUNCTION public.unpack_numeric_bytes(                                       ",
          "    i_bytes bytea,                                                                            ",
          "    i_bytes_start integer,                                                                    ",
          "    i_bytes_len integer)                                                                      ",
          "  RETURNS text AS                                                                             ",
          "$BODY$            DECLARE                                                                     ",
          "        v_length INTEGER;                                                                     ",
          "        v_hex_sign TEXT;                                                                      ",
          "        v_hex_string TEXT;                                                                    ",
          "        v_sign TEXT;                                                                          ",
          "        v_num_edited TEXT;                                                                    ",
          "                                                                                              ",
          "    BEGIN                                                                                     ",
          "        select encode(                                                                        ",
          "               substring(i_bytes ::bytea from i_bytes_start for i_bytes_len),'hex')           ",
          "         into v_hex_string;                                                                   ",
          "        select length(v_hex_string) into v_length;                                            ",
          "        select substring(v_hex_string from v_length for 1) into v_hex_sign;                   ",
          "        IF v_hex_sign = 'd' THEN                                                              ",
          "           v_sign := '-';                                                                     ",
          "        ELSE                                                                                  ",
          "           v_sign := '+';                                                                     ",
          "        END If;                                                                               ",
          "        select v_sign || substring(v_hex_string from 1 for (v_length - 1)::INTEGER)           ",
          "          into v_num_edited;                                                                  ",
          "                                                                                              ",
          "        RETURN v_num_edited;                                                                  ",
          "    END;$BODY$                                                                                ",
          "  LANGUAGE plpgsql VOLATILE                                                                   ",
          "  COST 100;                                                                                   ",
          "                                                                                              ",
          "                                                                                              ",
          "-- Function: public.zoned_numeric_bytes(bytea, integer, integer)                              ",
          "                                                                                              ",
          "-- DROP FUNCTION public.zoned_numeric_bytes(bytea, integer, integer);                         ",
          "                                                                                              ",
          "CREATE OR REPLACE FUNCTION public.zoned_numeric_bytes(                                        ",
          "    i_bytes bytea,                                                                            ",
          "    i_bytes_start integer,                                                                    ",
          "    i_bytes_len integer)                                                                      ",
          "  RETURNS text AS                                                                             ",
          "$BODY$            DECLARE                                                                     ",
          "        v_edit_str TEXT;                                                                      ",
          "        v_length INTEGER;                                                                     ",
          "        v_x_sign TEXT;                                                                        ",
          "        v_last_digit TEXT;                                                                    ",
          "        v_sign TEXT;                                                                          ",
          "        v_num_edited TEXT;                                                                    ",
          "                                                                                              ",
          "    BEGIN                                                                                     ",
          "      --RAISE INFO 'i_bytes --> %', i_bytes;                                                  ",
          "        select replace(replace(                                                               ",
          "            substring(i_bytes from i_bytes_start for i_bytes_len)::text,' ','0'),'\\00','0')  ",
          "          into v_edit_str;                                                                    ",
          "        select length(v_edit_str) into v_length;                                              ",
          "        select substring(v_edit_str from v_length for 1) into v_x_sign;                       ",
          "      --RAISE INFO 'v_x_sign --> %', v_x_sign;                                                ",
          "       IF v_x_sign = 'p' or v_x_sign = '}' THEN                                               ",
          "          v_sign := '-';                                                                      ",
          "          v_last_digit := '0';                                                                ",
          "       ELSE IF v_x_sign = 'q' or v_x_sign = 'J' THEN                                          ",
          "          v_sign := '-';                                                                      ",
          "          v_last_digit := '1';                                                                ",
          "       ELSE IF v_x_sign = 'r' or v_x_sign = 'K' THEN                                          ",
          "          v_sign := '-';                                                                      ",
          "          v_last_digit := '2';                                                                ",
          "       ELSE IF v_x_sign = 's' or v_x_sign = 'L' THEN                                          ",
          "          v_sign := '-';                                                                      ",
          "          v_last_digit := '3';                                                                ",
          "       ELSE IF v_x_sign = 't' or v_x_sign = 'M' THEN                                          ",
          "          v_sign := '-';                                                                      ",
          "          v_last_digit := '4';                                                                ",
          "       ELSE IF v_x_sign = 'u' or v_x_sign = 'N' THEN                                          ",
          "          v_sign := '-';                                                                      ",
          "          v_last_digit := '5';                                                                ",
          "       ELSE IF v_x_sign = 'v' or v_x_sign = 'O' THEN                                          ",
          "          v_sign := '-';                                                                      ",
          "          v_last_digit := '6';                                                                ",
          "       ELSE IF v_x_sign = 'w' or v_x_sign = 'P' THEN                                          ",
          "          v_sign := '-';                                                                      ",
          "          v_last_digit := '7';                                                                ",
          "       ELSE IF v_x_sign = 'x' or v_x_sign = 'Q' THEN                                          ",
          "          v_sign := '-';                                                                      ",
          "          v_last_digit := '8';                                                                ",
          "       ELSE IF v_x_sign = 'y' or v_x_sign = 'R' THEN                                          ",
          "          v_sign := '-';                                                                      ",
          "          v_last_digit := '9';                                                                ",
          "        ELSE                                                                                  ",
          "           v_sign := '+';                                                                     ",
          "           v_last_digit := v_x_sign;                                                          ",
          "        END If;                                                                               ",
          "        END If;                                                                               ",
          "        END If;                                                                               ",
          "        END If;                                                                               ",
          "        END If;                                                                               ",
          "        END If;                                                                               ",
          "        END If;                                                                               ",
          "        END If;                                                                               ",
          "        END If;                                                                               ",
          "        END If;                                                                               ",
          "      --RAISE INFO 'v_sign --> %', v_sign;                                                    ",
          "      --RAISE INFO 'v_last_digit --> %', v_last_digit;                                        ",
          "        IF v_last_digit = '+' or v_last_digit = '-' THEN                                      ",
          "           select v_edit_str into v_num_edited;                                               ",
          "           select v_last_digit|| substring(v_edit_str from 1 for (v_length - 1))              ",
          "             into v_num_edited;                                                               ",
          "        ELSE                                                                                  ",
          "           select v_sign || substring(v_edit_str from 1 for (v_length - 1)) || v_last_digit   ",
          "             into v_num_edited;                                                               ",
          "        END If;                                                                               ",
          "                                                                                              ",
          "      --RAISE INFO 'v_num_edited --> %', v_num_edited;                                        ",
          "                                                                                              ",
          "        RETURN v_num_edited;                                                                  ",
          "    END; $BODY$                                                                               ",
          "  LANGUAGE plpgsql VOLATILE                                                                   ",
          "  COST 100;                                                                                   ",
          "                                                                                              ",
          "                                                                                              "
        };

    /**
     * MySQL/MariaDB helper script, which returnDatabaseHelperFunctions and
     * printDatabaseHelperFunctions also hand out for DB2 and ORACLE. blob_to_int reads the blob's
     * hex as one unsigned number and turns values above 2147483647 into negatives: FFFFFFFE is
     * 4294967294, 4294967296 minus that is 2, so it returns -2. unpack_numeric_bytes uses the last
     * uppercase hex digit as the sign, so D gives '-'. zoned_numeric_bytes maps a trailing
     * lowercase p to y to a negative last digit 0 to 9 and keeps any other last character as a
     * positive digit.
     */
    private static String[] mysqlMariaDB_helpers =
        { "                                                                                              ",
          "--DROP FUNCTION blob_to_int;                                                                  ",
          "CREATE FUNCTION blob_to_int(                                                                  ",
          "    i_blob blob,                                                                              ",
          "    i_blob_len integer) RETURNS integer                                                       ",
          "BEGIN                                                                                         ",
          "      DECLARE v_ret_unsigned INTEGER UNSIGNED;                                                ",
          "      DECLARE v_hold_unsigned INTEGER UNSIGNED;                                               ",
          "      DECLARE v_ret_int INTEGER;                                                              ",
          "      DECLARE i INTEGER;                                                                      ",
          "                                                                                              ",
          "      select cast(conv(hex(i_blob),16,10) AS UNSIGNED) into v_ret_unsigned;                   ",
          "      IF v_ret_unsigned > 2147483647 THEN                                                     ",
          "           set v_hold_unsigned = cast((4294967296 - v_ret_unsigned) AS UNSIGNED);             ",
          "           set v_ret_int = cast(v_hold_unsigned AS SIGNED) * -1;                              ",
          "      ELSE                                                                                    ",
          "           set v_ret_int = cast(v_ret_unsigned AS SIGNED);                                    ",
          "      END IF;                                                                                 ",
          "                                                                                              ",
          "      RETURN v_ret_int;                                                                       ",
          "END                                                                                           ",
          ";                                                                                             ",
          "                                                                                              ",
          "--DROP FUNCTION pack_numeric_bytes;                                                           ",
          "CREATE FUNCTION pack_numeric_bytes(                                                           ",
          "    i_numeric_string text,                                                                    ",
          "    i_pd_size integer) RETURNS text                                                           ",
          "BEGIN                                                                                         ",
          "      DECLARE v_numeric_string TEXT;                                                          ",
          "      DECLARE v_hex_string TEXT;                                                              ",
          "      DECLARE v_ret_pd_string TEXT;                                                           ",
          "      DECLARE v_num_str_len INTEGER;                                                          ",
          "      DECLARE v_sign_ind INTEGER;                                                             ",
          "      DECLARE v_remainder INTEGER;                                                            ",
          "      DECLARE v_hex_size INTEGER;                                                             ",
          "      DECLARE i INTEGER;                                                                      ",
          "                                                                                              ",
          "                                                                                              ",
          "      SET v_hex_string = '';                                                                  ",
          "      SET v_ret_pd_string = '';                                                               ",
          "      SET v_num_str_len = 0;                                                                  ",
          "      SET v_sign_ind  = 0;                                                                    ",
          "      SET v_remainder = 0;                                                                    ",
          "      SET v_hex_size = i_pd_size * 2;                                                         ",
          "                                                                                              ",
          "       select position('-' in i_numeric_string) into v_sign_ind;                              ",
          "       select replace(replace(replace(i_numeric_string,'.',''),'+',''),'-','')                ",
          "         into v_numeric_string;                                                               ",
          "       select hex(v_numeric_string) into v_hex_string;                                        ",
          "       select length(v_hex_string) into v_num_str_len;                                        ",
          "                                                                                              ",
          "      SET i=0;                                                                                ",
          "      myloop:LOOP                                                                             ",
          "           SET i = i + 1;                                                                     ",
          "           IF i > v_num_str_len THEN                                                          ",
          "              LEAVE myloop;                                                                   ",
          "          END IF;                                                                             ",
          "           SET v_remainder = i % 2;                                                           ",
          "           IF v_remainder = 0 THEN                                                            ",
          "              select concat(v_ret_pd_string, substring(v_hex_string,i,1))                     ",
          "                into v_ret_pd_string;                                                         ",
          "           END IF;                                                                            ",
          "        END LOOP myloop;                                                                      ",
          "                                                                                              ",
          "        IF v_sign_ind = 0 THEN                                                                ",
          "           select concat(v_ret_pd_string, 'C') into v_ret_pd_string;                          ",
          "        ELSE                                                                                  ",
          "           select concat(v_ret_pd_string, 'D') into v_ret_pd_string;                          ",
          "        END IF;                                                                               ",
          "                                                                                              ",
          "        IF length(v_ret_pd_string) < v_hex_size THEN                                          ",
          "           select lpad(v_ret_pd_string, v_hex_size, '0') into v_ret_pd_string;                ",
          "        ELSE                                                                                  ",
          "           SET v_remainder = length(v_ret_pd_string) - v_hex_size;                            ",
          "           IF v_remainder = 0 THEN                                                            ",
          "              SET v_remainder = 1;                                                            ",
          "          END IF;                                                                             ",
          "           select substring(v_ret_pd_string, v_remainder) into v_ret_pd_string;               ",
          "        END IF;                                                                               ",
          "                                                                                              ",
          "        RETURN (v_ret_pd_string);                                                             ",
          "END                                                                                           ",
          ";                                                                                             ",
          "                                                                                              ",
          "--DROP FUNCTION unpack_numeric_bytes;                                                         ",
          "CREATE FUNCTION unpack_numeric_bytes(                                                         ",
          "    i_bytes blob,                                                                             ",
          "    i_bytes_start integer,                                                                    ",
          "    i_bytes_len integer) RETURNS text                                                         ",
          "BEGIN                                                                                         ",
          " DECLARE v_length INTEGER;                                                                    ",
          " DECLARE v_hex_sign TEXT;                                                                     ",
          " DECLARE v_hex_string TEXT;                                                                   ",
          " DECLARE v_sign TEXT;                                                                         ",
          " DECLARE v_num_edited TEXT;                                                                   ",
          "                                                                                              ",
          "        select hex(substring(i_bytes,i_bytes_start, i_bytes_len)) into v_hex_string;          ",
          "        select length(v_hex_string) into v_length;                                            ",
          "        select substring(v_hex_string,v_length,1) into v_hex_sign;                            ",
          "        case v_hex_sign                                                                       ",
          "        when 'D' THEN                                                                         ",
          "           SET v_sign = '-';                                                                  ",
          "        ELSE                                                                                  ",
          "           SET v_sign = '+';                                                                  ",
          "        END case;                                                                             ",
          "        set v_length = v_length - 1;                                                          ",
          "        select concat(v_sign, substring(v_hex_string,1,v_length)) into v_num_edited;          ",
          "                                                                                              ",
          "        RETURN (v_num_edited);                                                                ",
          "END                                                                                           ",
          ";                                                                                             ",
          "                                                                                              ",
          "--DROP FUNCTION zoned_numeric_bytes;                                                          ",
          "                                                                                              ",
          "CREATE FUNCTION zoned_numeric_bytes(                                                          ",
          "    i_bytes blob,                                                                             ",
          "    i_bytes_start integer,                                                                    ",
          "    i_bytes_len integer)                                                                      ",
          "  RETURNS text                                                                                ",
          "                                                                                              ",
          "BEGIN                                                                                         ",
          "  DECLARE v_edit_str TEXT;                                                                    ",
          "  DECLARE v_length INTEGER;                                                                   ",
          "  DECLARE v_x_sign TEXT;                                                                      ",
          "  DECLARE v_last_digit TEXT;                                                                  ",
          "  DECLARE v_sign TEXT;                                                                        ",
          "  DECLARE v_num_edited TEXT;                                                                  ",
          "                                                                                              ",
          "        select replace(substring(i_bytes,i_bytes_start,i_bytes_len),' ','0')                  ",
          "          into v_edit_str;                                                                    ",
          "        call log_msg(concat('v_edit_str is: ', v_edit_str));                                  ",
          "        select length(v_edit_str) into v_length;                                              ",
          "        select substring(v_edit_str,v_length,1) into v_x_sign;                                ",
          "        call log_msg(concat('v_x_sign is: ', v_x_sign));                                      ",
          "                                                                                              ",
          "        IF v_x_sign = 'p' THEN                                                                ",
          "           set v_sign = '-';                                                                  ",
          "           set v_last_digit = '0';                                                            ",
          "        ELSE IF v_x_sign = 'q' THEN                                                           ",
          "           set v_sign = '-';                                                                  ",
          "           set v_last_digit = '1';                                                            ",
          "        ELSE IF v_x_sign = 'r' THEN                                                           ",
          "           set v_sign = '-';                                                                  ",
          "           set v_last_digit = '2';                                                            ",
          "        ELSE IF v_x_sign = 's' THEN                                                           ",
          "           set v_sign = '-';                                                                  ",
          "           set v_last_digit = '3';                                                            ",
          "        ELSE IF v_x_sign = 't' THEN                                                           ",
          "           set v_sign = '-';                                                                  ",
          "           set v_last_digit = '4';                                                            ",
          "        ELSE IF v_x_sign = 'u' THEN                                                           ",
          "           set v_sign = '-';                                                                  ",
          "           set v_last_digit = '5';                                                            ",
          "        ELSE IF v_x_sign = 'v' THEN                                                           ",
          "           set v_sign = '-';                                                                  ",
          "           set v_last_digit = '6';                                                            ",
          "        ELSE IF v_x_sign = 'w' THEN                                                           ",
          "           set v_sign = '-';                                                                  ",
          "           set v_last_digit = '7';                                                            ",
          "        ELSE IF v_x_sign = 'x' THEN                                                           ",
          "           set v_sign = '-';                                                                  ",
          "           set v_last_digit = '8';                                                            ",
          "        ELSE IF v_x_sign = 'y' THEN                                                           ",
          "           set v_sign = '-';                                                                  ",
          "           set v_last_digit = '9';                                                            ",
          "        ELSE                                                                                  ",
          "           set v_sign = '+';                                                                  ",
          "           set v_last_digit = v_x_sign;                                                       ",
          "        END If;                                                                               ",
          "        END If;                                                                               ",
          "        END If;                                                                               ",
          "        END If;                                                                               ",
          "        END If;                                                                               ",
          "        END If;                                                                               ",
          "        END If;                                                                               ",
          "        END If;                                                                               ",
          "        END If;                                                                               ",
          "        END If;                                                                               ",
          "        select concat(v_sign, substring(v_edit_str,1,(v_length - 1)), v_last_digit)           ",
          "          into v_num_edited;                                                                  ",
          "                                                                                              ",
          "                                                                                              ",
          "        RETURN v_num_edited;                                                                  ",
          "END                                                                                           ",
          ";                                                                                             ",
          "                                                                                              "
        };

    /**
     * SQL Server helper script, split into batches by GO lines. Each function is dropped when
     * OBJECT_ID finds it and is then created again. Unlike the other dialects, both functions take
     * only the already-sliced VARBINARY, which is why generateSQLServerView applies substring
     * itself. unpack_numeric_bytes renders the bytes as hex with convert style 2, so 0x12 0x3D
     * gives '123D' and then '-123'. zoned_numeric_bytes reads the bytes as characters and turns a
     * trailing p to y into a negative last digit.
     */
    private static String[] MSSQL_helpers =
        { "                                                                                              ",
          "IF OBJECT_ID(N'dbo.unpack_numeric_bytes') IS NOT NULL                                         ",
          "    BEGIN                                                                                     ",
          "        DROP FUNCTION [dbo].[unpack_numeric_bytes];                                           ",
          "    END                                                                                       ",
          "GO                                                                                            ",
          "                                                                                              ",
          "CREATE FUNCTION [dbo].[unpack_numeric_bytes] (@InputBinaryStr VARBINARY(256))                 ",
          "RETURNS VARCHAR(256)                                                                          ",
          "AS                                                                                            ",
          "    BEGIN                                                                                     ",
          "                                                                                              ",
          "        DECLARE @BinaryStr VARCHAR(256)                                                       ",
          "        DECLARE @StrLen INTEGER                                                               ",
          "                                                                                              ",
          "        SELECT @BinaryStr = convert(varchar,@InputBinaryStr,2)                                ",
          "                                                                                              ",
          "        SELECT @StrLen = len(@BinaryStr)                                                      ",
          "                                                                                              ",
          "        DECLARE @BinarySign CHAR                                                              ",
          "        SELECT @BinarySign = substring(@BinaryStr,@StrLen,1)                                  ",
          "                                                                                              ",
          "        DECLARE @Sign CHAR                                                                    ",
          "        IF @BinarySign = 'D'                                                                  ",
          "           SELECT @Sign = '-'                                                                 ",
          "        ELSE                                                                                  ",
          "           SELECT @Sign = '+'                                                                 ",
          "                                                                                              ",
          "        DECLARE @NumLen INTEGER                                                               ",
          "        SELECT @NumLen = @StrLen - 1                                                          ",
          "                                                                                              ",
          "        DECLARE @NumStr VARCHAR(256)                                                          ",
          "        SELECT @NumStr = @Sign + substring(@BinaryStr,1,@NumLen)                              ",
          "                                                                                              ",
          "        RETURN (SELECT @NumStr)                                                               ",
          "    END                                                                                       ",
          "GO                                                                                            ",
          "                                                                                              ",
          "IF OBJECT_ID(N'dbo.zoned_numeric_bytes') IS NOT NULL                                          ",
          "    BEGIN                                                                                     ",
          "        DROP FUNCTION [dbo].[zoned_numeric_bytes];                                            ",
          "    END                                                                                       ",
          "GO                                                                                            ",
          "                                                                                              ",
          "CREATE FUNCTION [dbo].[zoned_numeric_bytes] (@InputBinaryStr VARBINARY(256))                  ",
          "RETURNS VARCHAR(256)                                                                          ",
          "AS                                                                                            ",
          "    BEGIN                                                                                     ",
          "                                                                                              ",
          "        DECLARE @CharStr VARCHAR(256)                                                         ",
          "        DECLARE @StrLen INTEGER                                                               ",
          "                                                                                              ",
          "        SELECT @CharStr = convert(varchar,@InputBinaryStr)                                    ",
          "                                                                                              ",
          "        SELECT @StrLen = len(@CharStr)                                                        ",
          "                                                                                              ",
          "        DECLARE @OverPunchSign CHAR                                                           ",
          "        SELECT @OverPunchSign = substring(@CharStr,@StrLen,1)                                 ",
          "                                                                                              ",
          "        DECLARE @Sign CHAR                                                                    ",
          "       DECLARE @LastDigit CHAR                                                                ",
          "        IF @OverPunchSign = 'p'                                                               ",
          "           (SELECT @Sign = '-'                                                                ",
          "                 ,@LastDigit = '0')                                                           ",
          "        ELSE IF @OverPunchSign = 'q'                                                          ",
          "           (SELECT @Sign = '-'                                                                ",
          "                 ,@LastDigit = '1')                                                           ",
          "        ELSE IF @OverPunchSign = 'r'                                                          ",
          "           (SELECT @Sign = '-'                                                                ",
          "                 ,@LastDigit = '2')                                                           ",
          "        ELSE IF @OverPunchSign = 's'                                                          ",
          "           (SELECT @Sign = '-'                                                                ",
          "                 ,@LastDigit = '3')                                                           ",
          "        ELSE IF @OverPunchSign = 't'                                                          ",
          "           (SELECT @Sign = '-'                                                                ",
          "                 ,@LastDigit = '4')                                                           ",
          "        ELSE IF @OverPunchSign = 'u'                                                          ",
          "           (SELECT @Sign = '-'                                                                ",
          "                 ,@LastDigit = '5')                                                           ",
          "        ELSE IF @OverPunchSign = 'v'                                                          ",
          "           (SELECT @Sign = '-'                                                                ",
          "                 ,@LastDigit = '6')                                                           ",
          "        ELSE IF @OverPunchSign = 'w'                                                          ",
          "           (SELECT @Sign = '-'                                                                ",
          "                 ,@LastDigit = '7')                                                           ",
          "        ELSE IF @OverPunchSign = 'x'                                                          ",
          "           (SELECT @Sign = '-'                                                                ",
          "                 ,@LastDigit = '8')                                                           ",
          "        ELSE IF @OverPunchSign = 'y'                                                          ",
          "           (SELECT @Sign = '-'                                                                ",
          "                 ,@LastDigit = '9')                                                           ",
          "       ELSE                                                                                   ",
          "          (SELECT @Sign = '+'                                                                 ",
          "                 ,@LastDigit = @OverPunchSign)                                                ",
          "                                                                                              ",
          "                                                                                              ",
          "        DECLARE @NumLen INTEGER                                                               ",
          "        SELECT @NumLen = @StrLen - 1                                                          ",
          "                                                                                              ",
          "        DECLARE @NumStr VARCHAR(256)                                                          ",
          "        SELECT @NumStr = @Sign + substring(@CharStr,1,@NumLen) + @LastDigit                   ",
          "                                                                                              ",
          "        RETURN (SELECT @NumStr)                                                               ",
          "    END                                                                                       ",
          "GO                                                                                            ",
          "                                                                                              "
        };


    /**
     * Command-line entry. The first argument is the layout XML path and the optional second is the
     * DDL output file; without the second, the CREATE TABLE goes to standard output. It always
     * produces PostgreSQL DDL with fixed CHAR types, through the two-argument generateDDL.
     */
    public static void main(String[] args)
    {
        // An empty argument array is rejected before any file is touched; any arguments after the
        // second are ignored.
        if(args.length < 1)
            throw new IllegalArgumentException("Arguments required ==> " +
                    "Input:xfd_xml_file, [Output:outputDDL_file]");

        String inputXfd = args[0];
        // Left null when no second argument is given, which tells generateDDL to keep System.out
        // as it is.
        String outputDDL = null;
        if(args.length > 1)
            outputDDL = args[1];

        // Failures inside generateDDL are printed and swallowed there, so main returns normally
        // even when no DDL was produced.
        generateDDL(inputXfd, outputDDL);
    }

    /**
     * Returns, in document order, the name attribute of every column element whose sqltype is not
     * B, so binary columns are left out. Duplicate names are kept. Any parse or I/O failure is
     * printed and the names gathered so far are returned, which may be an empty list. A column
     * whose offset attribute is not numeric ends the JVM with status 99.
     */
    public static List<String> generateColumnList(String inputXfd)
    {
        String colName = null;
        int offsetInt = 0;

        List<String> columnList = new ArrayList<String>();

        try {

            // A new factory is made on every call, and external entity support is switched off so
            // entity references in the layout are not resolved from outside the file.
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(
                    "javax.xml.stream.isSupportingExternalEntities",
                    Boolean.FALSE);
            // A missing file makes FileReader throw FileNotFoundException, an IOException handled
            // by the catch below, and the method then returns an empty list.
            XMLStreamReader xmlStreamReader = inputFactory
                    .createXMLStreamReader(new BufferedReader(new FileReader(
                            inputXfd)));

            // Only START_ELEMENT events matter; end tags, text and comments are passed over, so
            // nesting depth does not change which columns are found.
            while (xmlStreamReader.hasNext()) {
                int event = xmlStreamReader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    // The reset runs at every start tag, not only at columns, so one column's
                    // attributes cannot carry into the next.
                    colName = null;
                    String len = null;
                    String piclen = null;
                    String offset = null;
                    String place = null;
                    String type = null;
                    offsetInt = 0;

                    // Matching uses the local name, so a namespace prefix on the element does not
                    // stop it from being counted.
                    if (xmlStreamReader.getLocalName().equals("column")) {

                        // Attributes may come in any order, and names other than the listed ones
                        // are ignored.
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);
                            if (name.equals("name")) {
                                colName = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("sqltype")) {
                                type = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("length")) {
                                len = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("piclen")) {
                                piclen = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("place")) {
                                place = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("offset")) {
                                offset = xmlStreamReader.getAttributeValue(i);
                                // A non-numeric offset prints its stack trace and ends the whole
                                // JVM with status 99, not just this call.
                                try {
                                    offsetInt = Integer.parseInt(offset);
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                    System.exit(99);
                                }
                                offsetInt++;
                            }
                        }

                        // A column without a sqltype leaves type null, so this call throws
                        // NullPointerException. The generic catch prints it, and the scan stops
                        // with the names gathered so far.
                        if (!type.equals("B")) {
                            columnList.add(colName);
                        }
                    }
                }
            }
        } catch (javax.xml.stream.FactoryConfigurationError e) {
            // This method reports errors on standard output, while the generators below use
            // standard error.
            System.out.println("FactoryConfigurationError" + e.getMessage());
        } catch (javax.xml.stream.XMLStreamException e) {
            System.out.println("XMLStreamException" + e.getMessage());
        } catch (java.io.IOException e) {
            e.printStackTrace();
            System.out.println("IOException" + e.getMessage());
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Never null, but possibly empty or partial after a failure.
        return(columnList);
    }

    /**
     * Writes PostgreSQL DDL with CHAR types and no key clause to standard output.
     */
    public static void generateDDL(String inputXfd)
    {
        generateDDL(inputXfd, null);
    }

    /**
     * PostgreSQL with fixed CHAR types; a null outputDDL keeps standard output.
     */
    public static void generateDDL(String inputXfd, String outputDDL)
    {
        generateDDL(inputXfd, outputDDL, Database.POSTGRES, false);
    }

    /**
     * No primary-key clause, and the table name comes from the dataset element.
     */
    public static void generateDDL(String inputXfd, String outputDDL,
                                   Database dbType,  boolean useVarchar)
    {
        generateDDL(inputXfd, outputDDL, dbType, useVarchar, null, null);
    }

    /**
     * Keeps the dataset element's own name as the table name.
     */
    public static void generateDDL(String inputXfd, String outputDDL,
                                   Database dbType,  boolean useVarchar,
                                   List<String> pKey, List<String> aKey)
    {
        generateDDL(inputXfd, outputDDL, dbType, useVarchar, pKey, aKey, null);
    }

    /**
     * Prints a CREATE TABLE whose columns follow the layout, then an optional primary-key
     * constraint. The table name is the dataset element's name attribute unless tblname replaces
     * it. sqltype A becomes CHAR(piclen), or a varying character type when useVarchar is set. NZ
     * and NP become NUMERIC(piclen[,place]). Every other sqltype, B included, becomes INTEGER with
     * no size. Columns are printed as they are read, so the statement's column order is the file's
     * order.
     */
    public static void generateDDL(String inputXfd, String outputDDL,
                                   Database dbType,  boolean useVarchar,
                                   List<String> pKey, List<String> aKey,
                                   String tblname)
    {
        PrintStream outPrintStream;

        String colName = null;
        String sqlType = null;
        String sqlSize = null;
        String piclen = null;
        String usage = null;
        String place = null;
        String type = null;

        // Save the original system output
        PrintStream origSysout = System.out;

        try {
            // A new PrintStream on a File creates the file or truncates an existing one. A bad
            // path throws FileNotFoundException, reported by the IOException catch before anything
            // is printed. Until the finally block runs, every print to System.out from any thread
            // goes to this file.
            if(outputDDL != null) {
                outPrintStream = new PrintStream(new File(outputDDL));
                System.setOut(outPrintStream);
            }

            // Same reader setup as generateColumnList: external entities off, and the file read
            // through a buffered FileReader.
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(
                    "javax.xml.stream.isSupportingExternalEntities",
                     Boolean.FALSE);
            XMLStreamReader xmlStreamReader = inputFactory
                    .createXMLStreamReader(new BufferedReader(new FileReader(
                    inputXfd)));

            // The first column line starts with a space and every later line with a comma, so the
            // list never ends with a trailing comma and the names stay aligned under each other.
            String comma = " ";
            boolean commaIsOn = false;
            // Stays null until a dataset start tag is read; the tblname override is applied only
            // at that moment, so it takes effect only if the layout has a dataset element.
            String tableName = null;
            while (xmlStreamReader.hasNext()) {
                int event = xmlStreamReader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    // Cleared at every start tag, so a column missing an attribute sees null
                    // rather than the previous column's value. usage is not among the cleared
                    // variables.
                    colName = null;
                    sqlType = null;
                    sqlSize = null;
                    piclen = null;
                    place = null;
                    type = null;
                    // The header is printed as soon as the dataset start tag is met, before its
                    // columns, which lets every column line be streamed straight out afterwards.
                    if (xmlStreamReader.getLocalName().equals("dataset")) {
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);
                            if (name.equals("name")) {
                                tableName = xmlStreamReader.getAttributeValue(i);
                            }
                        }
                        // tblname wins over the attribute even when the dataset has no name
                        // attribute at all.
                        if(tblname != null)
                            tableName = tblname;

                        System.out.println("CREATE TABLE " + tableName);
                        System.out.println("(");
                    } else if (xmlStreamReader.getLocalName().equals("column")) {
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);
                            if (name.equals("name")) {
                                colName = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("sqltype")) {
                                type = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("piclen")) {
                                piclen = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("place")) {
                                place = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("usage")) {
                                usage = xmlStreamReader.getAttributeValue(i);
                            }
                        }
                        // A column without a sqltype throws NullPointerException here. The generic
                        // catch prints it and returns, so the output holds an unfinished statement
                        // without its closing parenthesis.
                        if (type.equals("A")) {
                            if(useVarchar) {
                                // MSSQL_SERVER has no case of its own and takes the default
                                // VARCHAR; only POSTGRES gets a different spelling.
                                switch(dbType) {
                                    case POSTGRES: sqlType = "CHAR VARYING";
                                        break;
                                    case MYSQL: sqlType = "VARCHAR";
                                        break;
                                    case DB2: sqlType = "VARCHAR";
                                        break;
                                    case ORACLE: sqlType = "VARCHAR";
                                        break;
                                    default:sqlType = "VARCHAR";
                                        break;
                                }
                            }
                            else {
                                sqlType = "CHAR";
                            }
                            // piclen, not the byte length, sets the character size; a missing
                            // piclen is concatenated as the text null, giving CHAR(null).
                            sqlSize = piclen;
                            // The name is padded to 35 characters and the type to 15. A first
                            // column CUST_NAME with piclen 30 prints a space, CUST_NAME, 26
                            // spaces, then CHAR(30) and 7 spaces.
                            System.out.println(comma +
                                    String.format("%1$-35s%2$-15s", colName,
                                            (sqlType + "(" + sqlSize + ")")));
                        } else if (type.equals("NZ") ||
                                   type.equals("NP")) {
                            sqlType = "NUMERIC";
                            // place is the count of digits after the decimal point: piclen 7 with
                            // place 2 gives NUMERIC(7,2), and with no place attribute it gives
                            // NUMERIC(7).
                            sqlSize = piclen + ((place != null) ? ("," + place) : "");
                            System.out.println(comma +
                                    String.format("%1$-35s%2$-15s", colName,
                                            (sqlType + "(" + sqlSize + ")")));
                        } else {
                            // Every sqltype other than A, NZ and NP lands here, binary and unknown
                            // types alike, and is printed as INTEGER with no size.
                            sqlType = "INTEGER";
                            sqlSize = piclen;
                            System.out.println(comma +
                                    String.format("%1$-35s%2$-15s",colName, sqlType));
                        }
                        // The switch happens once, after the first column line, so only that line
                        // keeps the leading space.
                        if (!commaIsOn) {
                            comma = ",";
                            commaIsOn = true;
                        }
                    }
                }
            }
            // Printed after the whole file has been read, even when no column was found; in that
            // case the table opens and closes with no columns.
            System.out.println(");");
            // A null or empty key list prints no constraint; the key names are not checked against
            // the layout's columns.
            if(pKey != null && !pKey.isEmpty()) {
                System.out.println();
                System.out.println("ALTER TABLE " + tableName);
                // The constraint name is the table name plus _pk, so table CUSTOMER gives
                // CUSTOMER_pk.
                System.out.println("  ADD CONSTRAINT " + tableName + "_pk");
                // Joins the key names with commas and no spaces, in list order: [ID, SEQ] gives
                // ID,SEQ.
                StringBuffer keyListBuffer = new StringBuffer();
                boolean isFirstItem = true;
                for(String s : pKey) {
                    // isFirstItem only suppresses the separator before the first name.
                    if(isFirstItem)
                        isFirstItem = false;
                    else
                        keyListBuffer.append(",");
                    keyListBuffer.append(s);

                }
                System.out.println("    PRIMARY KEY (" + keyListBuffer.toString() + ");");
            }
        } catch (javax.xml.stream.FactoryConfigurationError e) {
            // Parse problems go to standard error, which the redirection never touches. The method
            // returns, and any lines already written to the output file stay there.
            System.err.println("FactoryConfigurationError" + e.getMessage());
            return;
        } catch (javax.xml.stream.XMLStreamException e) {
            System.err.println("XMLStreamException" + e.getMessage());
            return;
        } catch (java.io.IOException e) {
            e.printStackTrace();
            System.err.println("IOException" + e.getMessage());
            return;
        } catch(Exception e){
            e.printStackTrace();
            return;
        } finally {
            // Runs on every exit path, including the early returns in the catch blocks, so
            // printing after this method goes back to the original stream.
            if(outputDDL != null) {
                System.setOut(origSysout);
            }
        }
    }

    /**
     * PostgreSQL plain view with CHAR types, written to standard output.
     */
    public static void generateView(String inputXfd)
    {
        generateView(inputXfd, null);
    }

    /**
     * PostgreSQL plain view with fixed CHAR types.
     */
    public static void generateView(String inputXfd, String outputDDL)
    {
        generateView(inputXfd, outputDDL, Database.POSTGRES, false);
    }

    /**
     * A plain view, not a materialized one, reading from the dataset's own table name.
     */
    public static void generateView(String inputXfd, String outputDDL,
                                    Database dbType,  boolean useVarchar)
    {
        generateView(inputXfd, outputDDL, dbType, useVarchar, false, null);
    }

    /**
     * Reads from the dataset element's own name.
     */
    public static void generateView(String inputXfd, String outputDDL,
                                    Database dbType,  boolean useVarchar,
                                    boolean isMaterialized)
    {
        generateView(inputXfd, outputDDL, dbType, useVarchar,
                     isMaterialized,  null);
    }

    /**
     * Dispatches on dbType to the dialect's generator. The MYSQL and MSSQL_SERVER generators have
     * no materialized form, so isMaterialized is dropped for them. Every generator names the view
     * after the first group element that carries a name, plus _view. Each reads from tblName, or
     * from the dataset's name attribute when tblName is null.
     */
    public static void generateView(String inputXfd, String outputDDL,
                                    Database dbType,  boolean useVarchar,
                                    boolean isMaterialized, String tblName)
    {
        // A null dbType makes the enum switch throw NullPointerException before any file is
        // opened.
        switch (dbType) {
            case POSTGRES:
                generatePostgresView(inputXfd, outputDDL, useVarchar,
                                     isMaterialized, tblName);
                break;
            case MYSQL:
                generateMySQLView(inputXfd, outputDDL, useVarchar, tblName);
                break;
            case DB2:
                generateDB2View(inputXfd, outputDDL, useVarchar,
                                isMaterialized, tblName);
                break;
            case ORACLE:
                generateOracleView(inputXfd, outputDDL, useVarchar,
                                   isMaterialized, tblName);
                break;
            case MSSQL_SERVER:
                generateSQLServerView(inputXfd, outputDDL, useVarchar, tblName);
                break;
            default:
                generatePostgresView(inputXfd, outputDDL, useVarchar);
                break;
        }
    }

    /**
     * SQL Server view reading from the dataset's own table name.
     */
    public static void generateSQLServerView(String inputXfd, String outputDDL,
                                             boolean useVarchar)
    {
        generateSQLServerView(inputXfd, outputDDL, useVarchar, null);
    }

    /**
     * Prints a SQL Server CREATE VIEW that slices each column out of the [data] binary column of
     * [dbo].[tableName] and converts the slice. A columns are cast to char or varchar of piclen.
     * NZ columns go through dbo.zoned_numeric_bytes into decimal(piclen[,place]). NP columns go
     * through dbo.unpack_numeric_bytes and are scaled by place. All other columns are cast
     * straight to smallint, int or bigint. Select items use bare aliases with no AS keyword. The
     * dbo helper functions from MSSQL_helpers must exist before this view is created.
     */
    public static void generateSQLServerView(String inputXfd, String outputDDL,
                                             boolean useVarchar,
                                             String tableName)
    {
        PrintStream outPrintStream;

        String colName = null;
        String sqlType = null;
        String sqlSize = null;
        String len = null;
        String piclen = null;
        String offset = null;
        String place = null;
        String type = null;
        int offsetInt = 0;

        // Save the original system output
        PrintStream origSysout = System.out;

        try {
            // Same output redirection as generateDDL: the file is created or truncated, and
            // System.out points at it until the finally block.
            if(outputDDL != null) {
                outPrintStream = new PrintStream(new File(outputDDL));
                System.setOut(outPrintStream);
            }

            // External entity support is off for this reader as well.
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(
                    "javax.xml.stream.isSupportingExternalEntities",
                    Boolean.FALSE);
            XMLStreamReader xmlStreamReader = inputFactory
                    .createXMLStreamReader(new BufferedReader(new FileReader(
                            inputXfd)));

            // Empty before the first column and a comma afterwards, so every select item after the
            // first starts with a comma.
            String comma = "";
            // Set from the first group that carries a name. If the first group met has no name,
            // the header prints just _view and firstPass stays true, so the next group prints
            // another header.
            String layoutName = "";
            boolean firstPass = true;
            boolean commaIsOn = false;

            while (xmlStreamReader.hasNext()) {
                int event = xmlStreamReader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    colName = null;
                    sqlType = null;
                    sqlSize = null;
                    len = null;
                    piclen = null;
                    offset = null;
                    place = null;
                    type = null;
                    offsetInt = 0;
                    // Filled from the dataset only when the caller passed null. getAttributeValue
                    // with a null namespace matches the name attribute in any namespace.
                    if (tableName == null && xmlStreamReader.getLocalName().equals("dataset"))
                        tableName = xmlStreamReader.getAttributeValue(null, "name");
                    // Only the first named group opens the view. Later groups match neither
                    // branch, yet their columns still join the same SELECT list.
                    if (firstPass && xmlStreamReader.getLocalName().equals("group")) {
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);
                            if (name.equals("name")) {
                                layoutName = xmlStreamReader.getAttributeValue(i);
                                firstPass = false;
                                break;
                            }
                        }
                        System.out.println("CREATE VIEW " + layoutName +
                                "_view AS");
                        System.out.println("SELECT");
                    } else if (xmlStreamReader.getLocalName().equals("column")) {
                        // Attributes may appear in any order; unknown names are ignored.
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);
                            if (name.equals("name")) {
                                colName = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("sqltype")) {
                                type = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("length")) {
                                len = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("piclen")) {
                                piclen = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("place")) {
                                place = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("offset")) {
                                offset = xmlStreamReader.getAttributeValue(i);
                                // A non-numeric offset ends the JVM with status 99, leaving a
                                // partly written view in the output file.
                                try {
                                    offsetInt = Integer.parseInt(offset);
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                    System.exit(99);
                                }
                                // The layout's offset counts from 0 while SQL substring counts
                                // from 1, so offset 0 becomes start 1 and offset 20 becomes start
                                // 21.
                                offsetInt++;
                            }
                        }
                        // len is the byte length of the slice and piclen is the declared character
                        // size, and the two are used separately. A column with length 10 and
                        // piclen 10 gives substring(...,start,10) cast as char(10).
                        if (type.equals("A")) {
                            sqlSize = piclen;
                            if(useVarchar)
                                sqlType = "varchar"+ "(" + sqlSize + ")";
                            else
                                sqlType = "char"+ "(" + sqlSize + ")";
                            // Table CUST, offset 4, length 10, piclen 10 and name CUST_NAME print
                            // cast(substring([dbo].[CUST].[data],5,10) as char(10)) CUST_NAME.
                            System.out.println("     " + comma + "cast(substring([dbo]" +
                                    ".[" + tableName + "].[data]," + offsetInt + "," + len +
                                    ") as " + sqlType + ") " + colName);
                        } else {
                            // Every non-character column starts as decimal; the integer branch
                            // below prints its own type instead.
                            sqlType = "decimal";

                            if (type.equals("NZ")) {
                                // The scale comes from place when present, so piclen 7 with place
                                // 2 gives (7,2).
                                sqlSize = "(" + piclen +
                                        ((place != null) ? ("," + place) : "") + ")";
                                // The helper reads the last character as the sign. A five-byte
                                // slice 0012u ends in u, so it returns -00125, and convert turns
                                // that text into a decimal of the declared size. Table T, offset
                                // 8, length 5 prints
                                // convert(decimal(7,2),[dbo].[zoned_numeric_bytes](substring([dbo].[T].[data],9,5)))
                                // AMT.
                                System.out.println("     " + comma +
                                        "convert(" + sqlType + sqlSize +
                                        ",[dbo].[zoned_numeric_bytes]" +
                                        "(substring([dbo].[" + tableName + "].[data]," +
                                        offsetInt + "," + len + "))) " + colName);
                            } else if(type.equals("NP")) {
                                // With place, the unpacked digits count units of the smallest
                                // decimal place and are multiplied down by a fraction built from
                                // place.
                                if (place != null) {
                                    int numOfZeros = 1;
                                    try {
                                        numOfZeros = Integer.parseInt(place);
                                    } catch (NumberFormatException nfe) {
                                        // An unparsable place falls back to one digit, so the
                                        // multiplier becomes .1.
                                        numOfZeros = 1;
                                    }
                                    // place 3 gives the format %03d, which renders 1 as 001, so
                                    // the multiplier is .001; place 2 gives .01.
                                    String format = "%0" + numOfZeros + "d";
                                    String strValOfDec =
                                            "." + String.format(format, 1);
                                    sqlSize = "(" + piclen + "," + place + ")";
                                    // Table T, offset 10, length 4, place 2 and name AMT print
                                    // convert(decimal,[dbo].[unpack_numeric_bytes](substring([dbo].[T].[data],11,4)))
                                    // *.01 AMT. Bytes 00 12 34 5C unpack to +0012345 and then give
                                    // 123.45.
                                    System.out.println("     " + comma +
                                            "convert(" +
                                            sqlType + "," +
                                            "[dbo].[unpack_numeric_bytes]" +
                                            "(substring([dbo].[" +
                                            tableName + "].[data]," + offsetInt +
                                            "," + len + "))) *"
                                            + strValOfDec + " " + colName);
                                } else {
                                    sqlSize = "(" + piclen + ")";
                                    // Without place the unpacked text is converted to plain
                                    // decimal, so the server's default precision and scale apply
                                    // and no scaling is done.
                                    System.out.println("     " + comma +
                                            "convert(" + sqlType + "," +
                                            "[dbo].[unpack_numeric_bytes]" +
                                            "(substring([dbo].[" + tableName +
                                            "].[data]," + offsetInt + "," + len +
                                            "))) " + colName);
                                }
                            } else {
                                // Any other sqltype, binary included, is read as a whole number
                                // whose SQL Server type depends on piclen.
                                sqlType = "integer";
                                sqlSize = piclen + ",0";
                                String intType = null;
                                // piclen is halved with integer division: piclen 10 or more gives
                                // bigint, 6 to 9 gives int, and 5 or less gives smallint; piclen 9
                                // halves to 4, which gives int. A missing or non-numeric piclen
                                // throws NumberFormatException, which the generic catch reports,
                                // and the view stays unfinished.
                                if((Integer.valueOf(piclen).intValue() / 2) > 4 )
                                    intType = "bigint";
                                else if((Integer.valueOf(piclen).intValue() / 2) > 2 )
                                    intType = "int";
                                else
                                    intType = "smallint";

                                // Offset 30, length 4, piclen 9 and name QTY print
                                // cast(substring([dbo].[T].[data],31,4) as int) QTY.
                                System.out.println("     " + comma +
                                        "cast(substring([dbo]" +
                                        ".[" + tableName + "].[data]," + offsetInt + "," + len +
                                        ") as " + intType + ") " + colName);
                            }
                        }
                        // Turned on once after the first select item, so no leading comma comes
                        // before it.
                        if (!commaIsOn) {
                            comma = ",";
                            commaIsOn = true;
                        }
                    }
                }
            }

            // The view reads from tableName. When no table name is passed, it is the dataset name.
            System.out.println("  FROM " + tableName);
            // The statement's semicolon goes on its own line after the FROM clause.
            System.out.println(";");
        } catch (javax.xml.stream.FactoryConfigurationError e) {
            // Errors go to standard error and the method returns; lines already written stay in
            // the output file.
            System.err.println("FactoryConfigurationError" + e.getMessage());
            return;
        } catch (javax.xml.stream.XMLStreamException e) {
            System.err.println("XMLStreamException" + e.getMessage());
            return;
        } catch (java.io.IOException e) {
            e.printStackTrace();
            System.err.println("IOException" + e.getMessage());
            return;
        } catch(Exception e){
            // Also catches the NumberFormatException from a bad piclen and the
            // NullPointerException from a missing sqltype.
            e.printStackTrace();
            return;
        } finally {
            // Runs after the early returns too, so printing after this method goes back to the
            // original stream.
            if(outputDDL != null) {
                System.setOut(origSysout);
            }
        }
    }

    /**
     * Non-materialized Oracle view of the dataset's table.
     */
    public static void generateOracleView(String inputXfd, String outputDDL,
                                          boolean useVarchar)
    {
        generateOracleView(inputXfd, outputDDL, useVarchar, false);
    }

    /**
     * Reads from the dataset element's own name.
     */
    public static void generateOracleView(String inputXfd, String outputDDL,
                                          boolean useVarchar,
                                          boolean isMaterialized)
    {
        generateOracleView(inputXfd, outputDDL,
                           useVarchar, isMaterialized,  null);
    }

    /**
     * Oracle form. Each column becomes cast(...) AS name over substring(tableName.data, start,
     * length), using the MySQL/MariaDB helper set that the helper methods return for ORACLE. A
     * columns are cast to char or varchar of piclen. NZ columns go through zoned_numeric_bytes
     * into decimal. NP columns go through unpack_numeric_bytes and, when place is given, are
     * multiplied down before the cast. Anything else goes to blob_to_int together with the slice
     * length. With isMaterialized the header asks for a materialized view instead of a plain one.
     */
    public static void generateOracleView(String inputXfd, String outputDDL,
                                          boolean useVarchar,
                                          boolean isMaterialized,
                                          String tableName)
    {
        PrintStream outPrintStream;

        String colName = null;
        String sqlType = null;
        String sqlSize = null;
        String len = null;
        String piclen = null;
        String offset = null;
        String place = null;
        String type = null;
        int offsetInt = 0;

        // Save the original system output
        PrintStream origSysout = System.out;

        try {
            // Same file redirection as the other generators; a bad path is reported by the
            // IOException catch before any output.
            if(outputDDL != null) {
                outPrintStream = new PrintStream(new File(outputDDL));
                System.setOut(outPrintStream);
            }

            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(
                    "javax.xml.stream.isSupportingExternalEntities",
                    Boolean.FALSE);
            XMLStreamReader xmlStreamReader = inputFactory
                    .createXMLStreamReader(new BufferedReader(new FileReader(
                            inputXfd)));

            // Empty until the first column is printed, then a comma for every later item.
            String comma = "";
            boolean commaIsOn = false;
            String layoutName = "";
            boolean firstPass = true;
            while (xmlStreamReader.hasNext()) {
                int event = xmlStreamReader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    colName = null;
                    sqlType = null;
                    sqlSize = null;
                    len = null;
                    piclen = null;
                    offset = null;
                    place = null;
                    type = null;
                    offsetInt = 0;
                    // The caller's tableName takes priority; the dataset's name is read only when
                    // it is null.
                    if (tableName == null && xmlStreamReader.getLocalName().equals("dataset"))
                        tableName = xmlStreamReader.getAttributeValue(null, "name");
                    // The header opens on the first named group; a group without a name prints a
                    // header with an empty layout name and leaves firstPass set.
                    if (firstPass && xmlStreamReader.getLocalName().equals("group")) {
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);
                            if (name.equals("name")) {
                                layoutName = xmlStreamReader.getAttributeValue(i);
                                firstPass = false;
                                break;
                            }
                        }
                        // Both branches end with SELECT on its own line, so the column lines that
                        // follow fit either header.
                        if(isMaterialized) {
                            System.out.println("CREATE MATERIALIZED VIEW " + layoutName +
                                    "_view");
                            // BUILD IMMEDIATE fills the view when it is created, REFRESH FORCE
                            // lets Oracle choose a fast or complete refresh, and ON COMMIT
                            // refreshes it after commits to the base table.
                            System.out.println("BUILD IMMEDIATE");
                            System.out.println("REFRESH FORCE");
                            System.out.println("ON COMMIT");
                            System.out.println("AS");
                            System.out.println("SELECT");
                        } else {
                            System.out.println("CREATE VIEW " + layoutName +
                                    "_view AS");
                            System.out.println("SELECT");
                        }
                    } else if (xmlStreamReader.getLocalName().equals("column")) {
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);
                            if (name.equals("name")) {
                                colName = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("sqltype")) {
                                type = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("length")) {
                                len = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("piclen")) {
                                piclen = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("place")) {
                                place = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("offset")) {
                                offset = xmlStreamReader.getAttributeValue(i);
                                try {
                                    // A non-numeric offset ends the JVM with status 99.
                                    offsetInt = Integer.parseInt(offset);
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                    System.exit(99);
                                }
                                // Zero-based offset to one-based substring start: offset 0 becomes
                                // 1.
                                offsetInt++;
                            }
                        }
                        // A missing sqltype throws NullPointerException here, which the generic
                        // catch reports.
                        if (type.equals("A")) {
                            sqlSize = piclen;
                            if(useVarchar)
                                sqlType = "varchar" + "(" + sqlSize + ")";
                            else
                                sqlType = "char" + "(" + sqlSize + ")";

                            // Table T, offset 0, length 8, piclen 8 and name CODE print
                            // cast(substring(T.data,1,8) as char(8)) AS CODE.
                            System.out.println("     " + comma +
                                    "cast(substring(" + tableName +
                                    ".data," + offsetInt + "," + len +
                                    ") as " + sqlType + ") AS " + colName);
                        } else {
                            sqlType = "decimal";

                            if (type.equals("NZ")) {
                                sqlSize = "(" + piclen + ((place != null) ?
                                        ("," + place) : "") + ")";
                                // Offset 8, length 5, piclen 5, place 2 and name AMT print
                                // cast(zoned_numeric_bytes(T.data,9,5) as decimal(5,2)) AS AMT.
                                System.out.println("     " + comma +
                                        "cast(zoned_numeric_bytes(" +
                                        tableName + ".data,"
                                        + offsetInt + "," + len + ") as "
                                        + sqlType + sqlSize + ") AS "
                                        + colName);
                            } else if(type.equals("NP")) {
                                if(place != null) {
                                    int numOfZeros = 1;
                                    try {
                                        // An unparsable place falls back to one digit, so the
                                        // multiplier becomes .1.
                                        numOfZeros = Integer.parseInt(place);
                                    } catch (NumberFormatException nfe) {
                                        numOfZeros = 1;
                                    }
                                    // place 2 builds %02d, which gives 01, so the multiplier text
                                    // is .01.
                                    String format = "%0" + numOfZeros + "d";
                                    String strValOfDec =
                                            "." + String.format(format, 1);
                                    sqlSize = "(" + piclen + "," + place + ")";
                                    // Offset 13, length 4, piclen 7, place 2 and name BAL print
                                    // cast((unpack_numeric_bytes(T.data,14,4) *.01) as
                                    // decimal(7,2)) AS BAL. Bytes 00 12 34 5C unpack to +0012345,
                                    // and the multiplication gives 123.45.
                                    System.out.println("     " + comma +
                                            "cast((unpack_numeric_bytes(" +
                                            tableName+ ".data,"
                                            + offsetInt + "," + len +
                                            ") *" + strValOfDec + ") as "
                                            + sqlType + sqlSize + ") AS "
                                            + colName);
                                } else {
                                    sqlSize = "(" + piclen + ")";
                                    // Without place the unpacked text is cast straight to
                                    // decimal(piclen).
                                    System.out.println("     " + comma +
                                            "cast(unpack_numeric_bytes(" +
                                            tableName+ ".data," +
                                            offsetInt + "," + len
                                            + ") as " + sqlType + sqlSize +
                                            ") AS " + colName);
                                }
                            } else {
                                sqlType = "integer";
                                sqlSize = piclen + ",0";
                                // blob_to_int gets the slice and its length. The MySQL helper
                                // reads the slice's hex as an unsigned number, and values above
                                // 2147483647 become negative, so FF FF FF FE gives -2. Offset 30,
                                // length 4 prints blob_to_int(substring(T.data,31,4),4) AS QTY.
                                System.out.println("     " + comma +
                                        "blob_to_int(substring(" +
                                        tableName+ ".data," + offsetInt + "," + len +
                                        ")," + len + ") AS " + colName);
                            }
                        }
                        // Set once, after the first select item.
                        if (!commaIsOn) {
                            comma = ",";
                            commaIsOn = true;
                        }
                    }
                }
            }

            // FROM names the table whose data column every select item slices.
            System.out.println("  FROM " + tableName);
            System.out.println(";");
        } catch (javax.xml.stream.FactoryConfigurationError e) {
            // Reported on standard error; the file keeps whatever was printed before the failure.
            System.err.println("FactoryConfigurationError" + e.getMessage());
            return;
        } catch (javax.xml.stream.XMLStreamException e) {
            System.err.println("XMLStreamException" + e.getMessage());
            return;
        } catch (java.io.IOException e) {
            e.printStackTrace();
            System.err.println("IOException" + e.getMessage());
            return;
        } catch(Exception e){
            e.printStackTrace();
            return;
        } finally {
            // Restores the original stream on every exit path, including the early returns.
            if(outputDDL != null) {
                System.setOut(origSysout);
            }
        }
    }

    /**
     * DB2 plain view reading from the dataset's own table name.
     */
    public static void generateDB2View(String inputXfd, String outputDDL,
                                       boolean useVarchar)
    {
        generateDB2View(inputXfd, outputDDL, useVarchar, false);
    }

    /**
     * Reads from the dataset element's own name.
     */
    public static void generateDB2View(String inputXfd, String outputDDL,
                                       boolean useVarchar,
                                       boolean isMaterialized)
    {
        generateDB2View(inputXfd, outputDDL, useVarchar, isMaterialized,  null);
    }

    /**
     * DB2 form, with the same select items and helper names as the Oracle and MySQL generators.
     * With isMaterialized the statement becomes CREATE TABLE ... AS (SELECT ... FROM ...) with
     * deferred, system-maintained refresh. A REFRESH TABLE statement then fills it. The closing
     * parenthesis and the refresh clauses are printed after the loop, so both parts depend on the
     * same flag.
     */
    public static void generateDB2View(String inputXfd, String outputDDL,
                                       boolean useVarchar,
                                       boolean isMaterialized,
                                       String tableName)
    {
        PrintStream outPrintStream;

        String colName = null;
        String sqlType = null;
        String sqlSize = null;
        String len = null;
        String piclen = null;
        String offset = null;
        String place = null;
        String type = null;
        int offsetInt = 0;

        // Save the original system output
        PrintStream origSysout = System.out;

        try {
            // The output file is created or truncated here, and System.out writes to it until the
            // finally block.
            if(outputDDL != null) {
                outPrintStream = new PrintStream(new File(outputDDL));
                System.setOut(outPrintStream);
            }

            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(
                    "javax.xml.stream.isSupportingExternalEntities",
                    Boolean.FALSE);
            XMLStreamReader xmlStreamReader = inputFactory
                    .createXMLStreamReader(new BufferedReader(new FileReader(
                            inputXfd)));

            // Empty before the first select item and a comma afterwards.
            String comma = "";
            boolean commaIsOn = false;
            String layoutName = "";
            boolean firstPass = true;

            while (xmlStreamReader.hasNext()) {
                int event = xmlStreamReader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    colName = null;
                    sqlType = null;
                    sqlSize = null;
                    len = null;
                    piclen = null;
                    offset = null;
                    place = null;
                    type = null;
                    offsetInt = 0;
                    // Uses the dataset's name only when the caller gave no table name.
                    if (tableName == null && xmlStreamReader.getLocalName().equals("dataset"))
                        tableName = xmlStreamReader.getAttributeValue(null, "name");
                    // The header opens on the first group that carries a name; groups after it add
                    // no header.
                    if (firstPass && xmlStreamReader.getLocalName().equals("group")) {
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);
                            if (name.equals("name")) {
                                layoutName = xmlStreamReader.getAttributeValue(i);
                                firstPass = false;
                                break;
                            }
                        }
                        // The opening parenthesis before SELECT pairs with the closing one printed
                        // after FROM at the end of the method.
                        if (isMaterialized) {
                            System.out.println("CREATE TABLE " + layoutName +
                                               "_view AS");
                            System.out.println("(SELECT");
                        } else {
                            System.out.println("CREATE VIEW " + layoutName +
                                               "_view AS");
                            System.out.println("SELECT");
                        }
                    } else if (xmlStreamReader.getLocalName().equals("column")) {
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);
                            if (name.equals("name")) {
                                colName = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("sqltype")) {
                                type = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("length")) {
                                len = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("piclen")) {
                                piclen = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("place")) {
                                place = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("offset")) {
                                offset = xmlStreamReader.getAttributeValue(i);
                                try {
                                    // A non-numeric offset ends the JVM with status 99.
                                    offsetInt = Integer.parseInt(offset);
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                    System.exit(99);
                                }
                                // Zero-based offset to one-based substring start: offset 20
                                // becomes 21.
                                offsetInt++;
                            }
                        }
                        if (type.equals("A")) {
                            sqlSize = piclen;
                            if(useVarchar)
                                sqlType = "varchar"  + "(" + sqlSize + ")";
                            else
                                sqlType = "char"  + "(" + sqlSize + ")";

                            // Table T, offset 0, length 8, piclen 8 print
                            // cast(substring(T.data,1,8) as char(8)) AS CODE; useVarchar swaps
                            // char for varchar.
                            System.out.println("     " + comma +
                                    "cast(substring(" + tableName +
                                    ".data," + offsetInt + "," + len +
                                    ") as " + sqlType + ") AS " +
                                    colName);
                        } else {
                            sqlType = "decimal";

                            if (type.equals("NZ")) {
                                sqlSize = "(" + piclen + ((place != null) ?
                                                          ("," + place) : "") + ")";
                                // Without place, offset 8, length 5, piclen 5 and name QTY print
                                // cast(zoned_numeric_bytes(T.data,9,5) as decimal(5)) AS QTY.
                                System.out.println("     " + comma +
                                        "cast(zoned_numeric_bytes(" +
                                        tableName + ".data,"
                                        + offsetInt + "," + len + ") as " +
                                        sqlType + sqlSize + ") AS " + colName);
                            } else if(type.equals("NP")) {
                                if(place != null) {
                                    int numOfZeros = 1;
                                    try {
                                        // An unparsable place falls back to one digit, so the
                                        // multiplier becomes .1.
                                        numOfZeros = Integer.parseInt(place);
                                    } catch (NumberFormatException nfe) {
                                        numOfZeros = 1;
                                    }
                                    // place 4 builds %04d, which gives 0001, so the multiplier is
                                    // .0001.
                                    String format = "%0" + numOfZeros + "d";
                                    String strValOfDec =
                                            "." + String.format(format, 1);
                                    sqlSize = "(" + piclen + "," + place + ")";
                                    // The multiplication sits inside the cast, so the scaled value
                                    // is what gets fitted to decimal(piclen,place).
                                    System.out.println("     " + comma +
                                            "cast((unpack_numeric_bytes(" +
                                            tableName+ ".data,"
                                            + offsetInt + "," + len +
                                            ") *" + strValOfDec + ") as "
                                            + sqlType + sqlSize + ") AS "
                                            + colName);
                                } else {
                                    sqlSize = "(" + piclen + ")";
                                    // Without place the unpacked text is cast straight to
                                    // decimal(piclen).
                                    System.out.println("     " + comma +
                                            "cast(unpack_numeric_bytes(" +
                                            tableName+ ".data," +
                                            offsetInt + "," + len
                                            + ") as " + sqlType + sqlSize +
                                            ") AS " + colName);
                                }
                            } else {
                                sqlType = "integer";
                                sqlSize = piclen + ",0";
                                // Offset 30, length 4 and name QTY print
                                // blob_to_int(substring(T.data,31,4),4) AS QTY.
                                System.out.println("     " + comma +
                                        "blob_to_int(substring(" +
                                        tableName+ ".data," + offsetInt + "," + len +
                                        ")," + len + ") AS " + colName);
                            }
                        }
                        // Set once, so only the first select item has no leading comma.
                        if (!commaIsOn) {
                            comma = ",";
                            commaIsOn = true;
                        }
                    }
                }
            }
            // DATA INITIALLY DEFERRED leaves the table empty at creation, and REFRESH DEFERRED
            // with MAINTAINED BY SYSTEM leaves refreshing to DB2. The REFRESH TABLE statement
            // printed next, naming tableName plus _view, is what fills it.
            if (isMaterialized) {
                System.out.println("  FROM " + tableName + " )");
                System.out.println("DATA INITIALLY DEFERRED");
                System.out.println("REFRESH DEFERRED");
                System.out.println("MAINTAINED BY SYSTEM");
                System.out.println("ENABLE QUERY OPTIMIZATION");
                // This semicolon ends the CREATE statement; the one printed after the if/else ends
                // the REFRESH TABLE statement, or the plain view in the other branch.
                System.out.println(";");
                System.out.println(" ");
                System.out.println("REFRESH TABLE " + tableName + "_view");
            } else {
                System.out.println("  FROM " + tableName);
            }
            // Printed in both cases, closing whichever statement came last.
            System.out.println(";");
        } catch (javax.xml.stream.FactoryConfigurationError e) {
            // Reported on standard error; lines already printed stay in the output.
            System.err.println("FactoryConfigurationError" + e.getMessage());
            return;
        } catch (javax.xml.stream.XMLStreamException e) {
            System.err.println("XMLStreamException" + e.getMessage());
            return;
        } catch (java.io.IOException e) {
            e.printStackTrace();
            System.err.println("IOException" + e.getMessage());
            return;
        } catch(Exception e){
            e.printStackTrace();
            return;
        } finally {
            // Restores the original stream on every exit path.
            if(outputDDL != null) {
                System.setOut(origSysout);
            }
        }
    }

    /**
     * PostgreSQL plain view reading from the dataset's own table name.
     */
    public static void generatePostgresView(String inputXfd, String outputDDL,
                                            boolean useVarchar)
    {
        generatePostgresView(inputXfd, outputDDL, useVarchar, false);
    }

    /**
     * Reads from the dataset element's own name.
     */
    public static void generatePostgresView(String inputXfd, String outputDDL,
                                            boolean useVarchar,
                                            boolean isMaterialized)
    {
        generatePostgresView(inputXfd, outputDDL,
                             useVarchar, isMaterialized,  null);
    }

    /**
     * PostgreSQL form, using the bytea helpers from pg_helpers. Character columns apply a :: cast
     * to the bytea slice, which yields readable text only while bytea_output is escape, as the
     * helper script sets it. Numeric columns are cast to numeric and, when place is given,
     * multiplied by a power of ten derived from it. Other columns go through bytea_to_int. Unlike
     * the other generators, this one closes its output file itself before the finally block
     * restores System.out.
     */
    public static void generatePostgresView(String inputXfd, String outputDDL,
                                            boolean useVarchar,
                                            boolean isMaterialized,
                                            String tableName)
    {
        // Starts as null so that the close near the end can tell whether a file was opened.
        PrintStream outPrintStream = null;

        String colName = null;
        String sqlType = null;
        String sqlSize = null;
        String len = null;
        String piclen = null;
        String offset = null;
        String place = null;
        String type = null;
        int offsetInt = 0;

        // Save the original system output
        PrintStream origSysout = System.out;

        try {
            if(outputDDL != null) {
                // The output file is created or truncated here, and a bad path is reported by the
                // IOException catch.
                outPrintStream = new PrintStream(new File(outputDDL));
                System.setOut(outPrintStream);
            }

            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(
                    "javax.xml.stream.isSupportingExternalEntities",
                    Boolean.FALSE);
            XMLStreamReader xmlStreamReader = inputFactory
                    .createXMLStreamReader(new BufferedReader(new FileReader(
                            inputXfd)));

            // Empty until the first select item, then a comma.
            String comma = "";
            boolean commaIsOn = false;
            String layoutName = "";
            boolean firstPass = true;

            while (xmlStreamReader.hasNext()) {
                int event = xmlStreamReader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    colName = null;
                    sqlType = null;
                    sqlSize = null;
                    len = null;
                    piclen = null;
                    offset = null;
                    place = null;
                    type = null;
                    offsetInt = 0;
                    // Uses the dataset's name only when the caller gave no table name.
                    if (tableName == null && xmlStreamReader.getLocalName().equals("dataset"))
                        tableName = xmlStreamReader.getAttributeValue(null, "name");
                    // The first group that carries a name opens the view; groups after it add
                    // nothing to the header.
                    if (firstPass && xmlStreamReader.getLocalName().equals("group")) {
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);
                            if (name.equals("name")) {
                                layoutName = xmlStreamReader.getAttributeValue(i);
                                firstPass = false;
                                break;
                            }
                        }
                        // A PostgreSQL materialized view takes the same AS SELECT body; the WITH
                        // DATA printed after FROM fills it when it is created.
                        if(isMaterialized) {
                            System.out.println("CREATE MATERIALIZED VIEW " + layoutName +
                                               "_view AS");
                        } else {
                            System.out.println("CREATE VIEW " + layoutName +
                                               "_view AS");
                        }
                        System.out.println("SELECT");
                    } else if (xmlStreamReader.getLocalName().equals("column")) {
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);
                            if (name.equals("name")) {
                                colName = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("sqltype")) {
                                type = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("length")) {
                                len = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("piclen")) {
                                piclen = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("place")) {
                                place = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("offset")) {
                                offset = xmlStreamReader.getAttributeValue(i);
                                try {
                                    // A non-numeric offset ends the JVM with status 99.
                                    offsetInt = Integer.parseInt(offset);
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                    System.exit(99);
                                }
                                // Zero-based offset to one-based substring start: offset 0 becomes
                                // 1.
                                offsetInt++;
                            }
                        }
                        // A missing sqltype throws NullPointerException here, which the generic
                        // catch reports.
                        if (type.equals("A")) {
                            sqlSize = piclen;
                            // The varying type carries no length, so piclen only limits the fixed
                            // type: piclen 12 gives char(12), while useVarchar gives plain
                            // character varying.
                            if(useVarchar)
                                sqlType = "character varying";
                            else
                                sqlType = "char" + "(" + sqlSize + ")";
                            // Table T, offset 0, length 8, piclen 8 and name CODE print
                            // substring(T.data,1,8)::char(8) AS CODE.
                            System.out.println("     " + comma +
                                               "substring(" + tableName +
                                               ".data," + offsetInt + "," + len +
                                               ")::" + sqlType + " AS " + colName);
                        } else {
                            sqlType = "numeric";

                            // The PostgreSQL helper turns a trailing p to y, or } and J to R, into
                            // a negative last digit, and moves a trailing + or - to the front, so
                            // the text 00125- becomes -00125.
                            if (type.equals("NZ")) {
                                sqlSize = "(" + piclen + ((place != null) ?
                                                          ("," + place) : "") + ")";
                                if(place != null) {
                                    int numOfZeros = 1;
                                    try {
                                        // An unparsable place falls back to one digit, so the
                                        // multiplier becomes .1.
                                        numOfZeros = Integer.parseInt(place);
                                    } catch (NumberFormatException nfe) {
                                        numOfZeros = 1;
                                    }
                                    // place 2 builds %02d, which gives 01, so the multiplier is
                                    // .01.
                                    String format = "%0" + numOfZeros + "d";
                                    String strValOfDec =
                                            "." + String.format(format, 1);
                                    sqlSize = "(" + piclen + "," + place + ")";
                                    // Offset 8, length 5, place 2 and name AMT print
                                    // zoned_numeric_bytes(T.data,9,5)::numeric * .01 AS AMT. The
                                    // slice 0012u gives -00125 and then -1.25.
                                    System.out.println("     " + comma +
                                            "zoned_numeric_bytes(" +
                                            tableName + ".data,"
                                            + offsetInt + "," + len + ")" +
                                            "::" + sqlType + " * " +
                                            strValOfDec + " AS " + colName);
                                } else {
                                    sqlSize = "(" + piclen + ")";
                                    // Without place the declared precision goes into the cast, so
                                    // piclen 5 gives ::numeric(5).
                                    System.out.println("     " + comma +
                                            "zoned_numeric_bytes(" +
                                            tableName + ".data," +
                                            offsetInt + "," + len + ")" +
                                            "::" + sqlType + sqlSize +
                                            " AS " +colName);
                                }
                            } else {
                                if(type.equals("NP")) {
                                    sqlSize = "(" + piclen +
                                            ((place != null) ? ("," + place) : "") + ")";
                                    if(place != null) {
                                        int numOfZeros = 1;
                                        // An unparsable place falls back to one digit, so the
                                        // multiplier becomes .1.
                                        try {
                                            numOfZeros = Integer.parseInt(place);
                                        } catch (NumberFormatException nfe) {
                                            numOfZeros = 1;
                                        }
                                        String format = "%0" + numOfZeros + "d";
                                        // In this branch a numOfZeros of 0 or less skips
                                        // String.format and uses 1 as the multiplier, so the value
                                        // is cast unscaled.
                                        String strValOfDec = (numOfZeros > 0) ?
                                                "." + String.format(format, 1) : "1";
                                        sqlSize = "(" + piclen + "," + place + ")";
                                        // unpack_numeric_bytes hex-encodes the slice and reads the
                                        // last hex digit as the sign. Bytes 00 12 34 5c give
                                        // 0012345c, and c means plus, so the text is +0012345.
                                        // With place 2 the line reads
                                        // unpack_numeric_bytes(T.data,14,4)::numeric * .01 and
                                        // yields 123.45.
                                        System.out.println("     " + comma +
                                                "unpack_numeric_bytes(" +
                                                tableName + ".data,"
                                                + offsetInt + "," + len + ")" +
                                                "::" + sqlType + " * " +
                                                strValOfDec + " AS " + colName);
                                    } else {
                                        sqlSize = "(" + piclen + ")";
                                        // Without place the cast is to bare numeric, so the result
                                        // carries no precision from piclen and no scaling.
                                        System.out.println("     " + comma +
                                                "unpack_numeric_bytes(" +
                                                tableName + ".data," +
                                                offsetInt + "," + len + ")" +
                                                "::" + sqlType + " AS " +colName);
                                    }
                                } else {
                                    // bytea_to_int accepts slice lengths 1 to 4 and raises an
                                    // exception for any other length. Four bytes 00 00 01 02 give
                                    // 258. Offset 30, length 4 and name QTY print
                                    // bytea_to_int(substring(T.data,31,4),4) AS QTY.
                                    sqlSize = piclen + ",0";
                                    System.out.println("     " + comma +
                                            "bytea_to_int(substring(" +
                                            tableName + ".data," + offsetInt + "," + len +
                                            ")," + len + ") AS " + colName);
                                }
                            }
                        }
                        // Set once, so only the first select item has no leading comma.
                        if (!commaIsOn) {
                            comma = ",";
                            commaIsOn = true;
                        }
                    }
                }
            }

            // FROM names the table whose data column every select item slices.
            System.out.println("  FROM " + tableName);

            // WITH DATA fills the materialized view when it is created, so it can be queried at
            // once.
            if(isMaterialized) {
                System.out.println("WITH DATA");
            }

            System.out.println(";");
            // Closing here flushes the file before the finally block puts System.out back; when an
            // exception skips this line, the stream is not closed by this method.
            if(outPrintStream != null) {
                outPrintStream.close();
            }

        } catch (javax.xml.stream.FactoryConfigurationError e) {
            // Reported on standard error; lines already printed stay in the output.
            System.err.println("FactoryConfigurationError" + e.getMessage());
            return;
        } catch (javax.xml.stream.XMLStreamException e) {
            System.err.println("XMLStreamException" + e.getMessage());
            return;
        } catch (java.io.IOException e) {
            e.printStackTrace();
            System.err.println("IOException" + e.getMessage());
            return;
        } catch(Exception e){
            e.printStackTrace();
            return;
        } finally {
            // Restores the original stream on every exit path, including the early returns.
            if(outputDDL != null) {
                System.setOut(origSysout);
            }
        }
    }

    /**
     * MySQL view reading from the dataset's own table name.
     */
    public static void generateMySQLView(String inputXfd, String outputDDL,
                                         boolean useVarchar)
    {
        generateMySQLView(inputXfd, outputDDL, useVarchar, null);
    }

    /**
     * MySQL/MariaDB form, using the functions from mysqlMariaDB_helpers. There is no materialized
     * variant, so generateView drops that flag for this dialect. The select items match the Oracle
     * and DB2 generators: a cast over substring(tableName.data, start, length) for character
     * columns, and helper calls for numeric and other columns.
     */
    public static void generateMySQLView(String inputXfd, String outputDDL,
                                         boolean useVarchar, String tableName)
    {
        PrintStream outPrintStream;

        String colName = null;
        String sqlType = null;
        String sqlSize = null;
        String len = null;
        String piclen = null;
        String offset = null;
        String place = null;
        String type = null;
        int offsetInt = 0;

        // Save the original system output
        PrintStream origSysout = System.out;

        try {
            if(outputDDL != null) {
                // The output file is created or truncated here, and System.out writes to it until
                // the finally block.
                outPrintStream = new PrintStream(new File(outputDDL));
                System.setOut(outPrintStream);
            }

            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(
                    "javax.xml.stream.isSupportingExternalEntities",
                    Boolean.FALSE);
            XMLStreamReader xmlStreamReader = inputFactory
                    .createXMLStreamReader(new BufferedReader(new FileReader(
                            inputXfd)));

            // Empty until the first select item, then a comma.
            String comma = "";
            boolean commaIsOn = false;
            String layoutName = "";
            boolean firstPass = true;

            while (xmlStreamReader.hasNext()) {
                int event = xmlStreamReader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    colName = null;
                    sqlType = null;
                    sqlSize = null;
                    len = null;
                    piclen = null;
                    offset = null;
                    place = null;
                    type = null;
                    offsetInt = 0;
                    // Uses the dataset's name only when the caller gave no table name.
                    if (tableName == null && xmlStreamReader.getLocalName().equals("dataset"))
                        tableName = xmlStreamReader.getAttributeValue(null, "name");
                    // The first group that carries a name opens the view; later groups add nothing
                    // to the header.
                    if (firstPass && xmlStreamReader.getLocalName().equals("group")) {
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);
                            if (name.equals("name")) {
                                layoutName = xmlStreamReader.getAttributeValue(i);
                                firstPass = false;
                                break;
                            }
                        }
                        System.out.println("CREATE VIEW " + layoutName +
                                "_view AS");
                        System.out.println("SELECT");
                    } else if (xmlStreamReader.getLocalName().equals("column")) {
                        for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                            String name = xmlStreamReader.getAttributeLocalName(i);
                            if (name.equals("name")) {
                                colName = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("sqltype")) {
                                type = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("length")) {
                                len = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("piclen")) {
                                piclen = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("place")) {
                                place = xmlStreamReader.getAttributeValue(i);
                            } else if (name.equals("offset")) {
                                offset = xmlStreamReader.getAttributeValue(i);
                                try {
                                    // A non-numeric offset ends the JVM with status 99.
                                    offsetInt = Integer.parseInt(offset);
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                    System.exit(99);
                                }
                                // Zero-based offset to one-based substring start, as MySQL's
                                // substring counts from 1.
                                offsetInt++;
                            }
                        }
                        if (type.equals("A")) {
                            sqlSize = piclen;
                            if(useVarchar)
                                sqlType = "varchar" + "(" + sqlSize + ")";
                            else
                                sqlType = "char" + "(" + sqlSize + ")";
                            // Table T, offset 0, length 8, piclen 8 and name CODE print
                            // cast(substring(T.data,1,8) as char(8)) AS CODE.
                            System.out.println("     " + comma +
                                    "cast(substring(" + tableName +
                                    ".data," + offsetInt + "," + len +
                                    ") as " + sqlType + ") AS " + colName);
                        } else {
                            sqlType = "decimal";

                            // The MySQL helper only treats a lowercase p to y as a negative last
                            // digit, so the slice 0012u gives -00125 before the cast to
                            // decimal(piclen[,place]).
                            if (type.equals("NZ")) {
                                sqlSize = "(" + piclen + ((place != null) ?
                                        ("," + place) : "") + ")";
                                System.out.println("     " + comma +
                                        "cast(zoned_numeric_bytes(" +
                                        tableName + ".data,"
                                        + offsetInt + "," + len + ") as " +
                                        sqlType + sqlSize + ") AS " + colName);
                            } else if(type.equals("NP")) {
                                if(place != null) {
                                    int numOfZeros = 1;
                                    try {
                                        // An unparsable place falls back to one digit, so the
                                        // multiplier becomes .1.
                                        numOfZeros = Integer.parseInt(place);
                                    } catch (NumberFormatException nfe) {
                                        numOfZeros = 1;
                                    }
                                    // place 2 builds %02d, which gives 01, so the multiplier is
                                    // .01.
                                    String format = "%0" + numOfZeros + "d";
                                    String strValOfDec =
                                            "." + String.format(format, 1);
                                    sqlSize = "(" + piclen + "," + place + ")";
                                    // Offset 13, length 4, piclen 7, place 2 and name BAL print
                                    // cast((unpack_numeric_bytes(T.data,14,4) *.01) as
                                    // decimal(7,2)) AS BAL. The MySQL helper's hex output is
                                    // uppercase, so a last hex digit D gives a minus sign.
                                    System.out.println("     " + comma +
                                            "cast((unpack_numeric_bytes(" +
                                            tableName+ ".data,"
                                            + offsetInt + "," + len +
                                            ") *" + strValOfDec + ") as "
                                            + sqlType + sqlSize + ") AS "
                                            + colName);
                                } else {
                                    sqlSize = "(" + piclen + ")";
                                    // Without place the unpacked text is cast straight to
                                    // decimal(piclen).
                                    System.out.println("     " + comma +
                                            "cast(unpack_numeric_bytes(" +
                                            tableName+ ".data," +
                                            offsetInt + "," + len +
                                            ") as " + sqlType + sqlSize +
                                            ") AS " + colName);
                                }
                            } else {
                                sqlType = "integer";
                                sqlSize = piclen + ",0";
                                // blob_to_int reads the slice's hex as an unsigned number and
                                // makes values above 2147483647 negative, so FF FF FF FE gives -2.
                                System.out.println("     " + comma +
                                    "blob_to_int(substring(" +
                                    tableName+ ".data," + offsetInt + "," + len +
                                    ")," + len + ") AS " + colName);
                            }
                        }
                        // Set once, so only the first select item has no leading comma.
                        if (!commaIsOn) {
                            comma = ",";
                            commaIsOn = true;
                        }
                    }
                }
            }

            // FROM names the table whose data column every select item slices.
            System.out.println("  FROM " + tableName);
            System.out.println(";");

        } catch (javax.xml.stream.FactoryConfigurationError e) {
            // Reported on standard error; lines already printed stay in the output.
            System.err.println("FactoryConfigurationError" + e.getMessage());
            return;
        } catch (javax.xml.stream.XMLStreamException e) {
            System.err.println("XMLStreamException" + e.getMessage());
            return;
        } catch (java.io.IOException e) {
            e.printStackTrace();
            System.err.println("IOException" + e.getMessage());
            return;
        } catch(Exception e){
            e.printStackTrace();
            return;
        } finally {
            // Restores the original stream on every exit path.
            if(outputDDL != null) {
                System.setOut(origSysout);
            }
        }
    }

    /**
     * Returns the helper script for dbType as one string, with comment lines and blank lines
     * dropped. MYSQL, DB2 and ORACLE share the MySQL/MariaDB set, and a null dbType makes the
     * switch throw NullPointerException.
     */
    public static String returnDatabaseHelperFunctions(Database dbType) {
        String helpers = null;

        switch (dbType) {
            case POSTGRES:
                helpers = returnPostgresFunctions();
                break;
            case MYSQL:
            case DB2:
            case ORACLE:
                helpers = returnMySQLMariaFunctions();
                break;
            case MSSQL_SERVER:
                helpers = returnMsSQLFunctions();
                break;
            default: helpers = returnPostgresFunctions();
        }

        return(helpers);
    }

    /**
     * Trims each padded line, drops blank lines and lines starting with --, and appends the rest
     * with one leading space and a newline. The filter works on whole lines, so the --RAISE INFO
     * lines inside zoned_numeric_bytes disappear as well, while a -- comment following code on the
     * same line would stay.
     */
    public static String returnPostgresFunctions() {
        // 5000 is only the starting capacity; the builder grows when the script is longer.
        StringBuilder sb = new StringBuilder(5000);

        for(String line : pg_helpers) {
            // Dropping the -- lines also removes the commented DROP FUNCTION lines, so the
            // returned script only creates or replaces functions.
            if(!line.trim().startsWith("--") &&
                !line.trim().isEmpty()) {
                sb.append(" " + line.trim() + "\n") ;
            }
        }

        return(sb.toString());
    }

    /**
     * Same filter applied to the MySQL/MariaDB lines; the --DROP FUNCTION lines go, leaving CREATE
     * FUNCTION statements each closed by a lone semicolon line.
     */
    public static String returnMySQLMariaFunctions() {
        StringBuilder sb = new StringBuilder(5000);

        for (String line : mysqlMariaDB_helpers) {
            if (!line.trim().startsWith("--") &&
                !line.trim().isEmpty()) {
                sb.append(" " + line.trim() + "\n");
            }
        }

        return (sb.toString());
    }

    /**
     * Same filter for SQL Server; the GO batch separators and the OBJECT_ID drop guards are
     * ordinary lines and stay in the result.
     */
    public static String returnMsSQLFunctions() {
        StringBuilder sb = new StringBuilder(5000);

        for (String line : MSSQL_helpers) {
            if (!line.trim().startsWith("--") &&
                !line.trim().isEmpty()) {
                sb.append(" " + line.trim() + "\n");
            }
        }

        return (sb.toString());
    }

    /**
     * Prints every line unchanged, with padding, comments and blank lines, unlike
     * returnPostgresFunctions.
     */
    private static void printPostgresFunctions()
    {
        for(String line : pg_helpers) {
             System.out.println(line);
        }
    }

    /**
     * Prints the MySQL/MariaDB lines unchanged, comment lines included.
     */
    private static void printMySQLFunctions() {
        for (String line : mysqlMariaDB_helpers) {
            System.out.println(line);
        }
    }

    /**
     * Prints the SQL Server lines unchanged, including the GO separators.
     */
    private static void printSQLServerFunctions() {
        for (String line : MSSQL_helpers) {
            System.out.println(line);
        }
    }

    /**
     * Writes the helper script for dbType and then createSqlText, to outputDDL when one is given
     * or to standard output otherwise, so the functions come before the table or view SQL that
     * uses them. Unlike the return methods, the printed lines keep their comments and padding.
     */
    public static void printDatabaseHelperFunctions(String outputDDL,
                                                    Database dbType,
                                                    String createSqlText)
    {
        // Starts as null so the close below can tell whether a file was opened.
        PrintStream outPrintStream = null;

        // Save the original system output
        PrintStream origSysout = System.out;

        try {
            // The file is created or truncated here; a bad path throws FileNotFoundException,
            // which the IOException catch reports before anything is written.
            if(outputDDL != null) {
                outPrintStream = new PrintStream(new File(outputDDL));
                System.setOut(outPrintStream);
            }

            // Same dialect-to-script mapping as returnDatabaseHelperFunctions, and a null dbType
            // throws NullPointerException the same way.
            switch (dbType) {
                case POSTGRES:
                    printPostgresFunctions();
                    break;
                case MYSQL:
                case DB2:
                case ORACLE:
                    printMySQLFunctions();
                    break;
                case MSSQL_SERVER:
                    printSQLServerFunctions();
                    break;
                default:
                    printPostgresFunctions();
                    break;
            }

            // Printed as given, after the whole helper script; a null createSqlText prints the
            // word null.
            System.out.println(createSqlText);

            // Closing here flushes the helper script and the SQL to the file before System.out is
            // put back.
            if(outPrintStream != null) {
                outPrintStream.close();
            }

        } catch (javax.xml.stream.FactoryConfigurationError e) {
            System.err.println("FactoryConfigurationError" + e.getMessage());
            return;
        }  catch (java.io.IOException e) {
            // Reported on standard error; no output has been written at that point.
            e.printStackTrace();
            System.err.println("IOException" + e.getMessage());
            return;
        } catch(Exception e){
            // Catches runtime failures such as the NullPointerException from a null dbType.
            e.printStackTrace();
            return;
        } finally {
            // Restores the original stream on every exit path, including the early returns.
            if(outputDDL != null) {
                System.setOut(origSysout);
            }
        }
    }
}
