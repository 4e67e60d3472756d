/*
 * Holds the settings used to build one variable: its item size, an initial value as a string, a
 * byte array or a figurative-constant variable, and repeated "all" fill values. It also keeps
 * links to parent, child and sibling variables, occurs bounds and an ODO name, a redefined
 * variable, format strings, flag bits, external binding and memory. Most setters return this, so
 * settings can be chained after a constructor. Whether an item size was given explicitly, by a
 * sized constructor or setItemSize, decides whether a later initial string or byte array resizes
 * the item to its own length.
 */
package com.welbenex.ecs.exec;

public class VarInit {
	private boolean isAll;
	
	public VarInit(){}
	
	public VarInit(String name){
		this.name = name;
	}
	
	/**
	 * Each constructor that takes a size marks the size as explicit, so later calls to
	 * setInitialValue or setArrayValues keep it instead of taking the value's length.
	 */
	public VarInit(int size){
		this.isSetItemSize = true;
		this.itemSize = size;
	}
	
	public VarInit(String name, int size){
		this.isSetItemSize = true;
		this.itemSize = size;
		this.name = name;
	}
	
	public VarInit(int size, String initialValue){
		this.itemSize = size;
		this.isSetItemSize = true;
		this.stringInitValue = initialValue;
	}
	
	public VarInit(String name, int size, String initialValue){
		this.itemSize = size;
		this.isSetItemSize = true;
		this.stringInitValue = initialValue;
		this.name = name;
	}
	
	/**
	 * Numeric initial values are kept only as their decimal text; for example 42 becomes "42" and
	 * the item size stays as given.
	 */
	public VarInit(int size, int initialValue){
		this.itemSize = size;
		this.isSetItemSize = true;
		this.stringInitValue = Integer.toString(initialValue);
	}
	
	public VarInit(String name, int size, int initialValue){
		this.itemSize = size;
		this.isSetItemSize = true;
		this.stringInitValue = Integer.toString(initialValue);
		this.name = name;
	}
	
	/**
	 * The variable's value string is captured once, here; later changes to the variable do not
	 * update stringInitValue. A null variable throws NullPointerException.
	 */
	public VarInit(int size, Variable variable){
		this.itemSize = size;
		this.isSetItemSize = true;
		this.value = variable;
		this.stringInitValue = variable.toValueString();
	}
	
	public VarInit(String name, int size, Variable variable){
		this.itemSize = size;
		this.isSetItemSize = true;
		this.value = variable;
		this.stringInitValue = variable.toValueString();
		this.name = name;
	}

	/**
	 * A null Long leaves stringInitValue null, so hasStringValue and hasPreInitialValue report no
	 * initial value.
	 */
	public VarInit(int size, Long initialValue){
		this.itemSize = size;
		this.isSetItemSize = true;
		if (initialValue != null){
			this.stringInitValue = Long.toString(initialValue);
		}
	}
	
	public VarInit(String name, int size, Long initialValue){
		this.itemSize = size;
		this.isSetItemSize = true;
		if (initialValue != null){
			this.stringInitValue = Long.toString(initialValue);
		}
		this.name = name;
	}
	
	public VarInit(int size, Double initialValue){
		this.isSetItemSize = true;
		this.itemSize = size;
		if (initialValue != null){
			this.stringInitValue = Double.toString(initialValue);
		}
	}
	
	public VarInit(String name, int size, Double initialValue){
		this.isSetItemSize = true;
		this.itemSize = size;
		if (initialValue != null){
			this.stringInitValue = Double.toString(initialValue);
		}
		this.name = name;
	}
	
	/**
	 * setArrayValues runs while the size is still unmarked, so itemSize briefly becomes
	 * values.length and is then overwritten by size.
	 */
	public VarInit(int size, byte[] values){
		setArrayValues(values);
		this.itemSize = size;
		this.isSetItemSize = true;
	}
	
	public VarInit(String name, int size, byte[] values){
		setArrayValues(values);
		this.itemSize = size;
		this.isSetItemSize = true;
		this.name = name;
	}
	
	/**
	 * Adopts the array's length as the item size only when no size was set explicitly; a null
	 * array with no explicit size throws NullPointerException.
	 */
	protected void setArrayValues(byte[] values){
		this.arrayValue = values;
		if (!isSetItemSize){
			itemSize = values.length;
		}
	}
	
