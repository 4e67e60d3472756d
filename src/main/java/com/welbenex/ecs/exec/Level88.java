/*
 * Models a COBOL-style level-88 condition name tied to a condition variable. It holds individual
 * matching values, parallel from/to range bounds, and separate true and false values that are used
 * when the condition is set. The init, from and to helpers convert raw inputs (strings, byte
 * arrays, integers, Variables) into Variable instances, and an integer zero becomes
 * DataPointer.NULL. isTrue checks the condition variable, optionally at 1-based subscripts,
 * against the individual values first and then against each range. setStatus moves the true or
 * false value into that variable, and the fluent builders register this object with it through
 * setCondVariables.
 */
package com.welbenex.ecs.exec;

import java.util.ArrayList;
import java.util.Arrays;

public class Level88
{
    /**
     * Condition name; the no-argument and six-argument constructors leave it null, and the
     * one-variable constructor and init(Variable) use a fixed default.
     */
    String     name;
    Variable condVariable;
    /**
     * Raw object last passed to initTrueValue, kept unconverted; initTrueValues builds a Variable
     * from it for each non-zero integer entry.
     */
    Object     givenTrueValue;
    Variable     trueValue;
    Variable     falseValue;
	/**
	 * Lower range bounds; fromValue[i] pairs with toValue[i], so toValue must be at least as long
	 * wherever these are read.
	 */
	Variable[]     fromValue;
	Variable[]     toValue;
	/**
	 * Appended to by initTrueValues rather than replaced, so repeated calls accumulate values.
	 */
	ArrayList<Variable>    individualValues; // individual conditional values 

/** Creates a COBOL-like Level 88 text representation for a conditional.
   */
    public String toText()
	{
     // Example: individual values A and B plus one range 1 to 5 produce roughly "A,B,1-5",
     // depending on each value's text form.
     String rslt = "";
	 if (individualValues != null) {
		for (int i=0; i<individualValues.size(); i++) {
			if ( i!= 0) {
				rslt += ",";
			}
			if (individualValues.get(i) instanceof Numeric) {
				rslt += ((Numeric)individualValues.get(i)).toNumericString();
			} else {
		     rslt += individualValues.get(i).toText();
			}
		}	 
	 }
     if (fromValue != null) {
	     for (int i=0; i < fromValue.length; i++) {
             // A comma goes before the first range only when individual values were already
             // written.
             if ( i != 0 || ! rslt.isEmpty()) {
				rslt += ",";
	         }
	         if (fromValue[i] instanceof Numeric) {
	            // A Numeric lower bound assumes the matching upper bound is also Numeric,
	            // otherwise the cast throws ClassCastException.
	            rslt += ((Numeric)fromValue[i]).toNumericString() + "-"+ ((Numeric)toValue[i]).toNumericString();
	         } else {
	            rslt += fromValue[i].toText() + "-"+ toValue[i].toText();
	         }
	     }	 
     }
     return rslt;
	}

    
        /**
         * Leaves every field null; an init call is needed before the other methods can use
         * condVariable.
         */
        public Level88() {}
		public Level88(String lvlname, Variable condVar)
		{
			this.name = lvlname;
			this.condVariable = condVar;
            // Registers with condVar straight away, so condVar must not be null.
            condVariable.addConditionals(this);
		}
		public Level88(Variable condVar)
		{
			this.name = "Nemo";
			this.condVariable = condVar;
            condVariable.addConditionals(this);
		}
		/**
		 * The six-argument constructor does not register, so this constructor sets the name
		 * afterwards and then registers once itself.
		 */
		public Level88(String lvlname, Variable condVar, Object trueVal, Object falseVal, Object[] from, Object[] to, Object[] vars)
		{
			this(condVar,trueVal,falseVal,from,to,vars);
			this.name = lvlname;
            condVariable.addConditionals(this);
		}
		public Level88(Variable condVar, Object trueVal, Object falseVal, Object[] from, Object[] to, Object[] vars) {
			// init ignores its name argument, so name stays null on this path and no registration
			// happens.
			init(null, condVar, trueVal, falseVal, from, to, vars);
        }	
		/**
		 * Unlike the constructors, this does not register with the variable; a later builder call
		 * does that through setCondVariables.
		 */
		public Level88 init(String lvlname, Variable condVar)
		{
			this.name = lvlname;
			this.condVariable = condVar;
			return this;
		}
		public Level88 init(Variable condVar)
		{
			this.init("Nemo",condVar);
			return this;
		}	
			
