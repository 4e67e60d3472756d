/*
 * Holds the outcome of a security command: a response code and a reason code, plus either password
 * timing details or access-right values, depending on which constructor built it. The constants
 * name the response codes, the reason codes and the pair of values stored for each access right.
 * Fields a constructor does not set keep their defaults, so a reader must know which constructor
 * produced the object before trusting a getter. No setters exist, so the object does not change
 * after construction.
 */
package com.welbenex.etp.transaction.security;

public class SecurityCommandResponse {
    //response and reason codes
    public static final int RESP_OK =                                    0;
    /**
     * Every response code is a multiple of 4 except RESP_MAX_NUMBER_OF_TESTS_REACHED at 25.
     * Callers compare getResponseCode() against these values by equality, so a new constant should
     * not reuse an existing value.
     */
    public static final int RESP_RECOVERY_ENVIRONMENT_COULD_NOT_BE_ESTABLISHED =             4;
    public static final int RESP_ENTRY_ALREADY_EXISTS =           8;
    public static final int RESP_ENTRY_DOES_NOT_EXIST =                     12;
    public static final int RESP_RESERVED_1 =                       16;
    public static final int RESP_INSUFFICIENT_SPACE_FOR_REQUEST =         20;
    public static final int RESP_IO_ERROR =                              24;
    public static final int RESP_MAX_NUMBER_OF_TESTS_REACHED =           25;
    public static final int RESP_INACTIVE =                              28;
    public static final int RESP_USER_WORK_AREA_REQUIRED =                32;
    public static final int RESP_PARAM_LIST_OR_BLOCK_ERROR =               36;
    public static final int RESP_MAX_PROFILE_SIZE_REACHED =            40;
    public static final int RESP_USER_WORK_AREA_TOO_SMALL =         44;
    public static final int RESP_USER_WORK_AREA_BELOW_MINIMUM_REQUIREMENT = 48;
    public static final int RESP_TEST_CONDITION_NOT_MET =           52;
    public static final int RESP_VOLUME_QUALIFICATION_REQUIRED =              56;
    public static final int RESP_VOLUME_DOES_NOT_EXIST =                      60;
    public static final int RESP_CANNOT_DELETE_VENDOR_DEFINED_ENTRY =     64;
    public static final int RESP_ATTEMPTED_TO_INCREASE_PROFILE_SIZE_DURING_UPDATE = 68;
    public static final int RESP_MAX_ENTRY_INDEX_DEPTH_REACHED =      72;
    public static final int RESP_INVALID_OR_NON_INDEX_BLOCK_ENCOUNTERED = 76;
    public static final int RESP_ATTEMPTED_TO_UPDATE_LOCKED_OR_READ_ONLY_RESOURCE =    80;
    public static final int RESP_RESERVED_2 =                        84;
    public static final int RESP_SOME_FIELD_LEVEL_ACCESS_CHECKS_FAILED_FOR_DATA_RETRIEVAL = 88;
    public static final int RESP_ALL_FIELD_LEVEL_ACCESS_CHECKS_FAILED_FOR_DATA_RETRIEVAL = 92;
    public static final int RESP_FIELD_LEVEL_ACCESS_CHECKS_FAILED_FOR_DATA_UPDATE =   96;
    public static final int RESP_RESERVED_3 =                       100;
    public static final int RESP_INVALID_DATA_IN_PROFILE =                 104;
    public static final int RESP_COULD_NOT_OBTAIN_EXCLUSIVE_LOCK_FOR_RECURSIVE_CALL =  108;
    public static final int RESP_UNEXPECTED_RETURN_CODE_FROM_LOCK =     112;
    public static final int RESP_RESERVED_4 =                        120;
    public static final int RESP_RESERVED_5 =                        124;
    public static final int RESP_PROBLEM_DEALING_WITH_ICB =                 128;

