/*
 * Carries one GDG record as JSON: Jackson reads and writes each property under the name in its
 * @JsonProperty, the same name on field and setter, so names such as update_user keep their
 * underscores on the wire. Every value except update_ts is held as a plain string, with no parsing
 * or range check. equals and hashCode use the same fourteen fields, so equal objects always hash
 * alike, while limit is part of neither.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Objects;

public class GDGDataDTO {

    /**
     * The annotation on each private field lets Jackson bind it by that name without relying on
     * the getter's derived name.
     */
    @JsonProperty("dsname") private String dsname;
    @JsonProperty("lrecl") private String lrecl;
    @JsonProperty("dsorg") private String dsorg;
    @JsonProperty("orientation") private String orientation;
    @JsonProperty("prototype") private String prototype;
    @JsonProperty("recfm") private String recfm;
    @JsonProperty("recmin") private String recmin;
    @JsonProperty("recavg") private String recavg;
    @JsonProperty("charset") private String charset;
    @JsonProperty("blksize") private String blksize;
    @JsonProperty("limit") private String limit;
    @JsonProperty("label") private String label;
    @JsonProperty("expdt") private String expdt;
    @JsonProperty("update_user") private String update_user;
    /**
     * The only non-string value, so its JSON form depends on how the ObjectMapper in use writes
     * and reads dates.
     */
    @JsonProperty("update_ts") private Date update_ts;

    public String getDsname() {
        return dsname;
    }

    /**
     * The setter repeats the field's JSON name, so on input Jackson binds the "dsname" key through
     * this method.
     */
    @JsonProperty("dsname")
    public void setDsname(final String dsname) {
        this.dsname = dsname;
    }

    public String getLrecl() {
        return lrecl;
    }

    @JsonProperty("lrecl")
    public void setLrecl(final String lrecl) {
        this.lrecl = lrecl;
    }

    public String getDsorg() {
        return dsorg;
    }

    @JsonProperty("dsorg")
    public void setDsorg(final String dsorg) {
        this.dsorg = dsorg;
    }

    public String getOrientation() {
        return orientation;
    }

    @JsonProperty("orientation")
    public void setOrientation(final String orientation) {
        this.orientation = orientation;
    }

    public String getPrototype() {
        return prototype;
    }

    @JsonProperty("prototype")
    public void setPrototype(final String prototype) {
        this.prototype = prototype;
    }

    public String getRecfm() {
        return recfm;
    }

    @JsonProperty("recfm")
    public void setRecfm(final String recfm) {
        this.recfm = recfm;
    }

    public String getRecmin() {
        return recmin;
    }

    @JsonProperty("recmin")
    public void setRecmin(final String recmin) { this.recmin = recmin; }

    public String getRecavg() {
        return recavg;
    }

    @JsonProperty("recavg")
    public void setRecavg(final String recavg) {
        this.recavg = recavg;
    }

    public String getCharset() {
        return charset;
    }

    @JsonProperty("charset")
    public void setCharset(final String charset) { this.charset = charset; }

    public String getBlksize() {
        return blksize;
    }

    @JsonProperty("blksize")
    public void setBlksize(final String blksize) {
        this.blksize = blksize;
    }

    public String getLimit() {
        return limit;
    }

    @JsonProperty("limit")
    public void setLimit(final String limit) {
        this.limit = limit;
    }

    public String getLabel() {
        return label;
    }

    @JsonProperty("label")
    public void setLabel(final String label) {
        this.label = label;
    }

    public String getExpdt() {
        return expdt;
    }

    @JsonProperty("expdt")
    public void setExpdt(final String expdt) {
        this.expdt = expdt;
    }

    /**
     * Jackson derives the name update_user from this getter, which matches the annotated field, so
     * only one property is written.
     */
    public String getUpdate_user() {
        return update_user;
    }

    @JsonProperty("update_user")
    public void setUpdate_user(final String update_user) {
        this.update_user = update_user;
    }

    public Date getUpdate_ts() {
        return update_ts;
    }

    @JsonProperty("update_ts")
    public void setUpdate_ts(final Date update_ts) {
        this.update_ts = update_ts;
    }

    @Override
    public String toString() {
        // Builds a text form for logging from every field except limit; a field with no value
        // appears as null.
        return "class GDGDataDTO{" +
                "dsname='" + dsname + '\'' +
                ", lrecl='" + Objects.toString(lrecl, "null") + '\'' +
                ", dsorg='" + Objects.toString(dsorg, "null") + '\'' +
                ", orientation='" + Objects.toString(orientation, "null") + '\'' +
                ", prototype='" + Objects.toString(prototype, "null") + '\'' +
                ", recfm='" + recfm + '\'' +
                ", recmin='" + recmin + '\'' +
                ", recavg='" + recavg + '\'' +
                ", charset='" + charset + '\'' +
                ", blksize='" + blksize + '\'' +
                '\'' +
                ", label='" + label + '\'' +
                ", expdt='" + expdt + '\'' +
                '\'' +
                ", relate='" + '\'' +
                ", update_user='" + update_user + '\'' +
                ", update_ts=" + update_ts +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof means an instance of a subclass never equals a
        // GDGDataDTO.
        if (o == null || getClass() != o.getClass()) return false;
        GDGDataDTO dto = (GDGDataDTO) o;
        // lrecl, prototype, recmin, recavg, blksize, label and expdt go through Objects.equals, so
        // two nulls count as equal; the other fields call equals on this object's own value.
        return dsname.equals(dto.dsname) &&
                Objects.equals(lrecl, dto.lrecl) &&
                dsorg.equals(dto.dsorg) &&
                orientation.equals(dto.orientation)&&
                Objects.equals(prototype, dto.prototype) &&
                recfm.equals(dto.recfm) &&
                Objects.equals(recmin, dto.recmin) &&
                Objects.equals(recavg, dto.recavg) &&
                charset.equals(dto.charset) &&
                Objects.equals(blksize, dto.blksize) &&
                Objects.equals(label, dto.label) &&
                Objects.equals(expdt, dto.expdt) &&
                update_user.equals(dto.update_user) &&
                update_ts.equals(dto.update_ts);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, in the same order as declared, leaving
        // limit out, so two records that differ only in limit hash the same and compare equal.
        return Objects.hash(dsname, lrecl, dsorg, orientation, prototype, recfm, recmin, recavg,
                charset, blksize, label, expdt, update_user, update_ts);
    }
}
