package com.welbenex.etp.presentation.controller.dds;

import java.util.Vector;

/**
 * Holds properties that have an optional condition.  The condition is formatted
 * as an array of int values, where 0-99 name indicators that must be on;
 * 100 = AND; 101 = OR; 102 + 8 following characters = display mode name;
 * 103 = NOT.
 */
public class ConditionedProperty
{
	/** Whether or not internal debug logging is enabled */
	public static final boolean debugMode = false;

	/** Debugging method */
	private final static void debug(String text)
	{
		System.out.println("ConditionedProperty: " + text);
	}

	/**
	 * Marker for a null property, so a stored null can be told apart from an index past the end;
	 * getProperty turns it back into null.
	 */
	public static final Object NULL_PROPERTY = new Object();
	protected int[] condition = null;
	protected Vector<Object> v = null;

	public ConditionedProperty(int[] condition)
	{
		this.condition = condition;
	}

	public ConditionedProperty(int[] condition, Object property1)
	{
		this.condition = condition;
		addProperty(property1);
	}

	public ConditionedProperty(int[] condition, Object property1, Object property2)
	{
		this.condition = condition;
		addProperty(property1);
		addProperty(property2);
	}

	public ConditionedProperty(int[] condition, Object property1, Object property2, Object property3)
	{
		this.condition = condition;
		addProperty(property1);
		addProperty(property2);
		addProperty(property3);
	}

	public ConditionedProperty(int[] condition, Object property1, Object property2, Object property3, Object property4)
	{
		this.condition = condition;
		addProperty(property1);
		addProperty(property2);
		addProperty(property3);
		addProperty(property4);
	}

	public ConditionedProperty(int[] condition, Object property1, Object property2, Object property3, Object property4, Object property5)
	{
		this.condition = condition;
		addProperty(property1);
		addProperty(property2);
		addProperty(property3);
		addProperty(property4);
		addProperty(property5);
	}

	public boolean addProperty(int property)
	{
		// The int is boxed and stored like any other property.
		return addProperty(new Integer(property));
	}

	public boolean addProperty(Object property)
	{
		if (property == null)
		{
			property = NULL_PROPERTY;
		}
		if (v == null)
		{
			v = new Vector<Object>();
		}
		v.addElement(property);

		return true;
	}

	public boolean addProperties(Object[] properties)
	{
		if (properties == null)
		{
			return false;
		}
		for (int i = 0; i < properties.length; i++)
		{
			Object o = properties[i];
			addProperty(o);
		}

		return true;
	}

	public Vector<Object> getProperties()
	{
		return v;
	}

	public Object getFirstProperty()
	{
		return getProperty(0);
	}

	public Object getProperty(int i)
	{
		if (v != null && v.size() > i)
		{
			Object o = v.elementAt(i);
			if (o == NULL_PROPERTY)
			{
				return null;
			}
			else
			{
				return o;
			}
		}
		else
		{
			return null;
		}
	}

	public boolean meetsCondition(boolean[] indicators, String displayMode)
	{
		// With no condition or no indicators, a property always applies.
		if (condition == null || indicators == null)
		{
			return true;
		}

		return meetsCondition(condition, indicators, displayMode);
	}

	private static String getConditionName(int[] condition, int index)
	{
		String temp = "";
		for (int i = 0; i < 8; i++)
		{
			// A display mode name takes the 8 ints that follow its marker, one character each; the
			// marker at index itself is skipped, and trim strips padding.
			temp += (char) condition[++index];
		}
		return temp.trim(); // trim the blank padding from the name
	}

	private static void debugIndicators(boolean[] indicators)
	{
		if (indicators == null)
		{
			return;
		}
		for (int i = 0; i < indicators.length; i++)
		{
			debug("indicators[" + i + "]=" + indicators[i]);
		}
	}

	public static boolean meetsCondition(int[] condition, boolean[] indicators, String displayMode)
	{
		return meetsCondition(condition, indicators, displayMode, 0);
	}

	public static boolean meetsCondition(int[] condition, boolean[] indicators, String displayMode, int index)
	{
		if (condition == null || indicators == null)
		{
			return true;
		}

		if (displayMode != null)
		{
			displayMode = displayMode.trim();
		}
		int count = index;
		boolean lastValue = true;

		while (count < condition.length)
		{
			int cond = condition[count];

			if (cond == 100)
			{
				count++;
				continue;
			}
			else if (cond == 101)
			{
				// An OR: when the terms so far hold, the whole condition holds; otherwise
				// evaluation starts over with the next group.
				if (lastValue)
				{
					return lastValue;
				}
				lastValue = true;
				count++;
				continue;
			}

			boolean curVal = true; // must start true so it can be ANDed with lastValue for the 100 AND 101
			// Reads up to three ANDed terms in a row before combining with lastValue.
			for (int z = 0; z < 3; z++)
			{
				boolean not = false;
				if (cond == 103)
				{
					not = true;
					count++;
					if (count >= condition.length)
					{
						break;
					}
					cond = condition[count];
				}
				if (cond == 102)
				{
					String name = getConditionName(condition, count);
					boolean flag = name.equalsIgnoreCase(displayMode);
					if (not)
					{
						flag = !flag;
					}
					curVal = curVal && flag;
					// Moves past the marker and all eight name characters; the next
					// read lands on the following term.
					count += 9;
					break; // get outta here
				}
				if (cond >= 0 && cond < 100)
				{
					int indic = cond - 0;
					// Assumes the indicators array has more entries than the largest indicator
					// number used; otherwise an index exception is thrown.
					boolean flag = indicators[indic];
					if (not)
					{
						flag = !flag;
					}
					curVal = curVal && flag;
					if (++count >= condition.length)
					{
						break; // get outta here
					}
					else
					{
						cond = condition[count];
					}
				}
				else
				{
					break; // get outta here
				}
			}

			lastValue = lastValue && curVal;
		}
		return lastValue;
	}

}
