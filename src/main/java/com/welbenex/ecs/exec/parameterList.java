package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.IDatatype;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedList;

/**
 * Conveys a list of arguments to a subroutine.
 *
 */
public final class parameterList
{
    /**
     * These arrays run in parallel, one entry per slot, and initSize sizes them once. length
     * counts the slots in use. A slot is a Variable (vars plus valueMemory), an Index (indexValue
     * with no valueMemory), a plain object (objectValue) or omitted (all four null). byContent
     * true means passed by content.
     */
    private int length;
    private boolean byContent[];
    private boolean needsFilling[];
    private Memory valueMemory[];
    private int valueAddress[];
    private int size[];
    private Memory origMemory[];
    private int origAddress[];
    private int origSize[];
    private QuickVector origNotify[];
    private Index indexValue[];
    private Variable vars[];
    private Object objectValue[];
    private Object[] argsList;
    private boolean[] argsListByRef;

    private LinkedList<Object> missingList;
    private int bufferNarg = -1;

    private int max_args = MAX_ARGS;
    
    public static final int MAX_ARGS=255;
    
    public static final int C_int = 0;
    public static final int C_unsigned = 1;
    public static final int C_short = 2;
    public static final int C_char = 3;
    public static final int C_long = 4;
    public static final int C_pointer = 5;
    public static final int C_void = 6;
    
    public static final int C_OK = 0;
    public static final int C_HALT = 1;
    public static final int C_NOTFOUND = -1;

    /**
     * Precedence is Variable, then Index, then plain object; an omitted slot gives null. The
     * result holds length entries, not capacity.
     */
    public Object[] toObjectArray()
    {
        Object[] result;
        int i;

        result = new Object[length];
        for(i=0; i<length; i++)
            if(vars[i] != null)
                result[i] = vars[i];
            else if(indexValue[i] != null)
                result[i] = indexValue[i];
            else
                result[i] = objectValue[i];

        return result;
    }

    /**
     * Fills the same way as toObjectArray, except that plain objects which are not Serializable
     * are left null.
     */
    public Serializable[] toSerializableArray()
    {
        Serializable[] result;
        int i;

        result = new Serializable[length];
        for(i=0; i<length; i++)
            try
            {
                if(vars[i] != null)
                    result[i] = vars[i];
                else if(indexValue[i] != null)
                    result[i] = indexValue[i];
                else
                    result[i] = (Serializable)objectValue[i];
            }
            catch(ClassCastException e)
            {
            }

        return result;
    }

    /**
     * Inverts the control per slot, so true here means by reference.
     */
    public boolean[] toConventionArray()
    {
        boolean[] result;
        int i;

        result = new boolean[length];
        for(i=0; i<length; i++)
            result[i] = !byContent[i];

        return result;
    }

    /**
     * Empty parameterList for use by subroutines that use no parameters
     */
    public parameterList() {initSize(MAX_ARGS);}

    /**
     * Construct a parameterList with room for a specified maximum number of arguments
     * @param max_args the maximum number of arguments the list will hold
     */
    public parameterList(int max_args)
    {
        // Capacity is fixed at max_args; adding beyond it throws ArrayIndexOutOfBoundsException.
        initSize(max_args);
    }

    /**
     * Routes through parameterList(boolean[], Object[]) with a null byRef. Every argument is added
     * by content, and args is kept as argsList.
     */
    public parameterList(Object[] args)
    {
        this((boolean[])null, args);
    }

    /**
     * Capacity is exactly args.length, so the list is full once built. A null args gives an empty
     * list with no room. byRef is inverted into byContent. A byRef shorter than args leaves the
     * rest by content: 3 args with {true} give by reference, by content, by content. byRef must
     * not be longer than args, since byContent has only args.length entries.
     */
    public parameterList(Object[] args, boolean[] byRef)
    {
        int i, other_max, byRefLength;

        other_max = (args!=null ? args.length : 0);

        initSize(other_max);
        if(args != null)
        {
            byRefLength = (byRef != null ? byRef.length : 0);
            for(i=0; i<byRefLength; i++)
                byContent[i] = !byRef[i];
            for(; i<other_max; i++)
                byContent[i] = true;

            for(i=0; i<other_max; i++)
                add(args[i], byContent[i]);
        }
    }

    /**
     * Works like the two-array constructor, with one difference. A positive sizes[i] replaces a
     * Variable argument's own length. A zero, negative or absent size falls back to that length.
     */
    public parameterList(Object[] args, boolean[] byRef, int[] sizes)
    {
        int i, other_max, sizesLength, byRefLength;

        other_max = (args!=null ? args.length : 0);

        initSize(other_max);
        if(args != null)
        {
            byRefLength = (byRef != null ? byRef.length : 0);
            sizesLength = (sizes != null ? sizes.length : 0);
            for(i=0; i<byRefLength; i++)
                byContent[i] = !byRef[i];
            for(; i<other_max; i++)
                byContent[i] = true;

            for(i=0; i<other_max; i++)
            {
                if(i<sizesLength && sizes[i]>0 && args[i] instanceof Variable)
                    add((Variable)args[i], byContent[i], sizes[i]);
                else
                    add(args[i], byContent[i]);
            }
        }
    }

