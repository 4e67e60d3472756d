/*
 * Holds the initial-value settings for an item: a size, a string value, a byte array built from
 * int values, a constant Variable and an all flag. String and array values count as pre-initial
 * values, and a constant counts as a post-initial value. The size starts at -1, so hasItemSize is
 * false until a constructor, setItemSize or usageSize gives it a positive value.
 */
package com.welbenex.ecs.exec;

public class VariableInitializer {
	public VariableInitializer(){}
	
	public VariableInitializer(int size){
		this.itemSize = size;
	}
	
	public VariableInitializer(int size, String initialValue){
		this.itemSize = size;
		this.stringInitValue = initialValue;
	}
	
	public VariableInitializer(int size, Variable var){
		this.itemSize = size;
		this.constantValue = var;
	}

	public VariableInitializer(int size, boolean all, String string){
		this.itemSize = size;
		this.stringInitValue = string;
		this.isAll = all;
	}
	
	public VariableInitializer(int size, Long initialValue){
		this.itemSize = size;
		if (initialValue != null){
			this.stringInitValue = Long.toString(initialValue);
		}
	}
	
	public VariableInitializer(int size, Double initialValue){
		this.itemSize = size;
		if (initialValue != null){
			this.stringInitValue = Double.toString(initialValue);
		}
	}
	
	public VariableInitializer(int size, String initialValue, int itemSize){
		this.itemSize = size;
		this.stringInitValue = initialValue;
		this.itemSize = itemSize;
	}
	
	/**
	 * With no size given, itemSize stays at -1 and only the byte array is set.
	 */
	public VariableInitializer(int... values){
		setValues(values);
	}
	
	public VariableInitializer(int size, boolean all, int... values){
		this.itemSize = size;
		setValues(values);
		this.isAll = all;
	}
	
	protected void setValues(int... values){
		// Each int is narrowed to a byte, keeping only its low 8 bits; 300 becomes 44 and 255
		// becomes -1. A null argument throws NullPointerException.
		arrayValue = new byte[values.length];
		//copy the values into a new byte array
		int i = 0;
		for(int value: values){
			arrayValue[i++] = (byte) value;
		}
	}
	
	protected void setInitialValue(String value){
		this.stringInitValue = value;
	}
	
	protected void setLongInitialValue(Long value) {
		if (value != null){
        	this.longInitValue = value;
		}
    }

	protected void setValue(Variable value){
		this.constantValue = value;
	}
	
	private int itemSize = -1;
	private String stringInitValue = null;
	private Long longInitValue = null;
	private byte[] arrayValue = null;
	private Variable constantValue = null;
	/**
	 * Minus one here means no offset has been set yet.
	 */
	private int offset = -1;
	private boolean isAll;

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
	
	protected int getItemSize(){
		return itemSize;
	}
	
	protected void setItemSize(int size){
		itemSize = size;
	}

	protected boolean hasItemSize(){
		return itemSize > 0;
	}
	
	public VariableInitializer usageSize(int size){
		// Unlike VarInit, the usage size here replaces the item size itself.
		itemSize = size;
		return this;
	}
	
	protected byte[] getArrayValue(){
		return arrayValue;
	}
	
	protected Variable getConstant(){
		return constantValue;
	}
	
	protected boolean hasConstant(){
		return constantValue != null;
	}
	
	protected boolean hasPreInitialValue(){
		return hasStringValue() || hasArrayValue();
	}
	
	protected boolean hasPostInitialValue(){
		// Only the constant Variable counts as a post-initial value; string and array values are
		// pre-initial instead.
		return hasConstant();
	}

	protected int getOffset() {
		return offset;
	}

	protected void setOffset(int value) {
		offset = value;
	}
}