        /**
         * A String, a non-zero Integer and a byte array each become a new Variable. A null
         * argument leaves trueValue unchanged but still overwrites givenTrueValue.
         */
        public Level88 initTrueValue(Object trueVal)
        {
			this.givenTrueValue = trueVal;
			if (trueVal != null) {
				if (trueVal instanceof String) {
					this.trueValue = new Variable(trueVal);
				} else if (trueVal instanceof Integer) {
					// only null pointer is allowed as integer value for an 88 value.
					if (((Integer)trueVal).intValue() == 0) {
						this.trueValue = DataPointer.NULL;
					} else {
						this.trueValue = new Variable(trueVal);
					}
				} else if (trueVal instanceof byte[]) {
					this.trueValue = new Variable((byte[])trueVal);
				} else {
					// Any other type is stored as is and must already be a Variable, or the cast
					// throws.
					this.trueValue =(Variable)trueVal;				
				}
			}
            return this;
		}
        /**
         * Uses the same conversion rules as initTrueValue but keeps no raw copy; null leaves the
         * previous falseValue in place.
         */
        public Level88 initFalseValue(Object falseVal)
		{
			if (falseVal != null) {
				if (falseVal instanceof String) {
					this.falseValue = new Variable(falseVal);
				} else if (falseVal instanceof Integer) {
					// only null pointer is allowed as integer value for an 88 value.
					if (((Integer)falseVal).intValue() == 0) {
						this.falseValue = DataPointer.NULL;
					} else {
						this.falseValue = new Variable(falseVal);
					}
				} else if (falseVal instanceof byte[]) {
					this.falseValue = new Variable((byte[])falseVal);
				} else {
					this.falseValue = (Variable)falseVal;
				}
			}
			return this;
		}
		
		/**
		 * A null or empty array leaves the existing bounds untouched; otherwise the whole array is
		 * replaced. There is no Integer branch, so integers reach the Variable cast.
		 */
		public Level88 from(Object[] from)
		{
			if (from != null && from.length > 0) {
				this.fromValue = new Variable[from.length]; // will convert if needed
				for ( int i=0; i < from.length; i++) {
					if (from[i] instanceof String) {
						this.fromValue[i] = new Variable(from[i]);
					} else if (from[i] instanceof byte[]) {
						this.fromValue[i] = new Variable((byte[])from[i]);
					} else {
						this.fromValue[i] = (Variable)from[i];
					}
				}
			}
            return this;
		}	
		
		/**
		 * Mirrors from(Object[]) for the upper bounds, with the same null, empty and cast rules.
		 */
		public Level88 to(Object[] to)
		{
			if (to != null && to !=null && to.length > 0) {
				this.toValue = new Variable[to.length]; // will convert if needed
				for ( int i=0; i < to.length; i++) {
					if (to[i] instanceof String) {
						this.toValue[i] = new Variable(to[i]);
					} else if (to[i] instanceof byte[]) {
						this.toValue[i] = new Variable((byte[])to[i]);
					} else {
						this.toValue[i] = (Variable)to[i];
					}
				}
			}
            return this;
		}	
		protected Level88 initTrueValues(Object[] vars)
		{			
			if (vars != null && vars !=null && vars.length > 0) {
				// Zero when the list is new or empty; otherwise the count of values from earlier
				// calls.
				int topExistingIdx = 0;
				if (this.individualValues == null) {
					this.individualValues = new ArrayList<>(vars.length);
				} else {
					topExistingIdx = this.individualValues.size();
				}
				for ( int i=0; i < vars.length; i++) {
					if (vars[i] instanceof String) {
						this.individualValues.add(new Variable(vars[i]));
					} else if (vars[i] instanceof Integer) {
						// only null pointer is allowed as integer value for an 88 value.
						if (((Integer)vars[i]).intValue() == 0) {
							this.individualValues.add(DataPointer.NULL);
						} else if (topExistingIdx == 0) { // non-zero integers only count when no values were set before
							this.individualValues.add(topExistingIdx+i, new Variable(this.givenTrueValue));
						}							
					} else if (vars[i] instanceof byte[]) {
						// Byte arrays are decoded to a String with Variable.defaultCharset, unlike
						// from and to, which pass the bytes to the Variable constructor.
						this.individualValues.add(new Variable(new String((byte[])vars[i], Variable.defaultCharset)));
					} else {
					    this.individualValues.add((Variable)vars[i]);					
					}
				}
			}
			return this;
		}

