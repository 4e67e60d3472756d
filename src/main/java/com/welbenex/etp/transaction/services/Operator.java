/*
 * Implements WRITE OPERATOR by sending one message per route code to a journal and, when a reply
 * is requested, storing the operator's answer in caller parameters. Each request arrives as
 * TransactionTags plus a parallel params array, where tags.indexOf gives the slot of each named
 * option. A journal is resolved from the environment the first time its route code is used, then
 * kept in an instance-level table that later calls on the same instance reuse. ISSUE DFHWTO and
 * TRANSACTION MESSAGE always throw UNIMPLEMENTED.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.journal.JournalProtocol;

/**
 * @see com.welbenex.etp.transaction.api.Operator
 */
public class Operator extends DefaultTransactionService implements com.welbenex.etp.transaction.api.Operator {
		
	/**
	 * Action codes; an ACTION value outside these four still writes, with type id !E and the plain
	 * header "Operator".
	 */
	public static final int IMMEDIATE = 2 ;
	public static final int EVENTUAL = 3;
	public static final int CRITICAL = 11;
	public static final int REPLY = 32 ;
	
	/**
	 * Indexed by unsigned route code 0 to 255; created on first use and filled one slot at a time
	 * as each route's journal is first resolved.
	 */
	private JournalProtocol[] journals ;

	/**
	 * Default protocol handed to getProtocolHandler when a journal is resolved.
	 */
	public String getDefaultProtocol() {
		return "sysout:";
	}

