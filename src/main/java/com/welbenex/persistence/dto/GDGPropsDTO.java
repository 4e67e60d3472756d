/*
 * Describes one generation data group: its name, generation limit, EMPTY and SCRATCH flags, and
 * its creation, change and expiry dates. The two-argument constructor calls the four-argument one,
 * which calls the name-only one, which calls the empty one; defaults fill any null inputs. isValid
 * checks the fields, while equals and hashCode rest on the name alone.
 */
package com.welbenex.persistence.dto;

import java.util.Date;

public class GDGPropsDTO {
    public String filename;
    public Integer gdgLimit = 255;  // The maximum number of generations
    public Boolean emptyFlag = false; // The value of info/props EMPTY flag
    public Boolean scratchFlag = true; // The value of info/props SCRATCH flag
    public Date createdDate = new Date();   // The date the record was created
    public Date lastModified = new Date();  // The date this record was last modified
    public Date expirationDate; // If defined, the date on which this GDG will be eligible for expiration

    public GDGPropsDTO() {
    }

    /**
     * Uppercases the name but does not trim it, so surrounding spaces stay until normalizeFilename
     * runs.
     */
    public GDGPropsDTO(String filename) {
        this();
        this.filename = (filename != null ? filename.toUpperCase() : null);
    }

   /**
    * A null limit or null flags fall back to 255, false and true, the same values the field
    * initializers give; both dates are reset to the current time.
    */
   public GDGPropsDTO(String filename, Integer gdgLimit, Boolean emptyFlag,
                      Boolean scratchFlag) {
       this(filename);

       this.gdgLimit = (gdgLimit != null ? gdgLimit : 255);
       this.emptyFlag = (emptyFlag != null ? emptyFlag : false);
       this.scratchFlag = (scratchFlag != null ? scratchFlag : true);

       this.createdDate = new Date();
       this.lastModified = new Date();
    }

    /**
     * Passes false and true as the flags, so only the limit can take its default here; for
     * example, a null limit ends up as 255.
     */
    public GDGPropsDTO(String filename, Integer gdgLimit) {
       this(filename, gdgLimit, false, true);

       this.gdgLimit = (gdgLimit != null ? gdgLimit : 255);
       this.emptyFlag = (emptyFlag != null ? emptyFlag : false);
       this.scratchFlag = (scratchFlag != null ? scratchFlag : true);

       this.createdDate = new Date();
       this.lastModified = new Date();
    }

    /**
     * The limit must lie between 1 and 255 inclusive, so 0 or 256 fail; a name made only of spaces
     * fails through trim.
     */
    public boolean isValid() {
        return this.filename != null &&
                !this.filename.trim().isEmpty() &&
                this.gdgLimit != null &&
                this.gdgLimit >= 1 &&
                this.gdgLimit <= 255 &&
                this.emptyFlag != null &&
                this.scratchFlag != null;
    }

    public void normalizeFilename() {
        if (this.filename != null) {
            this.filename = filename.toUpperCase().trim();
        }
    }

    @Override
    public String toString() {
        return String.format("GDGPropsDTO{filename='%s', limit=%d, empty=%s, scratch=%s, " +
                        "created=%s, modified=%s, expires=%s}",
                filename, gdgLimit, emptyFlag, scratchFlag,
                createdDate, lastModified, expirationDate);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        GDGPropsDTO that = (GDGPropsDTO) obj;
        // Case-sensitive, and based on the name only, so two groups with the same name but
        // different limits are equal.
        return filename != null ? filename.equals(that.filename) : that.filename == null;
    }

    @Override
    public int hashCode() {
        return filename != null ? filename.hashCode() : 0;
    }

}