	/**
	 * With no explicit size the string's length becomes the item size; "ABC" gives 3. A null value
	 * in that case throws NullPointerException.
	 */
	public VarInit setInitialValue(String value){
		this.stringInitValue = value;
		if (!isSetItemSize){
			itemSize = value.length();
		}
		return this;
	}
	
    public VarInit setInitialValue(Variable val) {
        this.stringInitValue = val.toValueString();
        if (!isSetItemSize){
            itemSize = stringInitValue.length();
        }
        return this;
    }
	
	/**
	 * VALUE given as integers: the first is the initial value. The item size is not changed.
	 */
	public VarInit setInitialValue(int... values){
		// A null or empty argument list leaves the current initial value unchanged, and any values
		// after the first are dropped.
		if (values != null && values.length > 0){
			this.stringInitValue = Integer.toString(values[0]);
		}
		return this;
	}

	protected void setLongInitialValue(Long value) {
		if (value != null){
        	this.longInitValue = value;
		}
    }

	protected void setValue(Variable value){
		this.value = value;
	}
	/**
	 * Zero here means no size yet, because hasItemSize tests for a value above zero.
	 */
	private int itemSize = 0;
	private boolean isSetItemSize = false;
	private int concatMemorySize = 0;
	private int usageSize = -1;
	private String stringInitValue = null;
	private Long longInitValue = null;
	private byte[] arrayValue = null;
	private byte[] arrayAllValue = null;
	private int stringAllSize = 0;
	private String stringAllValue = null;
	/**
	 * Set by both initializeAll overloads that take a value, whichever of the byte or string forms
	 * was used.
	 */
	boolean hasAllValue = false;
	private Variable value = null;
	private Variable figConstantValue = null;
	private int offset = 0;
    private String numberFormat = null;
	private boolean numeric = false;
	private int numDigits = -1;
	private String name = null;
	private int flags = 0;
	private Variable parent = null;
	private Variable child = null;
	private Variable sibling = null;
	/**
	 * Left unset by the shown code.
	 */
	String initializeAllString = null;
	private int min = 0;
	private int max = 0;
	private String odoVarName = null;
	private boolean isOdo = false;
	private boolean isOdoSlideMode = false;
	private boolean isUnbounded = false;
	
	private String identifiedBy = null;
	private boolean isAddedGroup = false;
	private boolean isIndexedGroup = false;
	public boolean isIndexedGroup() {
		return isIndexedGroup;
	}

	public VarInit setIndexedGroup(boolean isIndexedGroup) {
		this.isIndexedGroup = isIndexedGroup;
		return this;
	}
	
	public VarInit indexedGroup() {
		setIndexedGroup(true);
		return this;
	}
	
	private boolean useExternalMemory = false;
	
	public boolean isUseExternalMemory() {
		return useExternalMemory;
	}

	public VarInit setUseExternalMemory(boolean useExternalMemory) {
		this.useExternalMemory = useExternalMemory;
		return this;
	}
	
	public VarInit externalMemory() {
		setUseExternalMemory(true);
		return this;
	}

	public boolean getOdoSlideMode() {
		return this.isOdoSlideMode;
	}
	public boolean isOdoSlideMode() {
		return isOdoSlideMode;
	}

	public VarInit setOdoSlideMode(boolean isOdoSlideMode) {
		this.isOdoSlideMode = isOdoSlideMode;
		return this;
	}
	
	public VarInit identifiedBy(String identifier){
		identifiedBy = identifier;
		return this;
	}
	
	public String getIdentifiedBy(){
		return identifiedBy;
	}
	
	public boolean isIdentifiedBy(){
		return identifiedBy != null;
	}
	
	public boolean isAddedGroup() {
		return this.isAddedGroup;
	}
	
	public VarInit addedGroup(){
		isAddedGroup = true;
		return this;
	}
	
	public boolean hasOdo(){
		return isOdo;
	}
	
	public VarInit hasOdo(boolean isOdo){
		this.isOdo = isOdo;
		return this;
	}
	
	public boolean isUnbounded(){
		return isUnbounded;
	}
	
	public VarInit unbounded(boolean val){
		isUnbounded = val;
		return this;
	}
	
	
	/**
	 * Minus one is the default for place and scale.
	 */
	private byte place = -1;
	private byte scale = -1;
	private Variable redefines = null;
	private String pictureStringFormat = null;