    /**
     * Only this constructor records the caller's arrays, which lets completeJavaCall write results
     * back into them. parameterList(Object[]) also lands here with a null byRef, which leaves
     * isCallFromJava() false.
     */
    public parameterList(boolean[] byRef, Object[] args)
    {
        this(args, byRef);
        argsList = args;
        argsListByRef = byRef;
    }

    /**
     * Replaces every per-slot array, so capacity is fixed from here on and nothing grows it later.
     * Missing-parameter records are dropped too.
     */
    private void initSize(int max_args)
    {
        this.max_args = max_args;
        byContent = new boolean[this.max_args];
        needsFilling = new boolean[this.max_args];
        valueMemory = new Memory[this.max_args];
        valueAddress = new int[this.max_args];
        indexValue = new Index[this.max_args];
        size = new int[this.max_args];
        vars = new Variable[this.max_args];
        objectValue = new Object[this.max_args];
        origMemory = new Memory[this.max_args];
        origNotify = new QuickVector[this.max_args];
        origAddress = new int[this.max_args];
        origSize = new int[this.max_args];

        missingList = null;
    }

    /**
     * True only after the (boolean[], Object[]) constructor ran with both arrays non-null.
     */
    public boolean isCallFromJava()
    {
        return(getArgsListByRef() != null && getArgsList() != null);
    }

    /**
     * Meaningful only when isCallFromJava() is true. linkageVars is indexed in step with the
     * caller's argument array. Each by-reference entry is converted back to the type of the object
     * originally passed there. A failure on one entry sets that entry to null instead of stopping
     * the loop.
     */
    public void completeJavaCall(Variable[] linkageVars)
    {
        //
        // Copy the values of the given linkage Variables back
        // into the Java arguments that were passed by reference.
        //
        Object arg;
        Variable linkageVar;

        for(int i=0; i<getArgsList().length; i++)
        {
            try
            {
                if(i < getArgsListByRef().length && getArgsListByRef()[i])
                {
                    arg = getArgsList()[i];
                    linkageVar = linkageVars[i];
                    // A null linkage Variable clears the caller's argument.
                    if(linkageVar == null)
                        replaceArgsListItem(i, null);
                    else
                    {
                        // With no original object there is no type to convert to, so the linkage
                        // Variable itself is stored.
                        if(arg == null)
                            replaceArgsListItem(i, linkageVar);
                        else if(arg instanceof String)
                            replaceArgsListItem(i, linkageVar.toDisplayString());
                        else if(arg instanceof Number)
                        {
                            if(arg instanceof Byte)
                                replaceArgsListItem(i, linkageVar.toByte());
                            else if(arg instanceof Short)
                                replaceArgsListItem(i, linkageVar.toShort());
                            else if(arg instanceof Integer)
                                replaceArgsListItem(i, linkageVar.toInt());
                            else if(arg instanceof Long)
                                replaceArgsListItem(i, linkageVar.toLong());
                            else if(arg instanceof Float)
                                replaceArgsListItem(i, linkageVar.toFloat());
                            else if(arg instanceof Double)
                                replaceArgsListItem(i, linkageVar.toDouble());
                            else if(arg instanceof BigDecimal)
                                replaceArgsListItem(i, new BigDecimal(linkageVar.toNumericString()));
                        }
                        else if(arg instanceof Boolean)
                            replaceArgsListItem(i, linkageVar.toBoolean());
                        else if(arg instanceof IDatatype)
                            ((IDatatype)getArgsList()[i]).fromDatatype(linkageVar);
                        else if(arg instanceof byte[])
                            replaceArgsListItem(i, linkageVar.toByteArray());
                        else
                            replaceArgsListItem(i, linkageVar);
                    }
                }
            }
            catch(Exception argumentRestoreException)
            {
                replaceArgsListItem(i, null);
            }
        }
    }

    /**
     * bufferNarg stays -1 until set, and this class only stores it.
     */
    public void setBufferNarg(int narg)
    {
        bufferNarg = narg;
    }

    public int getBufferNarg()
    {
        return bufferNarg;
    }

    /**
     * An Index slot holds an Index and no memory.
     */
    public final boolean isIndex(int n)
    {
        if(n<=length && n>=0)
            if(indexValue[n] != null)
                return(valueMemory[n] == null);
            else
                return false;
        else
            return false;
    }

    /**
     * A Variable slot holds memory and no Index. A slot filled only through setVariable has no
     * memory, so it does not count here.
     */
    public boolean isVariable(int parameterIndex)
    {
        checkParameter(parameterIndex);
        return(valueMemory[parameterIndex] != null && indexValue[parameterIndex] == null);
    }

    public final Index getIndex(int n)
    {
        if(n<=length && n>=0)
            if(valueMemory[n] != null)
                return null;
            else
                return indexValue[n];
        else
            return null;
    }

