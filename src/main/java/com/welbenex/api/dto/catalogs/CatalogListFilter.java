/*
 * Turns a CatalogListFilterDTO into a filter ready for use: text criteria are copied as they are,
 * the relative update-time interval becomes an absolute lower bound, and paging values get
 * defaults. All work happens in the constructor, which calls parseDateFilter once against the
 * current clock. After that the object has only getters, so the cutoff is fixed at construction
 * time and grows stale if the object is kept.
 */
package com.welbenex.api.dto.catalogs;

import com.welbenex.api.dto.ChronoUnits;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CatalogListFilter {
	
	/**
	 * Whole-string match only: digits followed by one lowercase m, h or d, so "6h" matches while
	 * "6H", " 6h" or "1w" do not.
	 */
	private static final Pattern DATE_AND_DURATION_FILTER_PATTERN = Pattern.compile("(\\d+)([mhd])");

    private String dsName;
    private String recordLength;
    private String dsOrg;
    private String orientation;
    private String prototype;
    private String recordFormat;
    private String charset;
    private String gdgLimit;
    private String updateUser;
    private Timestamp minUpdateTime;
    private String keylen;
    private String keyoff;
    private String altkeylens;
    private String altkeyoffs;
    private String altkeygroups;
    private String altkeydups;
    private Boolean isTape;

    /**
     * After construction pageSize is always at least 1 and pageIndex at least 0.
     */
    private int pageSize;
    private int pageIndex;

    public CatalogListFilter(CatalogListFilterDTO dto) {
        this.dsName = dto.getDsName();
        this.recordLength = dto.getRecordLength();
        this.dsOrg = dto.getDsOrg();
        this.orientation = dto.getOrientation();
        this.prototype = dto.getPrototype();
        this.recordFormat = dto.getRecordFormat();
        this.charset = dto.getCharset();
        this.gdgLimit = dto.getGdgLimit();
        this.updateUser = dto.getUpdateUser();
        this.minUpdateTime = parseDateFilter(dto.getUpdateTimeInterval());
        this.keylen = dto.getKeylen();
        this.keyoff = dto.getKeyoff();
        this.altkeylens = dto.getAltkeylens();
        this.altkeyoffs = dto.getAltkeyoffs();
        this.altkeygroups = dto.getAltkeygroups();
        this.altkeydups = dto.getAltkeydups();
        this.isTape = dto.getIsTape();
        // A missing pageSize arrives as 0 from the int field, so 0 or -5 both become 20, while 50
        // stays 50.
        this.pageSize = dto.getPageSize() > 0 ? dto.getPageSize() : 20;
        // Negative indexes clamp to 0, so -3 gives 0, while positive ones pass through.
        this.pageIndex = Math.max(dto.getPageIndex(), 0);
    }

    public String getRecordLength() {
		return recordLength;
	}

	public String getDsName() {
        return dsName;
    }

    public String getDsOrg() {
        return dsOrg;
    }

    public String getOrientation() {
        return orientation;
    }

    public String getPrototype() {
        return prototype;
    }

    public String getRecordFormat() {
        return recordFormat;
    }

    public String getCharset() {
        return charset;
    }

    public String getGdgLimit() {
        return gdgLimit;
    }

    public String getUpdateUser() {
        return updateUser;
    }

    public Timestamp getMinUpdateTime() {
        return minUpdateTime;
    }

    public String getKeylen() {
        return keylen;
    }

    public String getKeyoff() {
        return keyoff;
    }

    public String getAltkeylens() {
        return altkeylens;
    }

    public String getAltkeyoffs() {
        return altkeyoffs;
    }

    public String getAltkeygroups() {
        return altkeygroups;
    }

    public String getAltkeydups() {
        return altkeydups;
    }

    public Boolean getIsTape() {
        return isTape;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Returns null, meaning no time bound, for null, empty or non-matching text; otherwise it
     * moves the current time back by the amount in the unit. For "12m", group 1 is 12 and group 2
     * "m" becomes M, so cal.add(MINUTE, -12) yields a timestamp twelve minutes ago; m therefore
     * means minutes.
     */
    private Timestamp parseDateFilter(String timeExpression) {
        if (timeExpression == null || timeExpression.isEmpty()) {
            return null;
        }
        Matcher matcher = DATE_AND_DURATION_FILTER_PATTERN.matcher(timeExpression);

        if (!matcher.matches()) {
            return null;
        } else {
            // A digit run too large for an int makes parseInt throw NumberFormatException out of
            // the constructor.
            int amountToRemove = Integer.parseInt(matcher.group(1));
            // Upper-casing maps the only letters the pattern admits onto the constants D, H and M,
            // which the checks below compare against.
            ChronoUnits chronoUnit = ChronoUnits.valueOf(matcher.group(2).toUpperCase());

            Calendar cal = Calendar.getInstance();
            int removeAmount = amountToRemove * -1;
            if (chronoUnit.equals(ChronoUnits.D)) {
                cal.add(Calendar.DATE, removeAmount);
            }
            if (chronoUnit.equals(ChronoUnits.H)) {
                cal.add(Calendar.HOUR, removeAmount);
            }
            if (chronoUnit.equals(ChronoUnits.M)) {
                cal.add(Calendar.MINUTE, removeAmount);
            }

            long timestampAsLong = cal.getTimeInMillis();
            return new Timestamp(timestampAsLong);
        }
    }
}
