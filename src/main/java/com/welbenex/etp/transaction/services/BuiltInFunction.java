/*
 * Implements the DEEDIT built-in function. It reads the FIELD argument as text, builds a string of
 * the same length with every digit moved to the right and one '0' on the left for each non-digit,
 * and writes that string back into the FIELD parameter.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * Support for CICS built-in functions.
 */
public class BuiltInFunction extends DefaultTransactionService implements com.welbenex.etp.transaction.api.BuiltInFunction
{
	@Override
	public void deedit(TransactionEnvironment env, TransactionTags EIBFN, Object[] params)
	{
		try
		{
			String field = ParameterParser.getString(EIBFN, params, "FIELD", "LENGTH");
			if (field == null)
				return;
			int length = field.length();
			// A FIELD of exactly one character is left unchanged. Worked example: "1-2.3" gives
			// sgn "123" and neg "00", so the result is "00123".
			if (length > 1)
			{
				String returned = null;
				if (field != null && length > 1)
				{
					// Keep the digits right-aligned and replace every other character by a leading zero.
					StringBuffer sgn = new StringBuffer(length);
					StringBuffer neg = new StringBuffer(length);
					char c = 0;
					for (int i = 0; i < length; i++)
					{
						c = field.charAt(i);
						if (c >= '0' && c <= '9')
							sgn.append(c);
						else
							neg.append('0');
					}
					neg.append(sgn.toString());
					returned = neg.toString();
				}
				if (returned != null)
				{
					// The result is written back only when the tag list contains FIELD. Its
					// position in the tag list is also its position in params.
					int index = EIBFN.indexOf("FIELD");
					if (index >= 0)
						((IDatatype) (params[index])).fromText(returned);
				}
			}
			else if (length < 1)
				throw new TransactionException("LENGTH < 1", TransactionException.LENGERR);
		}
		catch (Exception e)
		{
			;
		}
	}
}