    /**
     * An Index slot yields a new Variable holding the index's decimal text, so moving into the
     * result leaves the Index unchanged. A memory-only slot gets a fresh Variable over that memory
     * on every call.
     */
    public final Variable getVariable(int parameterIndex)
    {
        checkParameter(parameterIndex);
        if(valueMemory[parameterIndex] == null && indexValue[parameterIndex] != null)
            //
            // utility function to use a parameter that looks like an index
            // as a variable
            //
            return new Variable(String.valueOf(indexValue[parameterIndex].toInt()));
        else if(vars[parameterIndex] != null)
        {
            vars[parameterIndex].flushToMemory();
            return vars[parameterIndex];
        }
        else
            return new Variable(valueMemory[parameterIndex], valueAddress[parameterIndex], size[parameterIndex]);
    }

    /**
     * Index slots have no pointer, so they give address 0 here and null memory from
     * getPointerMemory.
     */
    public final int getPointerAddress(int parameterIndex)
    {
        checkParameter(parameterIndex);
        if(valueMemory[parameterIndex] == null && indexValue[parameterIndex] != null)
            //
            // utility function to use a parameter that looks like an index
            // as a variable
            //
            return 0;
        else
            return valueAddress[parameterIndex];
    }
    
    public final Memory getPointerMemory(int parameterIndex)
    {
        checkParameter(parameterIndex);
        if(valueMemory[parameterIndex] == null && indexValue[parameterIndex] != null)
            //
            // utility function to use a parameter that looks like an index
            // as a variable
            //
            return null;
        else
            return valueMemory[parameterIndex];
    }
    
    /**
     * Sets only vars. The slot's memory, address and size stay as they were, and length grows to
     * cover n.
     */
    public void setVariable(int n, Variable v)
    {
        expandParameter(n);
        vars[n] = v;
    }

    /**
     * Outside the range test this gives null, and getAddress gives 0.
     */
    public final Memory getMemory(int n)
    {
        if(n<=length && n>=0)
            try
            {
                return valueMemory[n];
            }
            catch(Exception e) {return null;}
        else
            return null;
    }

    public final int getAddress(int n)
    {
        if(n<=length && n>=0)
            try
            {
                return valueAddress[n];
            }
            catch(Exception e) {return 0;}
        else
            return 0;
    }

    /**
     * A stored byte array is returned as is, not copied. A memory-only slot is copied from its
     * address up to the top of its Memory, so address 40 with top 100 gives 60 bytes.
     */
    public final byte[] getByteArray(int n)
    {
        byte[] result;
        Variable v;
        Memory pMemory;
        int address, length;

        if(n<=this.length && n>=0)
        {
            if(objectValue[n] instanceof byte[])
                return (byte[])objectValue[n];
            else
            {
                v = vars[n];
                if(v != null)
                    return v.toByteArray();
                else
                {
                    pMemory = valueMemory[n];
                    if(pMemory != null)
                    {
                        address = valueAddress[n];
                        length = pMemory.getTopOfMemory() - address;
                        result = new byte[length];
                        pMemory.copy(address, result, 0, length);
                        return result;
                    }
                    else
                        return null;
                }
            }
        }
        else
            return null;
    }

    public void set(int parameterIndex, Variable value)
    {
        setParameter(parameterIndex, value);
    }

    /**
     * Extends length if needed, then moves into whatever getVariable returns for the slot. For an
     * Index slot that is a temporary copy.
     */
    public void setParameter(int parameterIndex, Variable value)
    {
        expandParameter(parameterIndex);
        getVariable(parameterIndex).move(value);
    }

    public final basicFile getFile(int parameterIndex)
    {
        checkParameter(parameterIndex);
        if(objectValue[parameterIndex] == null)
            return null;
        else if(objectValue[parameterIndex] instanceof basicFile)
            try
            {
                return (basicFile)objectValue[parameterIndex];
            }
            catch(Exception e) {return null;} //ClassCastException
        else
            return null;
    }

    /**
     * Dispatches by runtime type. null adds an omitted slot with the given control. Variable and
     * Index keep the control. Other IDatatypes, Strings, Numbers and Booleans become new Variables
     * added by content, because the converting overloads pass true. Anything else is stored as a
     * plain object. Each add fills the slot at length and advances it; adding past the capacity
     * throws ArrayIndexOutOfBoundsException.
     */
    public final void add(Object object, boolean byContent)
    {
        if(object == null)
            addOmitted(byContent);
        else if(object instanceof IDatatype)
        {
            if(object instanceof Variable)
                add((Variable)object, byContent);
            else if(object instanceof Index)
                add((Index)object, byContent);
            else
                add(((IDatatype)object).toText());
        }
        else if(object instanceof String)
            add((String)object);
        else if(object instanceof Number)
        {
            if(object instanceof BigDecimal)
                add((BigDecimal)object);
            else if(object instanceof Byte)
                add(((Byte)object).byteValue());
            else if(object instanceof Short)
                add(((Short)object).shortValue());
            else if(object instanceof Integer)
                add(((Integer)object).intValue());
            else if(object instanceof Long)
                add(((Long)object).longValue());
            else if(object instanceof Float)
                add(((Float)object).floatValue());
            else if(object instanceof Double)
                add(((Double)object).doubleValue());
        }
        else if(object instanceof Boolean)
            add(((Boolean)object).booleanValue());
        else
        {
            objectValue[length] = object;
            length++;
        }
    }

