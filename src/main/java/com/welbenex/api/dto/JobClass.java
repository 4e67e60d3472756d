/*
 * Holds one job class as a JSON data object: a name, a type from a fixed set, an optional
 * partition string and five integer limits. Jackson binds each field to the JSON key in its
 * annotation. The type enum is written as its string and read back through fromValue. Constraint
 * annotations on the getters take effect only when a Bean Validation check runs. equals and
 * hashCode compare all eight fields, and toString prints them one per line.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

public class JobClass {
  @JsonProperty("name")
  private String name = null;

  /**
   * Gets or Sets type
   */
  public enum TypeEnum {
    JCL("JCL"),
    
    JCS("JCS"),
    
    JEC("JEC"),
    
    COBOL("COBOL"),
    
    JAVA("JAVA"),
    
    PYTHON("PYTHON"),
    
    SCRIPT("SCRIPT");

    /**
     * The exact text sent and read in JSON for this constant; each constant here uses its own
     * name.
     */
    private String value;

    TypeEnum(String value) {
      this.value = value;
    }

    @Override
    @JsonValue
    public String toString() {
      return String.valueOf(value);
    }

    /**
     * Scans the constants in declaration order and matches the text exactly, case included.
     * Unknown text such as "java" returns null rather than throwing, which leaves type null. A
     * null argument also returns null, since no stored value equals null.
     */
    @JsonCreator
    public static TypeEnum fromValue(String text) {
      for (TypeEnum b : TypeEnum.values()) {
        if (String.valueOf(b.value).equals(text)) {
          return b;
        }
      }
      return null;
    }
  }

  @JsonProperty("type")
  private TypeEnum type = null;

  @JsonProperty("maxcputime")
  private Integer maxcputime = null;

  /**
   * The JSON key must be spelled exactly as written here for Jackson to bind this field.
   */
  @JsonProperty("dynamicpartitition")
  private String dynamicpartitition = null;

  @JsonProperty("maxmemory")
  private Integer maxmemory = null;

  @JsonProperty("maxfile")
  private Integer maxfile = null;

  @JsonProperty("maxnetwork")
  private Integer maxnetwork = null;

  @JsonProperty("maxelapsedtime")
  private Integer maxelapsedtime = null;

  /**
   * Fluent setter that returns this, so calls chain, as in new
   * JobClass().name("x").type(TypeEnum.JAVA).
   */
  public JobClass name(String name) {
    this.name = name;
    return this;
  }

  /**
   * Get name
   * @return name
   **/
  @JsonProperty("name")
  @NotNull
  public String getName() {
    // @NotNull on this getter flags a null name only during validation; the getter itself returns
    // null without error.
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public JobClass type(TypeEnum type) {
    this.type = type;
    return this;
  }

  /**
   * Get type
   * @return type
   **/
  @JsonProperty("type")
  @NotNull
  public TypeEnum getType() {
    return type;
  }

  public void setType(TypeEnum type) {
    this.type = type;
  }

  public JobClass maxcputime(Integer maxcputime) {
    this.maxcputime = maxcputime;
    return this;
  }

  /**
   * Get maxcputime
   * @return maxcputime
   **/
  @JsonProperty("maxcputime")
  @NotNull
  public Integer getMaxcputime() {
    // Required like name and type; the four limits below are optional and carry only a lower
    // bound.
    return maxcputime;
  }

  public void setMaxcputime(Integer maxcputime) {
    this.maxcputime = maxcputime;
  }

  public JobClass dynamicpartitition(String dynamicpartitition) {
    this.dynamicpartitition = dynamicpartitition;
    return this;
  }

  /**
   * Get dynamicpartitition
   * @return dynamicpartitition
   **/
  @JsonProperty("dynamicpartitition")
  public String getDynamicpartitition() {
    // This getter has no constraint, so null is accepted here.
    return dynamicpartitition;
  }

  public void setDynamicpartitition(String dynamicpartitition) {
    this.dynamicpartitition = dynamicpartitition;
  }

  public JobClass maxmemory(Integer maxmemory) {
    this.maxmemory = maxmemory;
    return this;
  }

  /**
   * Get maxmemory
   * @return maxmemory
   **/
  @JsonProperty("maxmemory")
  @Min(0)
  public Integer getMaxmemory() {
    // @Min(0) rejects -1 and accepts 0, and Bean Validation treats a null value as valid.
    return maxmemory;
  }

  public void setMaxmemory(Integer maxmemory) {
    this.maxmemory = maxmemory;
  }

  public JobClass maxfile(Integer maxfile) {
    this.maxfile = maxfile;
    return this;
  }

  /**
   * Get maxfile
   * @return maxfile
   **/
  @JsonProperty("maxfile")
  @Min(0)
  public Integer getMaxfile() {
    return maxfile;
  }

  public void setMaxfile(Integer maxfile) {
    this.maxfile = maxfile;
  }

  public JobClass maxnetwork(Integer maxnetwork) {
    this.maxnetwork = maxnetwork;
    return this;
  }

  /**
   * Get maxnetwork
   * @return maxnetwork
   **/
  @JsonProperty("maxnetwork")
  @Min(0)
  public Integer getMaxnetwork() {
    return maxnetwork;
  }

  public void setMaxnetwork(Integer maxnetwork) {
    this.maxnetwork = maxnetwork;
  }

  public JobClass maxelapsedtime(Integer maxelapsedtime) {
    this.maxelapsedtime = maxelapsedtime;
    return this;
  }

  /**
   * Get maxelapsedtime
   * @return maxelapsedtime
   **/
  @JsonProperty("maxelapsedtime")
  @Min(0)
  public Integer getMaxelapsedtime() {
    return maxelapsedtime;
  }

  public void setMaxelapsedtime(Integer maxelapsedtime) {
    this.maxelapsedtime = maxelapsedtime;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Comparing exact classes means an instance of a subclass never equals a JobClass.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    JobClass jobClass = (JobClass) o;
    // Objects.equals treats two nulls as equal, so two fresh instances with every field null
    // compare equal.
    return Objects.equals(this.name, jobClass.name) &&
        Objects.equals(this.type, jobClass.type) &&
        Objects.equals(this.maxcputime, jobClass.maxcputime) &&
        Objects.equals(this.dynamicpartitition, jobClass.dynamicpartitition) &&
        Objects.equals(this.maxmemory, jobClass.maxmemory) &&
        Objects.equals(this.maxfile, jobClass.maxfile) &&
        Objects.equals(this.maxnetwork, jobClass.maxnetwork) &&
        Objects.equals(this.maxelapsedtime, jobClass.maxelapsedtime);
  }

  @Override
  public int hashCode() {
    // Hashes the same eight fields that equals compares, so equal objects get equal hash codes.
    return Objects.hash(name, type, maxcputime, dynamicpartitition, maxmemory, maxfile, maxnetwork, maxelapsedtime);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class JobClass {\n");
    
    // Each value goes through toIndentedString so that a multi-line value stays aligned under its
    // label.
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    maxcputime: ").append(toIndentedString(maxcputime)).append("\n");
    sb.append("    dynamicpartitition: ").append(toIndentedString(dynamicpartitition)).append("\n");
    sb.append("    maxmemory: ").append(toIndentedString(maxmemory)).append("\n");
    sb.append("    maxfile: ").append(toIndentedString(maxfile)).append("\n");
    sb.append("    maxnetwork: ").append(toIndentedString(maxnetwork)).append("\n");
    sb.append("    maxelapsedtime: ").append(toIndentedString(maxelapsedtime)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field prints as the text null.
    if (o == null) {
      return "null";
    }
    // Indents every line after the first by four spaces, so "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }
}
