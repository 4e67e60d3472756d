/*
 * Holds one job class's settings for JSON exchange through Jackson: a name, a language type,
 * limits on CPU time, memory, files, network and elapsed time, a dynamic partition request and a
 * node id. Each setting has a getter, a setter and a fluent method that returns this, so calls can
 * be chained, e.g. new JobClassDTO().name(n).type(t). The validation annotations sit on the
 * getters and take effect only when a Bean Validation validator checks the object. equals,
 * hashCode and toString all use the same eight fields.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

public class JobClassDTO {
  @JsonProperty("name")
  private String name = null;

  /**
   * Each constant carries its JSON text, which here matches its Java name; toString and fromValue
   * map between the two.
   */
  public enum TypeEnum {
    JCL("JCL"),

    JCS("JCS"),

    JEC("JEC"),

    COBOL("COBOL"),

    JAVA("JAVA"),

    PYTHON("PYTHON"),

    SCRIPT("SCRIPT"),

    PENDING("PENDING");

    private String value;

    TypeEnum(String value) {
      this.value = value;
    }

    /**
     * Jackson writes each constant as the string this returns, e.g. COBOL as "COBOL".
     */
    @JsonValue
    @Override
    public String toString() {
      return String.valueOf(value);
    }

    /**
     * Jackson calls this to turn a JSON string into a constant. Matching is exact and
     * case-sensitive, so "java" or any unknown text falls through the loop and yields null instead
     * of an exception.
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

  /**
   * Null until set; getType is marked NotNull, so an object that passes validation must have it.
   */
  @JsonProperty("type")
  private TypeEnum type = null;

  /**
   * Unlike the other numeric limits, this one is NotNull but has no lower bound.
   */
  @JsonProperty("maxcputime")
  private Integer maxcputime = null;

  @JsonProperty("dynamicpartitition")
  private String dynamicpartitition = null;

  /**
   * This limit and the three that follow carry Min(0) without NotNull, so a validator accepts null
   * or any non-negative value, e.g. 0 passes and -1 fails.
   */
  @JsonProperty("maxmemory")
  private Integer maxmemory = null;

  @JsonProperty("maxfile")
  private Integer maxfile = null;

  @JsonProperty("maxnetwork")
  private Integer maxnetwork = null;

  @JsonProperty("maxelapsedtime")
  private Integer maxelapsedtime = null;

  /**
   * Fluent setters like this one assign the field and return the same instance, so one chain fills
   * one object; the matching setX methods do the same assignment without returning anything.
   */
  public JobClassDTO name(String name) {
    this.name = name;
    return this;
  }

  /**
   * Job class name
   * @return name
   **/
  @NotNull
  @JsonProperty("name")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public JobClassDTO type(TypeEnum type) {
    this.type = type;
    return this;
  }

  /**
   * Language type
   * @return type
   **/
  @NotNull
  @JsonProperty("type")
  public TypeEnum getType() {
    return type;
  }

  public void setType(TypeEnum type) {
    this.type = type;
  }

  public JobClassDTO maxcputime(Integer maxcputime) {
    this.maxcputime = maxcputime;
    return this;
  }

  /**
   * Maximum CPU time.
   * @return maxcputime
   **/
  @NotNull
  @JsonProperty("maxcputime")
  public Integer getMaxcputime() {
    return maxcputime;
  }

  public void setMaxcputime(Integer maxcputime) {
    this.maxcputime = maxcputime;
  }

  public JobClassDTO dynamicpartitition(String dynamicpartitition) {
    this.dynamicpartitition = dynamicpartitition;
    return this;
  }

  /**
   * Dynamic partition request
   * @return dynamicpartitition
   **/
  @JsonProperty("dynamicpartitition")
  public String getDynamicpartitition() {
    return dynamicpartitition;
  }

  public void setDynamicpartitition(String dynamicpartitition) {
    this.dynamicpartitition = dynamicpartitition;
  }

  public JobClassDTO maxmemory(Integer maxmemory) {
    this.maxmemory = maxmemory;
    return this;
  }

  /**
   * Maximum memory.
   * @return maxmemory
   **/
  @Min(0L)  
  @JsonProperty("maxmemory")
  public Integer getMaxmemory() {
    return maxmemory;
  }

  public void setMaxmemory(Integer maxmemory) {
    this.maxmemory = maxmemory;
  }

  public JobClassDTO maxfile(Integer maxfile) {
    this.maxfile = maxfile;
    return this;
  }

  /**
   * Maximum number of files.
   * @return maxfile
   **/
  @Min(0L)  
  @JsonProperty("maxfile")
  public Integer getMaxfile() {
    return maxfile;
  }

  public void setMaxfile(Integer maxfile) {
    this.maxfile = maxfile;
  }

  public JobClassDTO maxnetwork(Integer maxnetwork) {
    this.maxnetwork = maxnetwork;
    return this;
  }

  /**
   * Maximum network IO.
   * @return maxnetwork
   **/
  @Min(0L)  
  @JsonProperty("maxnetwork")
  public Integer getMaxnetwork() {
    return maxnetwork;
  }

  public void setMaxnetwork(Integer maxnetwork) {
    this.maxnetwork = maxnetwork;
  }

  public JobClassDTO maxelapsedtime(Integer maxelapsedtime) {
    this.maxelapsedtime = maxelapsedtime;
    return this;
  }

  /**
   * Maximum elapsed time.
   * @return maxelapsedtime
   **/
  @Min(0L)  
  @JsonProperty("maxelapsedtime")
  public Integer getMaxelapsedtime() {
    return maxelapsedtime;
  }

  public void setMaxelapsedtime(Integer maxelapsedtime) {
    this.maxelapsedtime = maxelapsedtime;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing with getClass means an instance of a subclass never equals a JobClassDTO, even
    // when every field matches.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    JobClassDTO jobClass = (JobClassDTO) o;
    // Objects.equals treats two nulls as equal, so two new objects with no fields set compare
    // equal.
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
    // Hashes exactly the fields that equals compares, so equal objects always get equal hash
    // codes.
    return Objects.hash(name, type, maxcputime, dynamicpartitition, maxmemory, maxfile, maxnetwork, maxelapsedtime);
  }

  @Override
  public String toString() {
    // Builds a multi-line block with one indented "field: value" line per field; a field with no
    // value shows as null.
    StringBuilder sb = new StringBuilder();
    sb.append("class JobClass {\n");
    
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
   * Serialized under the key "nodeId". It has no fluent method, and equals, hashCode and toString
   * do not read it.
   */
  @JsonProperty("nodeId")
  private String nodeId = null;
  
	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
	

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A field with no value prints as the text null, so toString works on a partly filled object.
    if (o == null) {
      return "null";
    }
    // Indents every line after the first by four spaces so a value's own multi-line text lines up
    // inside the block, e.g. "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }
}