    /**
     * Convenience method to add an Object and set controls automically
     *
     * @param object the Object add
     */
    public final void add(Object object)
    {
        // Always adds by content.
        add(object, true);
    }

    /**
     * Add a Variable and control
     *
     * @param v the variable to add
     * @param content the control as true for byContent or false for byReference
     * @param itemSize the size of each source
     */
    public final void add(Variable v, boolean content, int itemSize)
    {
        v.flushToMemory();
        byContent[length] = content;
        valueMemory[length] = v.pointerMemory;
        valueAddress[length] = v.pointerAddress;
        size[length] = itemSize;
        vars[length] = v;
        length++;
    }

    /**
     * Add an Index and control
     *
     * @param i the Index to add
     * @param content the control as true for byContent or false for byReference
     * @param itemSize the size of each source
     */
    public final void add(Index i, boolean content, int itemSize)
    {
        byContent[length] = content;
        valueMemory[length] = null;
        valueAddress[length] = 0;
        indexValue[length] = i;
        size[length] = itemSize;
        length++;
    }

    /**
     * Add a Variable and control
     *
     * @param v the variable to add
     * @param content the control as true for byContent or false for byReference
     */
    public final void add(Variable v, boolean content)
    {
        add(v, content, v.length());
    }

    /**
     * Add a Variable
     *
     * @param v the variable to add
     */
    public final void add(Variable v)
    {
        add(v, true, v.length());
    }

    /**
     * Add an Index and control
     *
     * @param i the Index to add
     * @param content the control as true for byContent or false for byReference
     */
    public final void add(Index i, boolean content)
    {
        add(i, content, 0);
    }

    /**
     * Add an Index
     *
     * @param i the Index to add
     */
    public final void add(Index i)
    {
        add(i, true, 0);
    }

    /**
     * Add a basicFile and control
     *
     * @param f the basicFile to add
     * @param content the control as true for byContent or false for byReference
     */
    public final void add(basicFile f, boolean content)
    {
        // The control argument is not stored, so the slot keeps whatever byContent already held.
        objectValue[length] = f;
        length++;
    }

    /**
     * Add a basicFile
     *
     * @param f the basicFile to add
     */
    public final void add(basicFile f)
    {
        objectValue[length] = f;
        length++;
    }

    /**
     * Add a ProcedurePointer and control
     *
     * @param object the ProcedurePointer to add
     * @param content the control as true for byContent or false for byReference
     */
    public final void add(ProcedurePointer object, boolean content)
    {
        objectValue[length] = object;
        length++;
    }

    /**
     * Add a ProcedurePointer
     *
     * @param object the ProcedurePointer to add
     */
    public final void add(ProcedurePointer object)
    {
        objectValue[length] = object;
        length++;
    }

    /**
     * Reports capacity, not the count of added slots: 255 after the no-argument constructor.
     */
    public int getVarsSize()
    {
        if(vars != null)
            return vars.length;
        else
            return 0;
    }

    /**
     * Convenience method to add Numeric from a byte
     *
     * @param value the byte to convert and add
     */
    public final void add(byte value)
    {
        // The primitive, char, String and BigDecimal overloads wrap the value in a new object and
        // add it by content.
        add(new Numeric(value));
    }

    /**
     * Convenience method to add Numeric from a short
     *
     * @param value the short to convert and add
     */
    public final void add(short value)
    {
        add(new Numeric(value));
    }

    /**
     * Convenience method to add Numeric from an int
     *
     * @param value the int to convert and add
     */
    public final void add(int value)
    {
        add(new Numeric(value));
    }

    /**
     * Convenience method to add Numeric from a long
     *
     * @param value the long to convert and add
     */
    public final void add(long value)
    {
        add(new Numeric(value));
    }

    /**
     * Convenience method to add Comp1 from a float
     *
     * @param value the float to convert and add
     */
    public final void add(float value)
    {
        add(new Comp1(value));
    }

    /**
     * Convenience method to add Comp2 from a double
     *
     * @param value the double to convert and add
     */
    public final void add(double value)
    {
        add(new Comp2(value));
    }

    /**
     * Convenience method to add a char
     *
     * @param value the char to add
     */
    public final void add(char value)
    {
        add(new Variable(String.valueOf(value)));
    }

    /**
     * Convenience method to add a boolean
     *
     * @param value the boolean to add
     */
    public final void add(boolean value)
    {
        add(new Numeric(value));
    }

    /**
     * Convenience method to add a String
     *
     * @param value the String to add
     */
    public final void add(String value)
    {
        add(new Variable(value));
    }

    /**
     * Convenience method to add a BigDecimal
     *
     * @param value the BigDecimal to add
     */

    public final void add(BigDecimal value)
    {
        add(new Numeric(value.toString()));
    }

    /**
     * The orig getters do no range check. The orig setters extend length like the other setters.
     */
    final Memory getOrigMemory(int parameterIndex)
    {
        return origMemory[parameterIndex];
    }

    final void setOrigMemory(int parameterIndex, Memory m)
    {
        expandParameter(parameterIndex);
        origMemory[parameterIndex] = m;
    }