	private int siblingOffset = 0;
	private Context externalContext = null;
	private String externalName = null;
	private boolean international = false;
	
	public void setInternational(boolean val){
		international = val;
	}
	
	public boolean isInternational(){
		return international;
	}
	
	private boolean isDefaultByteSet = false;
	/**
	 * Only meaningful when isDefaultByteSet is true; setDefaultByte sets both together.
	 */
	private int defaultByte = 0; 
	Memory memory = null;
	
	public Memory getMemory() {
		return memory;
	}

	public void setMemory(Memory memory) {
		this.memory = memory;
	}

	public boolean isDefaultByteSet() {
		return isDefaultByteSet;
	}
	
	public int getDefaultByte() {
		return defaultByte;
	}
	
	public void setDefaultByte(int defaultByte) {
		this.defaultByte = defaultByte;
		this.isDefaultByteSet = true;
	}

	public boolean isDecimalPointIsComma() {
		return decimalPointIsComma;
	}

	public void setDecimalPointIsComma(boolean decimalPointIsComma) {
		this.decimalPointIsComma = decimalPointIsComma;
	}

	private boolean decimalPointIsComma = false;
	
	public byte[] getArrayAllValue() {
		return arrayAllValue;
	}

	/**
	 * Only sets arrayAllValue; stringAllValue keeps whatever it held before, so hasArrayAllValue
	 * and hasStringAllValue can both be true.
	 */
	public void initializeAll(byte[] value){
		arrayAllValue = value;
		hasAllValue = true;
	}
	
	protected boolean hasArrayAllValue(){
		return arrayAllValue != null;
	}

	protected boolean hasAllValue(){
		return hasAllValue;
	}

	/**
	 * The size is stored beside the value and is not checked against the string's length.
	 */
	public void initializeAll(String value, int size){
		stringAllValue = value;
		stringAllSize = size;
		hasAllValue = true;
	}
	
	public String getStringAllValue(){
		return stringAllValue;
	}
	
	public int getStringAllSize(){
		return stringAllSize;
	}

	public String getFormat(){
		return this.pictureStringFormat;
	}
	
	protected boolean hasStringAllValue(){
		return stringAllValue != null;
	}
	
    public VarInit format(String picture){
        this.pictureStringFormat = picture;
        return this;
    }

    public int getMin(){
    	return this.min;
    }
    
	public VarInit min(int initMin) {
		min = initMin;
		return this;
	}
    
	public int getMax(){
		return this.max;
	}
    
	public VarInit max(int initMax) {
		max = initMax;
		return this;
	}

	public String getOdoVarName(){
		return odoVarName;
	}
	
	public VarInit odoVarName(String initOdo) {
		odoVarName = initOdo;
		return this;
	}
	
	public byte getPlace() {
		return place;
	}
	
	public VarInit place(byte initPlace) {
		this.place = initPlace;
		return this;
	}

	public byte getScale() {
		return scale;
	}
	
	public VarInit scale(byte initScale) {
		this.scale = initScale;
		return this;
	}
	
	public Variable getRedefines(){
		return redefines;
	}

	public VarInit setRedefines(Variable initRedefines) {
		redefines = initRedefines;
		return this;
	}
	
	/**
	 * Does the same as setRedefines.
	 */
	public VarInit rebase(Variable initRedefines) {
		redefines = initRedefines;
		return this;
	}

	
	public boolean isRedefines(){
		return redefines != null;
	}
	
	public int getFlags(){
		return flags;
	}
	
	/**
	 * Replaces every bit at once, unlike attr, which adds bits to those already set.
	 */
	public void setFlags(int flagValue){
		flags = flagValue;
	}
	
	/**
	 * Bits accumulate across calls; attr(1) then attr(4) leaves flags at 5.
	 */
	public VarInit attr(int flagbit){
		flags |= flagbit;
		return this;
	}
	
	public Variable getParent(){
		return parent;
	}
	
	public void setParent(Variable parent){
		this.parent = parent;
	}

	public Variable getChild(){
		return child;
	}
	
	public void setChild(Variable child){
		this.child = child;
	}

	public Variable getSibling(){
		return sibling;
	}
	
	public void setSibling(Variable sibling){
		this.sibling = sibling;
	}
	
