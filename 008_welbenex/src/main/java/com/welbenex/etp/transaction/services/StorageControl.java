/*
 * Serves storage requests for transactions. getMain allocates a byte array of the requested
 * length, optionally filled with one byte value, and attaches it to the SET argument. The SET
 * argument can be a raw array, a DataPointer or a Variable, and the array is attached privately or
 * as shared bytes. freeMain releases shared memory found through either a DataPointer's shared
 * base address or a Variable's memory. Arguments are found by their tag's index into the values
 * array.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.exec.DataPointer;
import com.welbenex.ecs.exec.SharedMemory;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * Transaction service extension for storage control, implemented by this package.
 */
public class StorageControl extends DefaultTransactionService implements com.welbenex.etp.transaction.api.StorageControl {

  public StorageControl() {
  }

  // CHECKSTYLE OFF: JavadocMethod

  public void freeMain(TransactionEnvironment env, TransactionTags vb, Object[] values) {
    int q = vb.indexOf("DATAPOINTER");
    int p = vb.indexOf("DATA");
    // At least one of DATA or DATAPOINTER is required, and if both are given DATAPOINTER is used.
    if (q < 0 && p < 0) {
      throw new TransactionException("DATA or DATAPOINTER", 136);
    }
    if (q >= 0) {
      int asBaseAddr = ((DataPointer) values[q]).getSharedBaseAddr();
      if (asBaseAddr != 0) {
        // Bit 30 is cleared before the address is used to free the block. For example, 0x40001000
        // becomes 0x00001000.
        SharedMemory.getInstance().freeSharedMemory(Integer.valueOf(asBaseAddr & 0xbfffffff));
      }
    } else {
      Variable var = (Variable) values[p];
      SharedMemory.getInstance().freeSharedMemory(var.getMemory());
    }
  }

  public void getMain(TransactionEnvironment env, TransactionTags vb, Object[] values) {

    int length = 0;

    // FLENGTH is preferred over LENGTH. A missing or non-positive length fails with condition 22.
    int q = vb.indexOf("FLENGTH");
    if (q < 0) {
      q = vb.indexOf("LENGTH");
    }
    if (q >= 0) {
      length = ParameterParser.toInt(values[q]);
    }
    if (length <= 0) {
      throw new TransactionException(22, 1);
    }

    byte fill = 0;
    q = vb.indexOf("INITIMG");
    if (q >= 0) {
      // INITIMG is narrowed to its low byte. A zero fill skips the loop, because new arrays are
      // already zeroed.
      fill = (byte) ParameterParser.toChar(values[q]);
    }

    boolean suspendUntilAvailable = !vb.contains("NOSUSPEND");

    q = vb.indexOf("SET");
    if (q < 0) {
      throw new TransactionException("SET", 136);
    }

    byte b[] = null;
    // Without NOSUSPEND, an OutOfMemoryError is retried until the allocation succeeds, and only an
    // interrupt ends the wait, with condition 42. With NOSUSPEND, the first failure raises 42.
    if (suspendUntilAvailable) {
      // retry every 500 ms until the allocation succeeds
      while (b == null) {
        try {
          b = new byte[length];
        } catch (OutOfMemoryError oome) {
          try {
            Thread.sleep(500);
          } catch (InterruptedException ie) {
            throw new TransactionException(ie, 42);
          }
        }
      }
    } else {
      try {
        b = new byte[length];
      } catch (OutOfMemoryError oome) {
        throw new TransactionException(oome, 42);
      }
    }
    if (fill != 0) {
      for (int i = 0; i < length; i++) {
        b[i] = fill;
      }
    }
    // A null or byte[] SET slot is replaced by the new array. DataPointer and Variable targets are
    // instead rebound to it, in shared form when SHARED is given.
    if (values[q] == null || values[q] instanceof byte[]) {
      values[q] = b;
    } else if (values[q] instanceof DataPointer) {
      if (vb.contains("SHARED")) {
        ((DataPointer) values[q]).setPointerToSharedBytes(b);
      } else {
        ((DataPointer) values[q]).setPointerToBytes(b);
      }
    } else if (values[q] instanceof Variable) {
      Variable var = (Variable) values[q];
      if (vb.contains("SHARED")) {
        var.rebasePointerToSharedBytes(b);
      } else {
        var.rebasePointerToBytes(b);
      }
    } else {
      throw new TransactionException((Throwable) null, 16);
    }
  }

  // CHECKSTYLE ON: JavadocMethod

}
