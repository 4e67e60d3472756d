/*
 * Counts how many elements a host variable spans and steps an index through them, where a maximum
 * of zero or less means no limit. Callers drive the loop with continueArrayProcessing or
 * iteratorLessThanMax.
 */
package com.welbenex.ecs.exec;

public class SqlHostArray {
	private int maxIndex;
	private int iteratorIndex;
	private static final int anyInt = 2;
	
	public SqlHostArray() {
		iteratorIndex=0;
		maxIndex = 0;
	}
	public SqlHostArray(Object something) {
		if (something == null) {
			maxIndex = 0;
		} else 
		{
			if (something instanceof Object[]) {
				maxIndex = 1;
				while (something instanceof Object[]) {
					// Each nesting level, followed through element 0, counts as its length minus
					// one, so an Object[3] whose first element is an Object[4] gives 2 * 3 = 6.
					maxIndex = maxIndex * (((Object[])something).length-1);
					something = ((Object[])something)[0];
				}
			}else 
				{ 
				if(something instanceof NumericSubscript) {
					maxIndex = ((NumericSubscript)something).elements();
				} else 
					{
					if (something instanceof VariableSubscript) {
						maxIndex = ((VariableSubscript)something).elements();					
					} else {
						maxIndex = 1;
					}
				}
			}
		}
		iteratorIndex = 0;
	}
	
	public boolean iteratorLessThanMax() {
		return ((maxIndex <= 0) || (iteratorIndex < maxIndex));
	}
    public boolean continueArrayProcessing (boolean condition) {
        // At the limit this returns false without advancing; otherwise it advances the index and
        // passes the caller's condition through.
        if (maxIndex > 0 && iteratorIndex >= maxIndex) {
        	return false;
        } else {
        	iteratorIndex++;
        	return condition;
        }
    } 
	public int getIteratorIndex() {
		return iteratorIndex;
	}
	private String iteratorInitForLoop(int i) {
		return "int i";
	}
	public String getIterator() {
		return getIterator("for");
	}
	public String getIterator(String loop) {
		if (loop.equalsIgnoreCase("for")) { return "for " + iteratorInitForLoop(anyInt) + ";"; }
		if (loop.equalsIgnoreCase("while")) { return "while"; }
		return "nothing";
	}
}