		/**
		 * initTrueValue runs before initTrueValues because the latter reads givenTrueValue. The
		 * name argument is never stored, and nothing is registered with condVar.
		 */
		public Level88 init(String lvlname, Variable condVar, Object trueVal, Object falseVal, Object[] from, Object[] to, Object[] vars)
		{
			this.condVariable = condVar;
			this.initTrueValue(trueVal);
			this.initFalseValue(falseVal);
			this.from(from);
			this.to(to);
			this.initTrueValues(vars);
			return this;
		}
		/**
		 * Does not register this conditional with the new variable and does not clear a cached
		 * qualifiedName.
		 */
		public void setCondVariable(Variable var) 
		{
			this.condVariable = var;
		}
		/**
         * @return the condVariable
         */
        public Object getCondVariable()
        {
            return condVariable;
		}
		/**
		 * set the value to true or false according to the passed in value of status
		 * @param status
		 */
		public void setStatus(boolean status) 
        {
			// The Numeric cast selects the numeric overload of move, so numeric true and false
			// values are moved as numbers rather than as text.
			if (status) {
                if (this.trueValue instanceof Numeric) {
				    this.condVariable.move((Numeric)this.trueValue);
                } else {
				    this.condVariable.move(this.trueValue);                    
                }
			} else { 
                if (this.falseValue instanceof Numeric) {
				    this.condVariable.move((Numeric)this.falseValue);
                } else {
   			        this.condVariable.move(this.falseValue);                   
                }
		   }
		}

		/**
		 * set the value to true or false according to the passed in value of status
         * at the given subscripts.  Subscripts begin at 1.
		 * @param subs subscripts
		 * @param status
		 */
		public void setStatus(int[] subs, boolean status) 
        {
			if (status) {
                if (this.trueValue instanceof Numeric) {
				    // subscript(subs) selects the element first; subscripts start at 1.
				    this.condVariable.subscript(subs).move((Numeric)this.trueValue);
                } else {
				    this.condVariable.subscript(subs).move(this.trueValue);                    
                }
			} else { 
                if (this.falseValue instanceof Numeric) {
				    this.condVariable.subscript(subs).move((Numeric)this.falseValue);
                } else {
   			        this.condVariable.subscript(subs).move(this.falseValue);                   
                }
		   }
		}

		/**
		 * does the conditional variable currently hold one of the true values
		 * @return true if the condition is met
		 */
		public boolean isTrue() {
			// Returns on the first individual value that compares equal; DataPointer values go
			// through the pointer overload of compare.
			if (this.individualValues != null) {
				for (int i=0; i < this.individualValues.size(); i++) {
				    if (individualValues.get(i) instanceof Numeric) {
                        if (this.condVariable.compare((Numeric)individualValues.get(i)) == 0)
					    return true;
			        } else if (individualValues.get(i) instanceof DataPointer) {
						// compare using pointer logic
						if (this.condVariable.compare((DataPointer)individualValues.get(i)) == 0)
						return true;						
					} else {
                        if (this.condVariable.compare(individualValues.get(i)) == 0)
					      return true;
                    }
				}
			}
			if (this.fromValue != null) {
				for (int i=0; i < this.fromValue.length; i++) { 
				   if (fromValue[i] instanceof Numeric) {
                       // Numeric bounds are rebuilt as new Numeric constants from their value
                       // strings before the range test.
                       Numeric constFrom = new Numeric(fromValue[i].toNumericValueString());
                       Numeric constTo = new Numeric(toValue[i].toNumericValueString());
                       if (condVariable.isBetween(constFrom,constTo)) {
	     			     return true;
                       }
				   } else  {
                      if (condVariable.isBetween(fromValue[i],toValue[i])) {
				 		return true;
                      }
                   }
				}
			}
			return false;
		}
		
		public boolean isTrue(String subs) {
			// Expects a bracketed list and strips its first and last characters. Example: "(2,,3)"
			// becomes "2,,3", splits into "2", "" and "3", counts two non-empty parts and yields
			// {2,3}. A non-numeric part makes parseInt throw NumberFormatException.
			subs = subs.substring(1,subs.length()-1);
			String strarr[] = subs.split(",");
            int cntr = 0;
            for(String s: strarr) {
                if (!s.isEmpty())
                    cntr++;
            }
			int intarr[] = new int[cntr];
            int j = 0;
			for (int i=0;i<strarr.length; i++) {  
                if (!strarr[i].isEmpty()) {
				    intarr[j] =  Integer.parseInt(strarr[i]);
                    j++;
                }
			}
			return isTrue(intarr);
		}
		