	/**
	 * @see com.welbenex.etp.transaction.api.Operator#writeOperator(com.welbenex.etp.transaction.api.TransactionEnvironment, com.welbenex.etp.transaction.api.TransactionTags, java.lang.Object[])
	 */
	public void writeOperator(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags,
			Object[] params) {
		
		String text = null ;
		int index = 0 ;
		int maxlength ;
		byte[] routecodes = null ;
		int numroutes = -1 ;
		int action = EVENTUAL ;
		long timeout = -1 ;
			
		index = tags.indexOf("TEXT");
		if (index >= 0) {
			text = ParameterParser.toString(params[index]) ;
			if (text != null) {
				int len ;
				index = tags.indexOf("TEXTLENGTH") ;
				if (index >= 0) {
					len = ParameterParser.toInt(params[index]) ;
					if (len < 0) {
						throw new TransactionException("TEXTLENGTH cannot be negative.", TransactionException.INVREQ, 1) ;
					}
					// TEXTLENGTH only shortens: text "HELLO WORLD" with 5 becomes "HELLO", while a
					// length beyond the text leaves it whole.
					if (len >= 0 && len < text.length()) {
						text = text.substring(0,len) ;
					}
				}
			}
		}

		index = tags.indexOf("ROUTECODES");
		if (index >= 0) {
			routecodes = ParameterParser.toByteArray(params[index]) ;				
			index = tags.indexOf("NUMROUTES") ;
			if (index >= 0) {
				numroutes = ParameterParser.toInt(params[index]) ;
				if (numroutes < 0) {
					throw new TransactionException("NUMROUTES cannot be negative.", TransactionException.INVREQ, 2) ;
				}
			}
		}
		
		// Without ROUTECODES the message goes to the single route code 2.
		if (routecodes == null) {
			routecodes = new byte[]{2} ;
			numroutes = 1 ;
		}
		// Clamps the count to the codes supplied, e.g. NUMROUTES 5 with three codes sends three
		// messages.
		if (numroutes > routecodes.length) {
			numroutes = routecodes.length ;
		}

		// Checked in this order so the last tag present wins, giving REPLY over CRITICAL over
		// IMMEDIATE over EVENTUAL; an ACTION value then overrides them all.
		if (tags.contains("EVENTUAL")) {
			action = EVENTUAL ;
		} 
		if (tags.contains("IMMEDIATE")) {
			action = IMMEDIATE ;
		} 
		if (tags.contains("CRITICAL")) {
			action = CRITICAL ;
		} 
		if (tags.contains("REPLY")) {
			action = REPLY ;
		} 
		index = tags.indexOf("ACTION") ;
		if (index >= 0) {
			action = ParameterParser.toInt(params[index]) ;
		}
								
		if (action == REPLY) {
			index = tags.indexOf("TIMEOUT") ;
			if (index >= 0) {
				timeout = ParameterParser.toLong(params[index]) ;
				// TIMEOUT is given in seconds and scaled to milliseconds, e.g. 30 becomes 30000;
				// without it getReply receives -1.
				timeout *= 1000 ;
			}
		}

		//
		// Loop through the routing codes	
		//
		JournalProtocol journal = null ;
		for (int i=0 ; i < numroutes ; i++) {
			// Masking turns the signed byte into 0..255, e.g. byte -127 becomes 129, so the index
			// stays inside the 256-slot table.
			int routecode = routecodes[i]&0xFF ;

			//
			// Build the journal array if needed
			//
			if (journals == null) {
				journals = new JournalProtocol[256] ;
			}
			
			
			//
			// Build and configure the journal if needed
			//
			journal = journals[routecode] ;
			if (journal == null) {
				String name = "operator." + routecode ;
				// Looks up the connector under "operator.N"; when that parameter is unset, the
				// same name serves as the connector.
				String connector = env.getParameter(name) ;
				try {
					if (connector == null) {
						connector = "operator." + routecode ;
					}
					journal = (JournalProtocol) env.getProtocolHandler("journal", connector, getDefaultProtocol()) ;
					
					if (journal == null) {
						throw new TransactionException("Invalid journal protocol for WRITE OPERATOR", TransactionException.INVREQ, 3) ;
					}
				} catch (Exception e) {
					// Any failure, including the null handler above, becomes INVREQ code 3; the
					// slot stays empty, so the next call tries again.
					throw new TransactionException(e, "Invalid journal protocol for WRITE OPERATOR", TransactionException.INVREQ, 3) ;
				}
				journals[routecode] = journal ;
			}
			
			String jtypeid = null ;
			String hdr = null ;
			switch (action) {
				case IMMEDIATE :
					jtypeid = "!I" ;
					hdr = "Operator, Immediate Action Required" ;
					break ;
				case EVENTUAL :
					jtypeid = "!E" ;
					hdr = "Operator, Eventual Action Required" ;
					break ;
				case CRITICAL :
					jtypeid = "!C" ;
					hdr = "Operator, Critical Action Required" ;
					break ;
				case REPLY :
					jtypeid = "!R" ;
					hdr = "Operator, Reply Required" ;
					break ;
				default :
					jtypeid = "!E" ;
					hdr = "Operator" ;
					break ;					
			} 
					
			journal.writeJournal(env,jtypeid,text,hdr,false,false) ;
									
			//
			// Check for reply
			//
			if (action == REPLY) {
				String reply = journal.getReply(timeout) ;
				
				//
				// put reply in storage
				//
				if (reply == null) {
					// A null reply is stored as one space, so REPLYLENGTH is then 1.
					reply = " " ;
				}
				maxlength = -1 ;
				index = tags.indexOf("MAXLENGTH") ;
				if (index >= 0) {
					maxlength = ParameterParser.toInt(params[index]) ;
				}
				// A reply longer than MAXLENGTH raises LENGERR before REPLY or REPLYLENGTH is
				// touched, e.g. MAXLENGTH 4 with reply "ABCDEF". With several routes, each reply
				// overwrites the one before.
				if (maxlength >= 0 && maxlength < reply.length()) {
					throw new TransactionException(TransactionException.LENGERR) ;						
				}
				index = tags.indexOf("REPLY") ;
				if (index >= 0) {
					((IDatatype)params[index]).fromText(reply) ;
				}

				index = tags.indexOf("REPLYLENGTH") ;
				if (index >= 0) {
					((IDatatype)params[index]).fromInt(reply.length()) ;
				}				
			}
		}
	}

	/**
	 * @see com.welbenex.etp.transaction.api.Operator#issueDfhwto(com.welbenex.etp.transaction.api.TransactionEnvironment, com.welbenex.etp.transaction.api.TransactionTags, java.lang.Object[])
	 */
	public void issueDfhwto(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags,
			Object[] params) {
		throw new TransactionException("ISSUE DFHWTO is unsupported.",TransactionException.UNIMPLEMENTED) ;
	}


	/**
	 * @see com.welbenex.etp.transaction.api.Operator#transactionMessage(com.welbenex.etp.transaction.api.TransactionEnvironment, com.welbenex.etp.transaction.api.TransactionTags, java.lang.Object[])
	 */
	public void transactionMessage(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags,
			Object[] params) {
		throw new TransactionException("TRANSACTION MESSAGE is unsupported.",TransactionException.UNIMPLEMENTED) ;
	}
}