	public String getName(){
		return name;
	}
	
	public VarInit name(String name){
		this.name = name;
		return this;
	}
	
	public int getNumDigits() {
		return numDigits;
	}

	public VarInit numDigits(int count){
		numDigits = count;
		return this;
	}
	
	public boolean isNumeric(){
		return numeric;
	}

	public void setNumeric(boolean numeric){
		this.numeric = numeric;
	}
	
	protected String getStringInitialValue(){
		return stringInitValue;
	}
	
	protected boolean hasStringValue(){
		return stringInitValue != null;
	}
	
	protected boolean hasArrayValue(){
		return arrayValue != null;
	}
	
	protected boolean isAll(){
		return isAll;
	}
	
	public int getItemSize(){
		return itemSize;
	}
	
	/**
	 * Marks the size explicit, so a later setInitialValue or setArrayValues keeps this size.
	 */
	public void setItemSize(int size){
		isSetItemSize = true;
		itemSize = size;
	}
	
	protected boolean hasItemSize(){
		return itemSize > 0;
	}

	/**
	 * Item size times the upper occurs bound; an item of 10 with max 5 gives 50. With max still 0
	 * the result is 0.
	 */
	public int getMaxSize(){
		return itemSize * max;
	}
	
	public int getConcatMemorySize(){ return concatMemorySize; }
	
	public VarInit concatMemorySize(int size){
		concatMemorySize = size;
		return this;
	}
	
	public VarInit usageSize(int size){
		usageSize = size;
		return this;
	}
	
	protected byte[] getArrayValue(){
		return arrayValue;
	}
	
    public VarInit set(Variable val) {
        figConstantValue = val;
        return this;
    }
    
    protected Variable getFigConstant() {
        return figConstantValue;
    }
    
    protected boolean hasFigConstant(){
    	return figConstantValue != null;
    }
    
    /**
     * A figurative constant alone does not count here; only a string or byte array value does.
     */
    protected boolean hasPreInitialValue(){
    	return hasStringValue() || hasArrayValue();
    }

	public int getOffset() {
		return offset;
	}

	public void setOffset(int value) {
		offset = value;
	}
	
	public final String getNumberFormat(){
  		// A separately set number format wins over the picture format; with neither set the result
  		// is null.
  		return numberFormat != null ? numberFormat : pictureStringFormat != null ? pictureStringFormat : null;
  	}
  	  	
  	public final VarInit setNumberFormat(String numberFormat){
  		this.numberFormat = numberFormat;
  		return this;
  	}

	public int getSiblingOffset() {
		return siblingOffset;
	}

	public VarInit setSiblingOffset(int siblingOffset) {
		this.siblingOffset = siblingOffset;
		return this;
	}
	
	public VarInit external(Context context, String byName){
		externalContext = context;
		externalName = byName;
		return this;
	}

	protected Context getExternalContext() {
		return externalContext;
	}

	protected String getExternalName() {
		return externalName;
	}

	protected boolean isExternal() {
		// Both the context and the name must be set for the variable to count as external.
		return externalContext != null && externalName != null;
	}
	
	protected boolean isArray(){
		boolean isArray = false;
		
		// walk up the parent chain looking for an occurs count above one
		for(VarInit vi = this; vi != null; vi = vi.parent.varInit){
			// Checks this item first and then each ancestor in turn, so an item with max 1 under a
			// parent with max 3 still counts as an array.
			if (vi.max > 1){
				isArray = true;
			}
			// The break comes before the loop update, so the parent's varInit is only read when a
			// parent exists.
			if (vi.parent == null){
				break;
			}
		}
		return isArray;
	}

	protected VarInit initializeAll(String val){
		// repeat val until itemSize characters are filled
		StringBuffer sb = new StringBuffer(itemSize);

		// Copies val whole while it fits and cuts the last copy short; itemSize 5 and "AB" give
		// "AB", "AB", then "A", so "ABABA".
		for(int i = 0; i < itemSize; i += val.length()){
			if (i + val.length() <= itemSize){
				sb.append(val);
			}
			else{
				sb.append(val.substring(0, itemSize - i));
			}
		}
		
		// Replaces any earlier string fill value, but hasAllValue and stringAllSize are left as
		// they were.
		stringAllValue = sb.toString();

		return this;
	}
	
	
}