		public boolean isTrue(int[] subs) {
			// On bad subscripts the error is reported and then the caller's array is overwritten
			// in place with all 1s, so evaluation goes on against the first element.
			if (!this.condVariable.checkBounds(subs)) {
				// original value had bad index values.
				 this.condVariable.handleBoundsError(Arrays.toString((subs)));
                 for (int i =0; i<subs.length; i++)
                    subs[i] = 1;
             }
			if (this.individualValues != null) {
				for (int i=0; i < this.individualValues.size(); i++) {
				    // Here DataPointer values take the general compare, not the pointer overload.
				    if (individualValues.get(i) instanceof Numeric) {
                       if (this.condVariable.subscript(subs).compare((Numeric)individualValues.get(i)) == 0)
				           return true;
                   } else {
                        if (this.condVariable.subscript(subs).compare(individualValues.get(i)) == 0)
					     return true;
                   }
				}
			}
			if (this.fromValue != null) {
				for (int i=0; i < this.fromValue.length; i++) { 
				    if (fromValue[i] instanceof Numeric) {
                        if (condVariable.subscript(subs).isBetween((Numeric)fromValue[i],(Numeric)toValue[i])) {
						   return true;
                        }
                    } else if (condVariable.subscript(subs).isBetween(fromValue[i],toValue[i])) {
						 return true;
					} 
				}
			}
			return false;
		}
		/**
		 * Applies the same bounds handling as isTrue(int[]) and then returns the compare result
		 * against only the last individual value. Example: with values A and B it compares against
		 * B. With no individual values it returns 0.
		 */
		public int _Compare(int[] subs) {
			if (!this.condVariable.checkBounds(subs)) {
				// original value had bad index values.
				 this.condVariable.handleBoundsError(Arrays.toString((subs)));
                 for (int i =0; i<subs.length; i++)
                    subs[i] = 1;
             }
			if (this.individualValues != null && this.individualValues.size() > 0) {
                int lastidx = this.individualValues.size() - 1;
				if (this.individualValues.get(lastidx) instanceof Numeric) {
                   return  this.condVariable.subscript(subs).compare((Numeric)this.individualValues.get(lastidx));
                } else {
					return this.condVariable.subscript(subs).compare(this.individualValues.get(lastidx));
				}
			}
            return 0;
        }

		/**
		 * get method for the "name" of the level88
		 * @return string name
		 */
		public String getName()
		{
			return name;
		}
		
		String qualifiedName = null;
        /**
         * Computed on the first call and cached, so later changes to name or condVariable are not
         * reflected. Example: name X on a variable whose qualified name is Y gives "X_OF_Y".
         */
        public final String getQualifiedName()
        {
            if (qualifiedName != null)
                return qualifiedName;
			qualifiedName = getName();
			if (this.condVariable != null)
                qualifiedName += "_OF_" + this.condVariable.getQualifiedName();
			return qualifiedName;
		}

		/**
		 * get method for the "value" of the level88 as a name/value string
		 * @return string name:value
		 */
		public String getNameValue()
		{
			// Example result: "FLAG:true".
			return name + ":" + this.isTrue();
		}
		public String getNameValue(String dim)
		{
			// Takes a bare comma list such as "2,3", unlike isTrue(String), which strips brackets.
			// Parts are not trimmed, so spaces make parseInt throw.
			String[] index = dim.split(",");  
            int[] idx = new int[index.length];
            for (int i = 0; i < index.length; i++) {
                idx[i] = Integer.parseInt(index[i]);
            }
			return name + ":" + isTrue(idx);
		}
		public int dimensions()
		{
			return this.condVariable.dimensions();
		}

		/**
		 * Set only by setCondVariables, so the builder methods call addConditionals only once
		 * between them.
		 */
		private boolean isCondSetAddedToVariable = false;

		/**
		 * The typed setters below assign the field directly, without the Object conversion in
		 * initFalseValue, and then register.
		 */
		public Level88 falseValue(String falseVal) {
			this.falseValue = new Variable(falseVal);
			setCondVariables();
			return this;
		}

		public  Level88 falseValue(Integer falseVal) {
			// Zero maps to DataPointer.NULL; any other integer becomes a Numeric, whereas
			// initFalseValue would make a plain Variable.
			if (falseVal.intValue() == 0) {
				this.falseValue = DataPointer.NULL;
			} else {
				this.falseValue = new Numeric(falseVal.intValue());
			}
			setCondVariables();
			return this;
		}

		public Level88 falseValue(String[] falseVal) {
			this.falseValue = new Variable(falseVal);
			setCondVariables();
			return this;
		}