    final QuickVector getOrigNotify(int parameterIndex)
    {
        return origNotify[parameterIndex];
    }

    final void setOrigNotify(int parameterIndex, QuickVector notify)
    {
        expandParameter(parameterIndex);
        origNotify[parameterIndex] = notify;
    }

    final int getOrigAddress(int parameterIndex)
    {
        return origAddress[parameterIndex];
    }

    final void setOrigAddress(int parameterIndex, int addr)
    {
        expandParameter(parameterIndex);
        origAddress[parameterIndex] = addr;
    }

    final int getOrigSize(int parameterIndex)
    {
        return origSize[parameterIndex];
    }

    final void setOrigSize(int parameterIndex, int size)
    {
        expandParameter(parameterIndex);
        origSize[parameterIndex] = size;
    }

    /**
     * Readers accept only 0 <= n < length.
     */
    private final void checkParameter(int parameterIndex)
    {
        if(parameterIndex >= length || parameterIndex < 0)
            throw new IllegalArgumentException("Parameter to get must be 0<=n<length_of_parameter_list ("+length+")");
    }

    /**
     * Lets a setter target any slot below the capacity, not only filled ones. Setting index 4 on a
     * list of length 2 raises length to 5 and leaves slots 2 and 3 omitted.
     */
    private final void expandParameter(int parameterIndex)
    {
        if(parameterIndex < 0 || parameterIndex >= max_args)
            throw new IllegalArgumentException("Parameter to set must be 0<=n<length_of_parameter_list ("+length+")");
        else if(parameterIndex >= length)
            length = parameterIndex+1;
    }

    /**
     * Adds an omitted parameter with the given control
     *
     * @param content the control as true for byContent or false for byReference
     */
    public final void addOmitted(boolean content)
    {
        // Writes only the control, memory, address and size. The slot counts as omitted only while
        // its vars, Index and object entries are still null, as they are for a slot never written
        // before.
        byContent[length] = content;
        valueMemory[length] = null;
        valueAddress[length] = 0;
        size[length] = 0;
        length++;
    }

    /**
     * Adds an omitted parameter passed by content
     */
    public final void addOmitted()
    {
        byContent[length] = true;
        valueMemory[length] = null;
        valueAddress[length] = 0;
        size[length] = 0;
        length++;
    }

    public final void addNull(boolean content)
    {
        addOmitted(content);
    }

    public final void addNull()
    {
        addOmitted(true);
    }

    /**
     * An omitted slot has no Variable, memory, Index or object. Indexes outside 0 <= n < length
     * return false instead of throwing.
     */
    public boolean isOmitted(int n)
    {
        try
        {
            checkParameter(n);
            if(valueMemory[n] == null &&
                    vars[n] == null &&
                    indexValue[n] == null &&
                    objectValue[n] == null)
                return true;
            else
                return false;
        }
        catch(Exception e)
        //don't throw, default to false
        {
            return false;
        }
    }

    public boolean isNull(int paramIdx)
    {
        return isOmitted(paramIdx);
    }

    public void addMissing(int paramIdx, Object formalParmMemory)
    {
        //
        // Records the formal parameter memory for a parameter
        // beyond the ones actually passed, kept relative to the
        // end of the list.
        //
        if(missingList == null)
            missingList = new LinkedList<Object>();
        // Entries are stored at position paramIdx-length, so they must arrive in order starting at
        // the current length. With length 3, parameter 3 goes to position 0 and parameter 4 to
        // position 1. Skipping an index makes LinkedList.add throw IndexOutOfBoundsException.
        missingList.add(paramIdx-length, formalParmMemory);
    }

    public Object getMissing(int paramIdx)
    {
        // Positions are relative to the current length, so an entry is found only for length <=
        // paramIdx < length+numberMissing(). Any other index returns null.
        if(missingList==null || paramIdx<length || paramIdx >= (length+missingList.size()))
            return null;
        else
            return missingList.get(paramIdx-length);
    }

    public boolean isMissing(int paramIdx)
    {
        if(missingList == null)
            return false;
        else
        {
            if(paramIdx < length)
                return false;
            else if(paramIdx < missingList.size() + length)
                return true;
            else
                return false;
        }
    }

    public int numberMissing()
    {
        if(missingList == null)
            return 0;
        else
            return missingList.size();
    }

    /**
     * Empties the list but keeps it, so numberMissing reports 0 afterwards.
     */
    public void clearMissing()
    {
        if(missingList != null)
            missingList.clear();
    }

    /**
     * Outside the range test this returns false, while isByContent returns true.
     */
    public final boolean byContent(int n)
    {
        if(n<=length && n>=0)
            return byContent[n];
        else
            return false;
    }

    public final boolean isByContent(int n)
    {
        if(n<=length && n>=0)
            return byContent[n];
        else
            return true;
    }

    public final boolean isByReference(int n)
    {
        if(n<=length && n>=0)
            return !byContent[n];
        else
            return false;
    }

