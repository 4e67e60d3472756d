/*
 * Declares an empty class with no fields or methods.
 */
package com.welbenex.etp.transaction.env.ejb;

public class _LinkDispatcherRemote_Stub {
}