    /**
     * REASON_PROFILE_TOO_SHORT and REASON_NAME_NOT_VALID both equal 1, so the reason code alone
     * cannot tell them apart.
     */
    public static final int REASON_PROFILE_TOO_SHORT =                              1;
    public static final int REASON_NAME_NOT_VALID =                                 1;
    public static final int REASON_ACTIONS_SPECIFIED_WITH_DELETE =          2;
    public static final int REASON_ACTION_SPECIFIED_FOR_UNDEFINED_FIELD =          3;
    public static final int REASON_TESTS_SPECIFIED_WITH_RENAME =                   4;
    public static final int REASON_RESERVED_1 =                           5;
    public static final int REASON_RESERVED_2 =                      6;
    public static final int REASON_INCORRECT_ENTRY_TYPE =      7;
    public static final int REASON_DATA_LENGTH_TOO_LONG_FOR_REPEAT_GROUP =          8;
    public static final int REASON_DATA_LENGTH_TOO_SHORT_FOR_REPEAT_GROUP =         9;
    public static final int REASON_INPUT_PARAM_LIST_CONSISTENCY_ERROR =              10;
    public static final int REASON_INPUT_PARAM_LIST_COMBINATION_ERROR =              11;
    public static final int REASON_ALL_INPUT_PARAM_LIST_SPECIFY_RUN_NO =             12;
    public static final int REASON_SEGMENTATION_COMBINATION_ERROR =                 13;
    public static final int REASON_INVALID_FIELD_FOR_GROUP_YES =                  14;
    public static final int REASON_INPUT_PARAM_LIST_LIMIT_EXCEEDED =                 15;
    public static final int REASON_SEGMENT_NOT_ALLOWED =                             16;
    public static final int REASON_ACTION_DATA_LENGTH_AND_REPEAT_GROUP_FIELDS_INCONSISTENCY = 17;
    public static final int REASON_ICHEACTN_DATA_LENGTH_EXCEEDED =     18;
    public static final int REASON_ACTION_DATA_LENGTH_AND_REPEAT_GROUP_FIELDS_INCONSISTENCY_DATA_TOO_SHORT = 19;
    public static final int REASON_INVALID_ENTRYX =                                 20;
    public static final int REASON_INVALID_NEWNAMX =                               21;
    public static final int REASON_ICHEACTN_DATA_LENGTH_ERROR =                22;
    public static final int REASON_GENERIC_ENTITY_NAME_ENCODED_LENGTH_ERROR =               23;
    public static final int REASON_CONCURRENT_SOURCE_REQUEST_LIMIT_REACHED =        24;
    public static final int REASON_MAX_NUMBER_OF_TESTS_REACHED =                   25;

    //various boolean information
    public static final int ALTERABLE =                  52;
    /**
     * Each pair holds the two values the boolean constructor can store for one right. ALTERABLE
     * equals RESP_TEST_CONDITION_NOT_MET (52), so getAlter() and the other access getters should
     * be compared only with these pair constants, not with response codes.
     */
    public static final int NOTALTERABLE =               53;
    public static final int READABLE =                   35;
    public static final int NOTREADABLE =                36;
    public static final int UPDATABLE =                  37;
    public static final int NOTUPDATABLE =               38;
    public static final int CTRLABLE =                   56;
    public static final int NOTCTRLABLE =                57;

    //vars for this class
    //initial values are -1 unless set by a constructor
    private long changetime = -1;
    private int daysleft = -1;
    private long expirytime = -1;
    private int invalidcount = -1;
    private long lastusetime = -1;
    /**
     * These have no initializer. Outside the boolean constructor they stay 0, which matches
     * neither value of any access pair.
     */
    private int read;
    private int update;
    private int control;
    private int alter;
    /**
     * No constructor assigns these two fields, so getLanguageInUse() returns null and
     * getNationalLanguageInUse() returns the char zero.
     */
    private String langinuse;
    private char natlanginuse;
    private int resp;
    private int reason;

    /**
     * Builds a codes-only result: the timing getters return -1 and the access getters return 0.
     */
    public SecurityCommandResponse(int resp, int reason){
        this.resp = resp;
        this.reason = reason;
    }
    /**
     * Builds a timing result. SecurityJAAS.good passes epoch seconds here: daysleft 365,
     * changetime and lastusetime both set to the current time, expirytime one calendar year later,
     * and invalidcount 0. The access fields stay 0.
     */
    public SecurityCommandResponse(long changetime, int daysleft, long expirytime, int invalidcount, long lastusetime, int resp, int reason){
        this.changetime = changetime;
        this.daysleft = daysleft;
        this.expirytime = expirytime;
        this.invalidcount = invalidcount;
        this.lastusetime = lastusetime;
        this.resp = resp;
        this.reason = reason;
    }
    /**
     * Maps each flag to one value of its pair. For example, read true and update, control and
     * alter false give getRead 35, getUpdate 38, getControl 57 and getAlter 53. The timing fields
     * keep -1. SecurityJAAS.queryResponse always calls this with RESP_OK and reason 0.
     */
    public SecurityCommandResponse(boolean read, boolean update, boolean control, boolean alter, int resp, int reason){
        this.read = read ? READABLE : NOTREADABLE;
        this.update = update ? UPDATABLE : NOTUPDATABLE;
        this.control = control ? CTRLABLE : NOTCTRLABLE;
        this.alter = alter ? ALTERABLE : NOTALTERABLE;
        this.resp = resp;
        this.reason = reason;
    }
    /**
     * Each getter returns its stored field unchanged; interpreting the value depends on the
     * constructor that was used.
     */
    public int getResponseCode(){return resp;}
    public int getReasonCode(){return reason;}
    public long getChangeTime(){return changetime;}
    public int getDaysLeft(){return daysleft;}
    public long getExpiryTime(){return expirytime;}
    public int getInvalidCount(){return invalidcount;}
    public long getLastUseTime(){return lastusetime;}
    public int getRead(){return read;}
    public int getUpdate(){return update;}
    public int getControl(){return control;}
    public int getAlter(){return alter;}
    public String getLanguageInUse(){return langinuse;}
    public char getNationalLanguageInUse(){return natlanginuse;}
};