    /**
     * Each call flips needsFilling[n]. When the flag is set on entry, the slot's Variable is first
     * refilled from its memory, so the refill happens on alternate calls only. Any failure during
     * the refill is ignored before the flag flips.
     */
    public final boolean byReference(int n)
    {
        try
        {
            if(needsFilling[n])
                getVariable(n).fillFromMemory();
        }
        catch(Exception e) {}

        needsFilling[n] = !needsFilling[n];
        if(n<=length && n>=0)
            return !byContent[n];
        else
            return false;
    }

    public final int getSize(int n)
    {
        if(n<=length && n>=0)
            return size[n];
        else
            return 0;
    }

    /**
     * A Variable's maxItemSize is returned unless it equals -1000; in that case the recorded size
     * is returned.
     */
    public final int getMaxSize(int n)
    {
        if(n<=length && n>=0)
            if(vars[n] != null && vars[n].maxItemSize != -1000)
                return vars[n].maxItemSize;
            else
                return size[n];
        else
            return 0;
    }

    public final int getLength()
    {
        return length;
    }

    public final int size()
    {
        return length;
    }

    public final int count()
    {
        return length;
    }

    public final int getInt(int n)
    {
        checkParameter(n);
        if(valueMemory[n] == null && indexValue[n] != null)
            //
            // utility function to use a parameter that looks like an index
            // as a variable
            //
            return indexValue[n].toInt();
        else if(vars[n] != null)
            return vars[n].toInt();
        else
            return new Variable(valueMemory[n], valueAddress[n], size[n]).toInt();
    }

    /**
     * Slots without their own argument form return native int bytes: the index value, a memory
     * slot's address, or an object's hashCode. Omitted slots and any failure give null.
     */
    public byte[] getArgument(int parameterIndex)
    {
        try
        {
            checkParameter(parameterIndex);
            
            if(valueMemory[parameterIndex] == null && indexValue[parameterIndex] != null)
                //
                // utility function to use a parameter that looks like an index
                // as a variable
                //
                return ConvertData.nativeIntToBytes(indexValue[parameterIndex].toInt());
            else if(vars[parameterIndex] != null)
                return vars[parameterIndex].getArgument();
            else if(valueMemory[parameterIndex] != null)
                return ConvertData.nativeIntToBytes(valueAddress[parameterIndex]);
            else if(objectValue[parameterIndex] == null)
                return null;
            else
                //
                // No memory behind the object, so we place the
                // object's hashcode in the byte buffer.
                //
                return ConvertData.nativeIntToBytes(objectValue[parameterIndex].hashCode());
        }
        catch(Exception e) {return null;}
    }

    /**
     * Sum of the Variable's memory base pointer and its offset. Non-Variable slots, out-of-range
     * indexes and failures give 0.
     */
    public long getMemoryAddress(int parameterIndex)
    {
        try
        {
            checkParameter(parameterIndex);
            
            if(vars[parameterIndex] == null)
                return 0;
            else
                return vars[parameterIndex].getMemory().getMemoryBasePointer() + vars[parameterIndex].getAddress();
        }
        catch(Exception e) {return 0;}
    }

    public void setArgument(int parameterIndex, byte[] data)
    {
        if(byContent[parameterIndex])
            //
            // Mirror actual call-by-reference semantics --
            // no changes may be made to byContent parameters
            // by callees.
            //
            return;
        setArgumentValue(parameterIndex, data);
    }

    /**
     * Unlike setArgument, this ignores the by-content control. An Index slot takes the bytes as a
     * native int. A memory-only slot takes them as its new address and writes nothing into memory.
     * An empty slot stores the byte array itself as its object. Failures are swallowed.
     */
    public void setArgumentValue(int parameterIndex, byte[] data)
    {
        //
        // Allow reassignment capabilities to utility handlers.
        //
        try
        {
            expandParameter(parameterIndex);
            
            if(valueMemory[parameterIndex] == null && indexValue[parameterIndex] != null)
                //
                // utility function to use a parameter that looks like an index
                // as a variable
                //
                indexValue[parameterIndex].setTo(ConvertData.nativeBytesToInt(data));
            else if(vars[parameterIndex] != null)
                vars[parameterIndex].setArgument(data);
            else if(valueMemory[parameterIndex] != null)
                valueAddress[parameterIndex] = ConvertData.nativeBytesToInt(data);
            else if(objectValue[parameterIndex] == null)
                //
                // Don't know how to use argument as is, assume byte buffer.
                //
                objectValue[parameterIndex] = (Object)data;
        }
        catch(Exception e) {}
    }
    
    public boolean isByteArray(int parameterIndex)
    {
        return(objectValue[parameterIndex] instanceof byte[]);
    }
    
    /**
     * For an Index slot, the low 16 bits of its int become the char.
     */
    public final char getChar(int n)
    {
        checkParameter(n);
        if(valueMemory[n] == null && indexValue[n] != null)
            //
            // utility function to use a parameter that looks like an index
            // as a variable
            //
            return (char)indexValue[n].toInt();
        else if(vars[n] != null)
            return vars[n].toChar();
        else
        {
            Variable result = new Variable(valueMemory[n], valueAddress[n], size[n]);
            return result.toChar();
        }
    }