		public  Level88 falseValue(Integer[] falseVal) {
			this.falseValue = new Variable(falseVal);
			setCondVariables();
			return this;
		}

   		public  Level88 falseValue(byte[] falseVal) {
			this.falseValue = new Variable(falseVal);
			setCondVariables();
			return this;
		}

		public  Level88 falseValue(Variable falseVal) {
				// Wraps the argument in a new Variable rather than storing the given instance.
				this.falseValue = new Variable(falseVal);
				setCondVariables();
				return this;
		}
		public  Level88 falseValue(Numeric falseVal) {
				this.falseValue = new Numeric(falseVal);
				setCondVariables();
				return this;
		}
		/**
		 * Replaces the bounds with no empty check; an empty argument list gives an empty array, so
		 * no ranges match.
		 */
		public  Level88 from(String ... fromVal) {
			int i = 0;
			this.fromValue = new Variable[fromVal.length];
			for (String s: fromVal) {
				this.fromValue[i++] = new Variable(s);
			}
			setCondVariables();
			return this; 
		}

      public  Level88 from(int ... fromVal) {
			int i = 0;
			this.fromValue = new Variable[fromVal.length];
			for (int s: fromVal) {
				this.fromValue[i++] = new Numeric(s);
			}
				setCondVariables();
			return this; 
		}
  /**
   * Routes through from(Object[]), so an empty argument list keeps the previous bounds, and each
   * Numeric is stored through the Variable cast.
   */
  public  Level88 from(Numeric ... fromVal) {
			int i = 0;
			Object[] fromValues = new Object[fromVal.length];
			for (Numeric s: fromVal) {
				fromValues[i++] = s;
			}
			from(fromValues);
			setCondVariables();
			return this; 
		}
  /**
   * Each byte array is wrapped first, so from(Object[]) takes its cast branch.
   */
  public  Level88 from(byte[]... fromVal) {
			int i = 0;
			Object[] fromValues = new Variable[fromVal.length];
			for (byte[] s: fromVal) {
				fromValues[i++] = new Variable(s);
			}
			from(fromValues);
			setCondVariables();
			return this; 
		}
  public  Level88 from(Variable ... fromVal) {
			int i = 0;
			this.fromValue = new Variable[fromVal.length];
			for (Variable v: fromVal) {
				this.fromValue[i++] = v;
			}
				setCondVariables();
			return this; 
		}

		public  Level88 to(String... toVal) {
			int i = 0;
			this.toValue = new Variable[toVal.length];
			for (String s: toVal) {
				this.toValue[i++] = new Variable(s);
			}
			setCondVariables();
			return this; 
		}
		public  Level88 to(byte[]... toVal) {
			int i = 0;
			this.toValue = new Variable[toVal.length];
			for (byte[] s: toVal) {
				this.toValue[i++] = new Variable(s);
			}
			setCondVariables();
			return this; 
		}
	/**
	 * Same route as from(Numeric...): an empty argument list keeps the previous upper bounds.
	 */
	public  Level88 to(Numeric ... toVal) {
			int i = 0;
			Object[] toValues = new Object[toVal.length];
			for (Numeric s: toVal) {
				toValues[i++] = s;
			}
			to(toValues);
			setCondVariables();
			return this; 
		}
		/**
		 * Appends through initTrueValues, so non-zero integers use whatever raw true value was set
		 * earlier.
		 */
		public  Level88 trueValues(Object[] vals) {
			this.initTrueValues(vals);
			setCondVariables();
			return this; 
		}
   public  Level88 trueValue(String val) {
			// Wrapping first means initTrueValue takes its cast branch, so givenTrueValue holds
			// the Variable rather than the String.
			this.initTrueValue(new Variable(val));
			setCondVariables();
			return this; 
		}
 public Level88 trueValue(Object val) {
			// Even an Integer zero is wrapped here, so it does not become DataPointer.NULL as it
			// would through initTrueValue directly.
			this.initTrueValue(new Variable(val));
			setCondVariables();
			return this; 
		}

	public  Level88 trueValue(Numeric val) {
			this.initTrueValue(val);
			setCondVariables();
			return this; 
		}
         public Level88 trueValue(Variable trueVal) {
			this.initTrueValue(trueVal);
			setCondVariables();
			return this;
              }

				private        void setCondVariables() {
			// Does nothing until a condition variable is set; after the first registration the
			// flag makes later builder calls skip it.
			if (condVariable != null && !isCondSetAddedToVariable) {
				condVariable.addConditionals(this);
				isCondSetAddedToVariable = true;
			}
		}
}