    /**
     * For an Index slot, any nonzero value reads as true.
     */
    public final boolean getBoolean(int n)
    {
        checkParameter(n);
        if(valueMemory[n] == null && indexValue[n] != null)
            //
            // utility function to use a parameter that looks like an index
            // as a variable
            //
            return(indexValue[n].toInt() != 0);
        else if(vars[n] != null)
            return vars[n].toBoolean();
        else
        {
            Variable result = new Variable(valueMemory[n], valueAddress[n], size[n]);
            return result.toBoolean();
        }
    }

    /**
     * The narrowing cast keeps the low 8 bits, so 300 becomes 44.
     */
    public final byte getByte(int n)
    {
        return (byte)getInt(n);
    }

    /**
     * The narrowing cast keeps the low 16 bits, so 70000 becomes 4464.
     */
    public final short getShort(int n)
    {
        return (short)getInt(n);
    }

    public final long getLong(int n)
    {
        checkParameter(n);
        if(valueMemory[n] == null && indexValue[n] != null)
            //
            // utility function to use a parameter that looks like an index
            // as a variable
            //
            return indexValue[n].toInt();
        else if(vars[n] != null)
            return vars[n].toLong();
        else
            return new Variable(valueMemory[n], valueAddress[n], size[n]).toLong();
    }

    /**
     * An index value converts from int to float, which is exact only up to 2^24 in magnitude.
     */
    public final float getFloat(int n)
    {
        checkParameter(n);
        if(valueMemory[n] == null && indexValue[n] != null)
            //
            // utility function to use a parameter that looks like an index
            // as a variable
            //
            return indexValue[n].toInt();
        else if(vars[n] != null)
            return vars[n].toFloat();
        else
        {
            Variable result = new Variable(valueMemory[n], valueAddress[n], size[n]);
            return result.toFloat();
        }
    }

    public final double getDouble(int n)
    {
        checkParameter(n);
        if(valueMemory[n] == null && indexValue[n] != null)
            //
            // utility function to use a parameter that looks like an index
            // as a variable
            //
            return indexValue[n].toInt();
        else if(vars[n] != null)
            return vars[n].toDouble();
        else
        {
            Variable result = new Variable(valueMemory[n], valueAddress[n], size[n]);
            return result.toDouble();
        }
    }

    /**
     * Returns an int array from an array type Variable.
     *
     * @param n the index of the Variable in the parameterList
     *
     * @return an int array
     *
     */
    public final int[] getIntArray(int n)
    {
        // Reads occurs() elements, releasing each subscript view before taking the next. An Index
        // slot gives a one-element array.
        checkParameter(n);
        if(valueMemory[n] == null && indexValue[n] != null)
            //
            // utility function to use a parameter that looks like an index
            // as a variable
            //
            return new int[] {indexValue[n].toInt()};
        else
        {
            Variable v;
            if(vars[n] != null)
                v = vars[n];
            else
                v = new Variable(valueMemory[n], valueAddress[n], size[n]);
            int limit = v.occurs();
            int[] result = new int[limit];
            Variable element = null;

            for(int i=0; i<limit; i++)
            {
                element = v.subscript(i);
                result[i] = element.toInt();
                element.releaseSubscript();
            }

            return result;
        }
    }

    /**
     * Returns a double array from an array type Variable.
     *
     * @param n the index of the Variable in the parameterList
     *
     * @return a double array
     *
     */
    public final double[] getDoubleArray(int n)
    {
        // Same element walk as getIntArray. An Index slot gives a one-element array.
        checkParameter(n);
        if(valueMemory[n] == null && indexValue[n] != null)
            //
            // utility function to use a parameter that looks like an index
            // as a variable
            //
            return new double[] {indexValue[n].toInt()};
        else
        {
            Variable v;
            if(vars[n] != null)
                v = vars[n];
            else
                v = new Variable(valueMemory[n], valueAddress[n], size[n]);
            int limit = v.occurs();
            double[] result = new double[limit];
            Variable element = null;

            for(int i=0; i<limit; i++)
            {
                element = v.subscript(i);
                result[i] = element.toDouble();
                element.releaseSubscript();
            }

            return result;
        }
    }

    /**
     * Returns a String value of the
     * parameter at the given index.
     *
     * @param n the parameter index
     *
     * @return the String
     */
    public final String getString(int n)
    {
        // Precedence is Variable, then memory, then a plain object through its own toString; an
        // omitted slot gives null.
        checkParameter(n);
        if(valueMemory[n] == null && indexValue[n] != null)
            //
            // utility function to use a parameter that looks like an index
            // as a variable
            //
            return String.valueOf(indexValue[n].toInt());
        else
        {
            Variable v = null;
            if(vars[n] != null)
                v = vars[n];
            else if(valueMemory[n] != null)
                v = new Variable(valueMemory[n], valueAddress[n], size[n]);
            else if(objectValue[n] != null)
                //
                // Plain object parameter, use its own string form.
                //
                return objectValue[n].toString();

            return v == null ? null : v.toString();
        }
    }

    /**
     * Returns a display-String value of the
     * parameter at the given index.
     *
     * @param n the parameter index
     *
     * @return the display-String
     */
    public final String getDisplayString(int n)
    {
        checkParameter(n);
        if(valueMemory[n] == null && indexValue[n] != null)
            //
            // utility function to use a parameter that looks like an index
            // as a variable
            //
            return String.valueOf(indexValue[n].toInt());
        else
        {
            Variable v = null;
            if(vars[n] != null)
                v = vars[n];
            else if(valueMemory[n] != null)
                v = new Variable(valueMemory[n], valueAddress[n], size[n]);
            else if(objectValue[n] != null)
                //
                // Plain object parameter, use its own string form.
                //
                return objectValue[n].toString();

            return v == null ? null : v.toDisplayString();
        }
    }

    public final String[] getDisplayStringArray()
    {
        String[] strs = new String[length];
        for(int n=0; n<length; n++)
            strs[n] = getDisplayString(n);
        return strs;
    }

    /**
     * Checks objectValue first, while toObjectArray checks vars first. A memory-only slot returns
     * the Memory itself.
     */
    public final Object getObject(int n)
    {
        checkParameter(n);

        Object object = objectValue[n];

        if(object != null)
            return object;

        object = vars[n];

        if(object != null)
            return object;

        object = indexValue[n];

        if(object != null)
            return object;

        object = valueMemory[n];

        if(object != null)
            return object;

        return null;
    }

    /**
     * Returns a String array from an array type Variable.
     *
     * @param n the index of the Variable in the parameterList
     *
     * @return a String array
     *
     */
    public final String[] getStringArray(int n)
    {
        // Same element walk as getIntArray. An Index slot gives its decimal text as a one-element
        // array.
        checkParameter(n);
        if(valueMemory[n] == null && indexValue[n] != null)
            //
            // utility function to use a parameter that looks like an index
            // as a variable
            //
            return new String[] {String.valueOf(indexValue[n].toInt())};
        else
        {
            Variable v;
            if(vars[n] != null)
                v = vars[n];
            else
                v = new Variable(valueMemory[n], valueAddress[n], size[n]);
            int limit = v.occurs();
            String[] result = new String[limit];
            Variable element = null;

            for(int i=0; i<limit; i++)
            {
                element = v.subscript(i);
                result[i] = element.toString();
                element.releaseSubscript();
            }

            return result;
        }
    }

    public void setParameter(int parameterIndex, String value)
    {
        expandParameter(parameterIndex);
        getVariable(parameterIndex).move(value);
    }

    public void set(int parameterIndex, String value)
    {
        setParameter(parameterIndex, value);
    }

    public void setParameter(int parameterIndex, byte value)
    {
        expandParameter(parameterIndex);
        getVariable(parameterIndex).move(value);
    }

    public void set(int parameterIndex, byte value)
    {
        setParameter(parameterIndex, value);
    }

    public void setParameter(int parameterIndex, short value)
    {
        expandParameter(parameterIndex);
        getVariable(parameterIndex).move(value);
    }

    public void set(int parameterIndex, short value)
    {
        setParameter(parameterIndex, value);
    }

    public void setParameter(int parameterIndex, int value)
    {
        expandParameter(parameterIndex);
        getVariable(parameterIndex).move(value);
    }
    
    public void setParameter(int parameterIndex, boolean value)
    {
        expandParameter(parameterIndex);
        getVariable(parameterIndex).move(value);
    }

    public void set(int parameterIndex, int value)
    {
        setParameter(parameterIndex, value);
    }

    public void setParameter(int parameterIndex, long value)
    {
        expandParameter(parameterIndex);
        getVariable(parameterIndex).move(value);
    }

    public void set(int parameterIndex, long value)
    {
        setParameter(parameterIndex, value);
    }

    public void setParameter(int parameterIndex, float value)
    {
        expandParameter(parameterIndex);
        getVariable(parameterIndex).move(value);
    }

    public void set(int parameterIndex, float value)
    {
        setParameter(parameterIndex, value);
    }

    public void setParameter(int parameterIndex, double value)
    {
        expandParameter(parameterIndex);
        getVariable(parameterIndex).move(value);
    }

    public void set(int parameterIndex, double value)
    {
        setParameter(parameterIndex, value);
    }

    /**
     * Returns -1 for slots without a Variable.
     */
    public int getArgumentType(int n)
    {
        return vars[n] != null ? vars[n].getArgumentType() : -1;
    }

    /**
     * Example: info 0x0209 gives 9 digits here and scale 2 from getNumericScale.
     */
    public int getNumericDigits(int n)
    {
        int info = getNumericInfo(n);
        return info & 0xFF;
    }

    public int getNumericScale(int n)
    {
        int info = getNumericInfo(n);
        return info >> 8;
    }

    /**
     * Digits sit in the low 8 bits and scale in the bits above them. A slot without a Variable
     * yields 0, so both digits and scale read as 0.
     */
    public int getNumericInfo(int n)
    {
        return vars[n] != null ? vars[n].getNumericInfo() : 0;
    }

    private Object[] getArgsList()
    {
        return(this.argsList);
    }

    private void replaceArgsListItem(int argsListIndex, Object replacementVal)
    {
        getArgsList()[argsListIndex] = replacementVal;
    }

    private boolean[] getArgsListByRef()
    {
        return(this.argsListByRef);
    }
}
