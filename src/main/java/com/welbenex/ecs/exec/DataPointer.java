package com.welbenex.ecs.exec;

import com.welbenex.ecs.exec.smartheap.SmartHeapManager;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class representing a Data Pointer, which can point to various types.
 * 
 *           Used to represent POINTER and
 *           ADDRESS OF data types.
 */
public class DataPointer extends Variable {
	/**
	 * Pointer values are encoded in one int in three forms. The direct form is table index << 16 |
	 * offset, for example index 3 with offset 10 gives 0x0003000A. The indirect form is
	 * FLAG_INDIRECT | heap index. The shared form is FLAG_SHARED | shared-memory index.
	 */
	private static final Logger LOGGER = Logger.getLogger(DataPointer.class.getName());

	/**
	 * Reconfig resets this to 4 on a 32-bit architecture and 8 otherwise. loadInternalPointer and
	 * storeInternalPointer reject any pointer item whose size differs from it.
	 */
	public static int SIZE_POINTER = 4; // bytes
	public static final int FLAG_NULL = 0;
	public static final int FLAG_INDIRECT = 0x80000000;
	public static final int FLAG_SHARED = 0x40000000;
	/**
	 * This marks a pointer whose encoded value lives in pointerMemory at pointerAddress rather
	 * than in the internalPointer field.
	 */
	public static final int FLAG_USECONTENT = -1;
	public static final int FLAG_INVALID = -2;
	/**
	 * The direct form keeps only 16 offset bits, so a directly encoded memory must be smaller than
	 * 65536 bytes.
	 */
	public static final int MASK_INDEX = 0x3fff0000;
	public static final int MASK_ADDRESS = 0x0000ffff;

	/**
	 * Static fields initialise in textual order, so this instance is built before the static block
	 * below runs Reconfig.
	 */
	public static final DataPointer NULL = new DataPointer(0, 0);
	public static boolean NULL_POINTER_DEREFERENCE = false;

	private static Memory PAGE_ZERO;

	static {
		// This runs once at class load. Call Reconfig again after the global parameters or the
		// architecture change.
		Reconfig();
	}

	/**
	 * Flags are read only when this method runs. Changing them later has no effect on pointers
	 * already encoded.
	 */
	public static void Reconfig() {
		SIZE_POINTER = (RuntimeEnvironment.getArchitecture() == 32) ? 4 : 8;
		
		String NULL_POINTER_DEREFERENCE_STRING	= RuntimeEnvironment.getGlobalParameter("NULL-POINTER-DEREFERENCE");
		// The check accepts yes, true and on in any case, or the exact text 1. Any other value, or
		// no parameter at all, leaves dereference of null disabled.
		NULL_POINTER_DEREFERENCE	= NULL_POINTER_DEREFERENCE_STRING != null && 
										("yes".equalsIgnoreCase(NULL_POINTER_DEREFERENCE_STRING) ||
										"true".equalsIgnoreCase(NULL_POINTER_DEREFERENCE_STRING) ||
										"on".equalsIgnoreCase(NULL_POINTER_DEREFERENCE_STRING) ||
										"1".equals(NULL_POINTER_DEREFERENCE_STRING));	
												
		// <Shared>
		if (NULL_POINTER_DEREFERENCE ) {
			// With the option on, null pointers refer to a real 4096-byte page, so reading through
			// them returns that page instead of failing.
			PAGE_ZERO = new Memory(4096, "NULL POINTER");
		} else {
			PAGE_ZERO = null;
		}
		// </Shared>
	}

	/**
	 * This holds FLAG_USECONTENT when the value is stored in memory. Otherwise it holds the
	 * encoded pointer itself.
	 */
	int internalPointer; // represents embedded pointer in memory.
	int dataSize;

	private boolean logGC;

	/**
	 * Default constructor.
	 */
	public DataPointer() {
		this.pointerMemory = null;
		// FLAG_INVALID here means the pointer has no storage location until one is assigned.
		this.pointerAddress = FLAG_INVALID;
		this.itemSize = 0;
		this.dataSize = 0;
		this.internalPointer = FLAG_USECONTENT;
		setSharedBaseAddr(0);
		setLogGC("true".equalsIgnoreCase(System.getProperty("log_ptr_gc", "false")));
	}

	/**
	 * Construct a new DataPointer setup with the given byte array as the memory
	 * that this pointer represents.
	 *
	 * @param data Bytes array containing initial contents of pointer.
	 */
	public DataPointer(byte[] data) {
		this.itemSize = this.dataSize = (data != null) ? data.length : 0;
		this.pointerMemory = (data != null) ? (new Memory(data)) : null;
		this.pointerAddress = 0;
		this.internalPointer = FLAG_USECONTENT;
		setSharedBaseAddr(0);
		setUsageMisc();
		setLogGC("true".equalsIgnoreCase(System.getProperty("log_ptr_gc", "false")));
	}

	/**
	 * Construct a new DataPointer setup with the given Variable as the memory that
	 * this pointer represents.
	 *
	 * @param v Variable that pointer is initialized to.
	 */
	public DataPointer(Variable v) {

		// A null variable encodes as FLAG_NULL, or as offset 0 of PAGE_ZERO when dereference of
		// null is enabled.
		int aPtr;
		if (v == null) {
			if (NULL_POINTER_DEREFERENCE) {
				aPtr = internalPointerOf(PAGE_ZERO, 0);
				dataSize = 0;
			} else {
				aPtr = FLAG_NULL;
				dataSize = 0;
			}
		} else {
			aPtr = internalPointerOf(v);
			dataSize = v.getSize();
		}

		// The pointer gets its own SIZE_POINTER bytes of memory so that storeInternalPointer
		// passes its size and bounds checks.
		this.itemSize = SIZE_POINTER;
		this.pointerAddress = 0;
		this.pointerMemory = new Memory(itemSize);
		this.internalPointer = FLAG_USECONTENT;
		setSharedBaseAddr(0);
		// This must come after the memory and internalPointer are set, because storing writes into
		// pointerMemory.
		storeInternalPointer(aPtr);
		setLogGC("true".equalsIgnoreCase(System.getProperty("log_ptr_gc", "false")));
	}

	/**
	 * Construct a new DataPointer setup from the given internal pointer information.
	 */
	private DataPointer(int ptrAddr, int internalPtr) {
		this();
		this.pointerAddress = ptrAddr;
		this.internalPointer = internalPtr;
		setSharedBaseAddr(0);
		setLogGC("true".equalsIgnoreCase(System.getProperty("log_ptr_gc", "false")));
	}

	public DataPointer(VarInit pic) {
		this();
		this.setPicture(pic);
	}

	@Override
	public void init() {
		if ( initValue==null) setPointerNull();		
	}

	/**
	 * Sets this Data Pointer to the memory location that the given object
	 * represents.
	 *
	 * @param v Object to set this pointer to.
	 */
	public final void setPointerToObject(Object v) {
		if (v instanceof Variable) {
			setPointerToAddress((Variable) v);
		} else if (v instanceof byte[]) {
			setPointerToBytes((byte[]) v);
		} else if (v instanceof DataPointer) {
			setPointerToPointer((DataPointer) v);
		} else {
			setPointerNull();
		}
	}
	public final void setPointerToObject(DataPointer v) {
		setPointerToPointer(v);
	}
	public final void setPointerToObject(Variable v) {
		setPointerToAddress(v);
	}
	public final void setPointerToObject(byte[] v) {
		setPointerToBytes(v);
	}
	/**
	 * Sets this Data Pointer to the memory location that the given Data Pointer
	 * represents.
	 *
	 * @param v Data Pointer to set this pointer to.
	 */
	public final void setPointerToPointer(DataPointer v) {
		// When both sides keep their value in memory, the raw SIZE_POINTER bytes are copied, and
		// the encoded value is never decoded.
		if (this.internalPointer == FLAG_USECONTENT && v.internalPointer == FLAG_USECONTENT) {
			// Both the source and the target slot must lie fully inside their memories. Otherwise
			// a runtime error is raised and nothing is copied.
			if (v.pointerAddress >= 0 && (v.pointerAddress + SIZE_POINTER) <= v.getMemory().getTopOfMemory()
					&& this.pointerAddress >= 0
					&& (this.pointerAddress + SIZE_POINTER) <= this.pointerMemory.getTopOfMemory()) {
				this.pointerMemory.copy(v.getMemory(), v.pointerAddress, this.pointerAddress, SIZE_POINTER);
			} else {
				CobolException.runtimeError("Invalid Memory Pointer Location");
			}

		} else if (this.internalPointer == FLAG_USECONTENT) {
			storeInternalPointer(v.internalPointer);
		} else if (v.internalPointer == FLAG_USECONTENT) {
			this.internalPointer = v.loadInternalPointer();
		} else {
			this.internalPointer = v.internalPointer;
		}
		dataSize = v.dataSize;
		// Sharing is only ever switched on here, never off. A shared source also passes its base
		// address along so that the shared arithmetic stays consistent.
		if (v.isShared()) {
			setShared(true);
			setSharedBaseAddr(v.getSharedBaseAddr());
		}
		if (v.isNull()) {
			setNull();
		} else {
			setNotNull();
		}
	}

	/**
	 * Sets this Data Pointer to the memory location that the given variable
	 * represents.
	 *
	 * @param v Variable to set this pointer to.
	 */
	@Override
	public final void setPointerToAddress(Variable v) {

		int a = internalPointerOf(v);

		if (this.internalPointer == FLAG_USECONTENT) {
			storeInternalPointer(a);
		} else {
			this.internalPointer = a;
		}

		dataSize = v.getSize();

		if (v.isNull()) {
			setNull();
		} else {
			setNotNull();
		}

		Variable t = new Variable();
		t.setAddressToPointer(this);

	}

	/**
	 * Sets the internal memory space that this pointer represents to the given
	 * bytes.
	 *
	 * @param memorySpace Bytes which pointer will represent to.
	 */
	@Override
	public final int setPointerToBytes(byte[] memorySpace) {

		// An empty array releases the current target from the smart heap before the pointer is
		// cleared. A null array clears the pointer without freeing anything.
		if (memorySpace != null && memorySpace.length == 0) {

			if (this.internalPointer == FLAG_USECONTENT) {
				int ptr = loadInternalPointer();
				// FLAG_NULL and FLAG_INVALID never name a heap entry, so they are not passed to
				// free.
				if (ptr != FLAG_INVALID && ptr != FLAG_NULL)
					SmartHeapManager.get().free(ptr);
			} else {
				if (this.internalPointer != FLAG_INVALID && this.internalPointer != FLAG_NULL)
					SmartHeapManager.get().free(this.internalPointer);
			}
		}

		if (memorySpace == null || memorySpace.length == 0) {
			if (this.internalPointer == FLAG_USECONTENT) {
				storeInternalPointer(FLAG_NULL);
			} else {
				this.internalPointer = FLAG_NULL;
			}
			return (0);
		}

		setNotNull();
		Memory dynamicMemory;
		// The new memory takes the same Memory class as the pointer's own storage. The first
		// instanceof that matches wins, so keep the order if any of these classes are related.
		if (this.pointerMemory instanceof UnbufferedMemory) {
			dynamicMemory = new UnbufferedMemory(memorySpace);
		} else if (this.pointerMemory instanceof SmartSpaceClearedMemory) {
			dynamicMemory = new SmartSpaceClearedMemory(memorySpace);
		} else if (this.pointerMemory instanceof SmartMemory) {
			dynamicMemory = new SmartMemory(memorySpace);
		} else if (this.pointerMemory instanceof SpaceClearedMemory) {
			dynamicMemory = new SpaceClearedMemory(memorySpace);
		} else if (this.pointerMemory instanceof ExternalUnbufferedMemory) {
			dynamicMemory = new ExternalUnbufferedMemory(memorySpace);
		} else if (this.pointerMemory instanceof ExternalUnbufferedSpaceClearedMemory) {
			dynamicMemory = new ExternalUnbufferedSpaceClearedMemory(memorySpace);
		} else {
			dynamicMemory = new Memory(memorySpace);
		}

		// This is marked dynamic before encoding, so internalPointerOf takes the indirect or
		// shared branch instead of the 16-bit direct form.
		dynamicMemory.setDynamic();

		int a = internalPointerOf(dynamicMemory, 0);

		if (this.internalPointer == FLAG_USECONTENT) {
			storeInternalPointer(a);
			// For shared memory, the encoded value at allocation is remembered as the base that
			// later pointer arithmetic is measured from.
			if (isShared())
				setSharedBaseAddr(a);
		} else {
			this.internalPointer = a;
		}
		dataSize = memorySpace.length;
		return (memorySpace.length);
	}

	/**
	 * Sets the internal memory space that this pointer represents to the given
	 * bytes. Sets the memory as shared.
	 *
	 * @param memorySpace Bytes which pointer will represent to.
	 */
	public final int setPointerToSharedBytes(byte[] memorySpace) {
		// The shared flag must be set before the allocation, because internalPointerOf checks
		// isShared to create the shared memory.
		setShared(true); // indicate we want to make this memory shared
		return (setPointerToBytes(memorySpace));
	}

	/**
	 * Move pointer 'up' memory address by given amount.
	 *
	 * @param value Number of bytes to increase pointer by.
	 */
	public final void setPointerUp(int value) {
		Memory mem = getPointerMemory();
		int addr = getPointerAddress();
		addr += value;
		// Moving to exactly the top of memory is allowed, giving a position one past the last
		// byte.
		if (addr <= mem.getTopOfMemory()) {
			storeInternalPointer(internalPointerOf(mem, addr));
		} else {
			CobolException.runtimeError("Memory Pointer Out Of Range");
		}
	}

	/**
	 * Move pointer 'down' memory address by given amount.
	 *
	 * @param value Number of bytes to decrease pointer by.
	 */
	public final void setPointerDown(int value) {
		Memory mem = getPointerMemory();
		int addr = getPointerAddress();
		addr -= value;
		if (addr >= 0) {
			storeInternalPointer(internalPointerOf(mem, addr));
		} else {
			CobolException.runtimeError("Memory Pointer Out Of Range");
		}
	}

	/**
	 * Sets pointer to NULL.
	 */
	public final void setPointerNull() {
		// With dereference of null enabled, the encoded value of PAGE_ZERO is stored instead of
		// zero bytes.
		if (NULL_POINTER_DEREFERENCE)
			storeInternalPointer(internalPointerOf(PAGE_ZERO, 0));
		else {
			byte[] b = new byte[SIZE_POINTER];
			Arrays.fill(b, (byte) 0);
			fromByteArray(b);
		}
		setNull();
	}

	/**
	 * Determines whether this pointer is null.
	 *
	 * @return True if this pointer is null, otherwise false.
	 */
	public boolean isNullPointer() {
		if (isNull())
			return (true);
		// The null check on the variable comes first, so a variable marked null is null whatever
		// its stored bytes say.
		int ptr = loadInternalPointer();
		if (ptr == FLAG_NULL)
			return (true);
		return (false);
	}

	/**
	 * Compares this pointer with the given pointer.
	 *
	 * @param param Pointer to compare to.
	 * @return 0 if both are the same, -1 if this pointer is less than the given
	 *         pointer, 1 if this pointer is greater than the given pointer.
	 */
	@Override
	public int compare(DataPointer param) {
		// This compares signed ints. Indirect pointers have the sign bit set and therefore sort
		// below every direct or shared pointer.
		int intPtr1 = loadInternalPointer();
		int intPtr2 = param.loadInternalPointer();
		if (intPtr1 == intPtr2)
			return 0;
		else if (intPtr1 < intPtr2)
			return -1;
		else
			return 1;
	}

	/**
	 * Compares this pointer with the given pointer.
	 *
	 * @param param Pointer to compare to.
	 * @return True if both are the same, otherwise false.
	 */
	@Override
	public boolean equalsPointer(DataPointer param) {
		return this.compare(param) == 0;
	}

	/**
	 * Compares this pointer with the address of the given variable.
	 *
	 * @param param Variable to compare to.
	 * @return 0 if both are the same, -1 if this pointer is less than the given
	 *         pointer, 1 if this pointer is greater than the given pointer.
	 */
	@Override
	public int compare(Variable param) {
		int intPtr1 = loadInternalPointer();
		int intPtr2 = internalPointerOf(param);
		if (intPtr1 == intPtr2)
			return 0;
		else if (intPtr1 < intPtr2)
			return -1;
		else
			return 1;
	}

	/**
	 * Compares this pointer with the address of the given variable.
	 *
	 * @param param Variable to compare to.
	 * @return True if both are the same, otherwise false.
	 */
	@Override
	public boolean equalsPointer(Variable param) {
		return this.compare(param) == 0;
	}

	public static final DataPointer getNull() {
		return new DataPointer((Variable) null);
	}

	/**
	 * Handles converting this pointer to String for Display command.
	 *
	 * @return String representation of this pointer.
	 */
	@Override
	public String toDisplayString() {
		if (this.pointerMemory == null)
			return ("null");
		try {
			int length = this.pointerMemory.getTopOfMemory() - this.pointerAddress;
			boolean dots = false;
			// Output is limited to 256 characters followed by "...". Characters after a failed
			// read stay as '\0'.
			if (length > 256) {
				dots = true;
				length = 256;
			}
			int offset = this.pointerAddress;
			char[] dest = new char[length + (dots ? 3 : 0)];
			try {
				for (int i = 0; i < length; i++) {
					dest[i] = this.pointerMemory.getChar(offset++);
				}
			} catch (Exception e) {
			}
			if (dots) {
				dest[length] = '.';
				dest[length + 1] = '.';
				dest[length + 2] = '.';
			}

			return (new String(dest));
		} catch (Exception veryOddException) {
			return ("invalid");
		}
	}

	/**
	 * Creates internal 4 bytes pointer which uniquely 'points' to the given
	 * variable.
	 *
	 * @param v Variable to create pointer to.
	 * @return Encoded internal pointer.
	 */
	private int internalPointerOf(Variable v) {
		return (internalPointerOf(v.pointerMemory, v.pointerAddress));
	}

	/**
	 * Creates internal 4 bytes pointer which uniquely 'points' to the given
	 * Memory object.
	 *
	 * @param pMemory  Memory to create pointer to.
	 * @param pAddress Offset of pointer from start of given memory.
	 * @return Encoded internal pointer.
	 */
	private int internalPointerOf(Memory pMemory, int pAddress) {
		// A null memory encodes as 0, which is FLAG_NULL.
		int ptr = 0;

		if (pMemory == null) {
			return (ptr);
		}

		// If allocation is small, use smart heap space
		if (pMemory.getTopOfMemory() < 65536 && !pMemory.isDynamic()) {

			int index = SmartHeapManager.get().index(pMemory);
			// Indexes that do not fit in MASK_INDEX raise a runtime error.
			if (index > (MASK_INDEX >>> 16)) {
				CobolException.runtimeError("Memory Pointer Maximum Reached");
				ptr = FLAG_INVALID;
			} else {
				ptr = ((index << 16) | pAddress);
			}

		} else {

			// A pointer flagged as shared registers the memory as new shared memory. Memory that
			// is already shared reuses its existing index.
			if (isShared()) {
				int index = SharedMemory.getInstance().makeSharedMemory(pMemory);
				ptr = FLAG_SHARED | index;

			} else if (pMemory.isShared()) {
				int index = SharedMemory.getInstance().getSharedMemoryIndex(pMemory);
				ptr = FLAG_SHARED | index;

			} else {
				// The indirect form stores both the memory and the offset in a heap entry, so
				// large offsets fit.
				int index = SmartHeapManager.get().index(pMemory, pAddress);
				ptr = FLAG_INDIRECT | index;
			}
		}

		return ptr;
	}

	private int loadInternalPointer() {
		if (internalPointer == FLAG_NULL) {
			return (FLAG_NULL);
		} else if (internalPointer == FLAG_USECONTENT) {
			// A pointer whose value lives in memory must be exactly SIZE_POINTER bytes long and
			// lie fully inside its memory. Otherwise FLAG_INVALID is returned after a runtime
			// error.
			if (itemSize != SIZE_POINTER) {
				CobolException.runtimeError(
						"Invalid Memory Pointer - POINTER " + this.getName() + " has incorrect size");
				return (FLAG_INVALID);
			} else if (pointerMemory == null || (pointerAddress + SIZE_POINTER) > pointerMemory.getTopOfMemory()) {
				CobolException.runtimeError("Invalid Memory Pointer");
				return (FLAG_INVALID);
			}
			return (pointerMemory.getInt(pointerAddress));
		}
		return (internalPointer);
	}

	private void storeInternalPointer(int ptr) {
		// The write target follows the same rule as loadInternalPointer: memory when the value is
		// FLAG_USECONTENT, the field otherwise.
		if (internalPointer == FLAG_USECONTENT) {
			if (itemSize != SIZE_POINTER) {
				CobolException.runtimeError("Undefined Memory Pointer");
				return;
			} else if (pointerMemory == null || (pointerAddress + SIZE_POINTER) > pointerMemory.getTopOfMemory()) {
				CobolException.runtimeError("Invalid Memory Pointer");
				return;
			}
			pointerMemory.setInt(pointerAddress, ptr);
		} else {
			internalPointer = ptr;
		}
	}
	/**
	 * Determines memory associated with this pointer.
	 *
	 * @return Memory pointed to by this pointer.
	 */
	public Memory getPointerMemory() {
		int ptr = loadInternalPointer();
		if (ptr == FLAG_NULL) {
			return (null);
		}
		if ((ptr & FLAG_INDIRECT) == 0) {
			if ((ptr & FLAG_SHARED) == 0) {
				// An arithmetic shift is safe here because FLAG_INDIRECT is clear in this branch,
				// so the index is never negative.
				int index = ptr >> 16;
				Memory mem = SmartHeapManager.get().memoryD(index);
				if (mem != null) {
					return (mem);
				}
				CobolException.runtimeError("Invalid Memory Pointer " + getPointerString(ptr));
				return (null);
			} else {

				// <Shared>
				boolean allowPtrArith = RuntimeEnvironment.getGlobalParameter("ENABLE-PTR-ARITH") != null;
				// Clearing bit 30 gives the shared index, for example 0x40000005 gives 5. With
				// ENABLE-PTR-ARITH set, the stored base is decoded instead of the current value.
				int index = (allowPtrArith ? getSharedBaseAddr() : ptr) & ((~FLAG_SHARED) & 0xffffffff);
				// </Shared>

				Memory mem = SharedMemory.getInstance().getSharedMemory(index);
				if (mem != null) {
					setShared(true);
					return (mem);
				}
				CobolException.runtimeError("Invalid Memory Pointer " + getPointerString(ptr));
				return (null);
			}
		} else {
			// Clearing the sign bit leaves the heap index, for example 0x80000007 gives 7.
			int index = ptr & 0x7fffffff;
			Memory mem = SmartHeapManager.get().memoryI(index);
			if (mem != null) {
				return (mem);
			}
			CobolException.runtimeError("Invalid Memory Pointer " + getPointerString(ptr));
			return (null);
		}
	}
	/**
	 * Determines 'offset' address from memory associated with this pointer.
	 *
	 * @return 'Offset' address from memory pointed to by this pointer.
	 */
	public int getPointerAddress() {
		int ptr = loadInternalPointer();
		if (ptr == FLAG_NULL) {
			return (FLAG_NULL);
		}
		if ((ptr & FLAG_INDIRECT) == 0) {
			if ((ptr & FLAG_SHARED) == 0) {

				// Only the low 16 bits are the offset, for example 0x0003000A gives 10.
				return (ptr & MASK_ADDRESS);

			} else {

				// <Shared>

				int adjustedAddr = 0;

				boolean allowPtrArith = (RuntimeEnvironment.getGlobalParameter("ENABLE-PTR-ARITH") != null);
				if (allowPtrArith) {
					// With ENABLE-PTR-ARITH set, the offset comes from the next sibling that
					// redefines this pointer. Its first four bytes are read big-endian, and the
					// shared base is subtracted from that value.
					Variable nextSib = getSibling();
					if (nextSib != null) {
						Variable redefinedFrom = nextSib.redefinedFrom;
						if (redefinedFrom != null && redefinedFrom == this) {
							byte[] nextSibBytes = nextSib.getBytes();
							if (nextSibBytes.length >= 4) {
								// For example, bytes 00 00 01 10 give 272. With a base of 256 the
								// offset is 16, and a negative result is raised to 0.
								int nextSibAddrValue = (((nextSibBytes[0] & 0xff) << 24) | ((nextSibBytes[1] & 0xff) << 16) | ((nextSibBytes[2] & 0xff) << 8) | ((nextSibBytes[3] & 0xff) << 0));
								adjustedAddr = nextSibAddrValue - getSharedBaseAddr();
								if (adjustedAddr < 0)
									adjustedAddr = 0;
							}
						}
					}
				}

				// Without pointer arithmetic, or without a matching redefining sibling, a shared
				// pointer always has offset 0.
				return adjustedAddr;
				// </Shared>

			}
		} else {
			int index = ptr & 0x7fffffff;
			int addr = SmartHeapManager.get().addressI(index);
			if (addr >= 0) {
				return (addr);
			}
			CobolException.runtimeError("Invalid Memory Pointer " + getPointerString(ptr));
			return (FLAG_INVALID);
		}
	}

	/**
	 * Determines size of memory associated with this pointer.
	 *
	 * @return Size of memory pointed to by this pointer.
	 */
	public int getDataSize() {
		return (dataSize);
	}

	/**
	 * Determines bytes represented by the target of pointer object.
	 *
	 * @return Byte representation.
	 */
	@Override
	public byte[] getBytes() {
		if (isNull()) {
			return (null);
		}
		Memory mem = this.getPointerMemory();
		if (mem == null) {
			return (null);
		}

		int addr = this.getPointerAddress();
		int len;
		// A dataSize of 0 means the target runs from the pointer's offset to the top of memory.
		if (dataSize == 0) {
			len = mem.getTopOfMemory() - addr;
		} else {
			len = dataSize;
		}
		return (mem.getBytes(addr, len));
	}

	public String getPointerAddressAsString() {
		return ((SIZE_POINTER == 4) ? Integer.toString(getPointerAddress()) : Long.toString(getPointerAddress()));
	}
	/**
	 * Debugging method that converts this pointer to String for debug display.
	 *
	 * @return String representation of this pointer.
	 */
	public final String getPointerString() {
		int ptr = loadInternalPointer();
		return (getPointerString(ptr));
	}
	/**
	 * Debugging method that converts this pointer to String for debug display.
	 *
	 * @return String Uniquely identifying the given internal pointer.
	 */
	private static final String getPointerString(int ptr) {
		// Null Pointers
		if (ptr == 0)
			return ("($NULL POINTER)");

		// Non-indirect Pointers
		if ((ptr & FLAG_INDIRECT) == 0) {

			// Smart heap pointers (index:offset)
			if ((ptr & FLAG_SHARED) == 0) {
				int index = ptr >> 16;
				Memory mem = SmartHeapManager.get().memoryD(index);
				// PAGE_ZERO reports as null, so pointers from the null-dereference mode read as
				// null in displays.
				if (mem == PAGE_ZERO) {
					return ("($NULL POINTER)");
				}
				int off = ptr & MASK_ADDRESS;
				if (mem != null) {
					if (off < mem.getTopOfMemory())
						return ("($POINTER " + index + ":" + off + ")");
					else
						return ("($INVALID POINTER OFFSET " + index + ":" + off + ")");
				}
				return ("(!INVALID POINTER " + index + ":" + off + ")");
			} else {
				int index = ptr & ((~FLAG_SHARED) & 0xffffffff);
				Memory mem = SharedMemory.getInstance().getSharedMemory(index);
				if (mem == PAGE_ZERO) {
					return ("(#NULL POINTER)");
				} else if (mem != null) {
					// Shared pointers always report offset 0 here, whatever the arithmetic mode.
					int off = 0;
					return ("(#DYNAMIC SHARED POINTER " + index + ":" + off + ")");
				} else
					return ("(!INVALID DYNAMIC SHARED POINTER " + index + ")");
			}

		} else {
			int index = ptr & 0x7fffffff;
			Memory mem = SmartHeapManager.get().memoryI(index);
			if (mem == PAGE_ZERO) {
				return ("(#NULL POINTER)");
			}
			if (mem != null) {
				int off = SmartHeapManager.get().addressI(index);
				if (off < mem.getTopOfMemory())
					return ("(#DYNAMIC POINTER " + index + ":" + off + ")");
				else
					return ("(!INVALID POINTER OFFSET " + index + ":" + off + ")");

			}
			return ("(!INVALID DYNAMIC POINTER " + index + ")");
		}
	}
	/**
	 * Debugging method that converts this variable to String for debug display.
	 *
	 * @return String Uniquely identifying the given variable.
	 */
	public static final String getPointerString(Variable v) {
		if (v.pointerMemory == null) {
			return ("(@NULL)");
		} else {
			return ("(@" + v.pointerMemory + ":" + v.pointerAddress + ")");
		}
	}

	/**
	 * Sets this DataPointer up as a table element at the given offset.
	 *
	 * @param offset Offset of the table element.
	 */

	@Override
	protected final DataPointer setupSubscript(int offset) {
		setAddress(offset);
		arrayChild = null;
		setTableElement();
		return (this);
	}

	public DataPointerSubscript createDataPointerArray(int dimensions) {
		return (createDataPointerArray(dimensions, false));
	}

	public DataPointerSubscript createDataPointerArray(int dimensions, boolean isIndex) {

		int[] siz = createArraySiz(dimensions);
		int[] dim = createArrayDim(dimensions, isIndex);

		if (siz == null) {
			return (null);
		}

		DataPointerSubscript vs = new DataPointerSubscript(this, dim, siz);
		setSubscriptChild(vs);
		return (vs);

	}

	@Override
	public DataPointer subscript(int[] usingIndex) {

		try {
			Variable temp = this;
			// The clone keeps this pointer's memory, and only its offset is changed below.
			DataPointer result = (DataPointer) this.clone();
			int dimension = usingIndex.length - 1;
			int offset = this.pointerAddress;

			while (true) {

				// skip levels that are not tables
				if (temp != null && !temp.isArray()) {
					temp = temp.parent;
					continue;
				}

				if (temp == null) {
					CobolException.runtimeError("Table Subscript has illegal depth on " + this.getName() + ".", null);
					return (null);
				}

				// Subscripts are 1-based. Values below 1, or above maxIndex for a bounded table,
				// raise a runtime error and give null.
				int dimension_subscript = usingIndex[dimension--] - 1;

				if ((!temp.isUnbounded && dimension_subscript >= temp.maxIndex) || dimension_subscript < 0) {
					CobolException.runtimeError("Illegal Table Subscript " + (dimension_subscript + 1) + " for size "
							+ temp.maxIndex + " on " + this.getName() + ".", null);
					return (null);
				}

				// For example, subscript 3 with an item size of 8 advances the offset by 16 bytes.
				offset += dimension_subscript * temp.itemSize;

				if (dimension < 0) {
					break;
				}

				temp = temp.parent;
			}

			return (result.setupSubscript(offset));

		} catch (Exception e) {

			if (LogSetup.IS_LOGGING_INFO) {
				LogSetup.LOGGER.info("catch (Exception e)");
				e.printStackTrace();
			}

		}
		return (null);

	}

	@Override
	public final DataPointer[] createArray1() {
		return (createArray1(false));
	}

	@Override
	public final DataPointer[] createArray1(boolean isIndexed) {

		int[] dim = createArrayDim(1, isIndexed);

		if (dim == null)
			return (null);

		// Array slots follow 1-based subscripts, so index 0 on every dimension stays null.
		DataPointer[] result = new DataPointer[dim[0]];

		// not a pointer array element, so set
		// first element to null. Accounts for
		// null initialization of Variable
		result[0] = null;

		for (int i0 = 1; i0 < dim[0]; i0++) {
			result[i0] = this.subscript(new int[] { i0 });
		}

		arrayChild = result;
		return (result);
	}

	@Override
	public final DataPointer[][] createArray2() {
		return (createArray2(false));
	}

	@Override
	public final DataPointer[][] createArray2(boolean isIndexed) {

		int[] dim = createArrayDim(2, isIndexed);

		if (dim == null)
			return (null);

		// The dimensions are reversed, so dim[0] is the innermost subscript and the last array
		// index.
		DataPointer[][] result = new DataPointer[dim[1]][dim[0]];

		for (int i0 = 0; i0 < dim[1]; i0++) {
			for (int i1 = 0; i1 < dim[0]; i1++) {
				if (i0 == 0 || i1 == 0) {
					// not a pointer array element, so set
					// first element to null. Accounts for
					// null initialization of Variable
					result[i0][i1] = null;
				} else {
					result[i0][i1] = this.subscript(new int[] { i0, i1 });
				}
			}
		}
		arrayChild = result;
		return (result);
	}

	@Override
	public final DataPointer[][][] createArray3() {
		return (createArray3(false));
	}

	@Override
	public final DataPointer[][][] createArray3(boolean isIndexed) {

		int[] dim = createArrayDim(3, isIndexed);

		if (dim == null)
			return (null);

		DataPointer[][][] result = new DataPointer[dim[2]][dim[1]][dim[0]];

		for (int i0 = 0; i0 < dim[2]; i0++) {
			for (int i1 = 0; i1 < dim[1]; i1++) {
				for (int i2 = 0; i2 < dim[0]; i2++) {
					if (i0 == 0 || i1 == 0 || i2 == 0) {
						// not a pointer array element, so set
						// first element to null. Accounts for
						// null initialization of Variable
						result[i0][i1][i2] = null;
					} else {
						result[i0][i1][i2] = this.subscript(new int[] { i0, i1, i2 });
					}
				}
			}
		}
		arrayChild = result;

		return (result);
	}

	@Override
	public final DataPointer[][][][] createArray4() {
		return (createArray4(false));
	}

	@Override
	public final DataPointer[][][][] createArray4(boolean isIndexed) {

		int[] dim = createArrayDim(4, isIndexed);

		if (dim == null)
			return (null);

		DataPointer[][][][] result = new DataPointer[dim[3]][dim[2]][dim[1]][dim[0]];

		for (int i0 = 0; i0 < dim[3]; i0++) {
			for (int i1 = 0; i1 < dim[2]; i1++) {
				for (int i2 = 0; i2 < dim[1]; i2++) {
					for (int i3 = 0; i3 < dim[0]; i3++) {
						if (i0 == 0 || i1 == 0 || i2 == 0 || i3 == 0) {
							// not a pointer array element, so set
							// first element to null. Accounts for
							// null initialization of Variable
							result[i0][i1][i2][i3] = null;
						} else {
							result[i0][i1][i2][i3] = this.subscript(new int[] { i0, i1, i2, i3 });
						}
					}
				}
			}
		}
		arrayChild = result;
		return (result);
	}

	@Override
	public final DataPointer[][][][][] createArray5() {
		return (createArray5(false));
	}

	@Override
	public final DataPointer[][][][][] createArray5(boolean isIndexed) {

		int[] dim = createArrayDim(5, isIndexed);

		if (dim == null)
			return (null);

		DataPointer[][][][][] result = new DataPointer[dim[4]][dim[3]][dim[2]][dim[1]][dim[0]];

		for (int i0 = 0; i0 < dim[4]; i0++) {
			for (int i1 = 0; i1 < dim[3]; i1++) {
				for (int i2 = 0; i2 < dim[2]; i2++) {
					for (int i3 = 0; i3 < dim[1]; i3++) {
						for (int i4 = 0; i4 < dim[0]; i4++) {
							if (i0 == 0 || i1 == 0 || i2 == 0 || i3 == 0 || i4 == 0) {
								// not a pointer array element, so set
								// first element to null. Accounts for
								// null initialization of Variable
								result[i0][i1][i2][i3][i4] = null;
							} else {
								result[i0][i1][i2][i3][i4] = this.subscript(new int[] { i0, i1, i2, i3, i4 });
							}
						}
					}
				}
			}
		}
		arrayChild = result;
		return (result);
	}

	@Override
	public final DataPointer[][][][][][] createArray6() {
		return (createArray6(false));
	}

	@Override
	public final DataPointer[][][][][][] createArray6(boolean isIndexed) {

		int[] dim = createArrayDim(6, isIndexed);

		if (dim == null)
			return (null);

		DataPointer[][][][][][] result = new DataPointer[dim[5]][dim[4]][dim[3]][dim[2]][dim[1]][dim[0]];

		for (int i0 = 0; i0 < dim[5]; i0++) {
			for (int i1 = 0; i1 < dim[4]; i1++) {
				for (int i2 = 0; i2 < dim[3]; i2++) {
					for (int i3 = 0; i3 < dim[2]; i3++) {
						for (int i4 = 0; i4 < dim[1]; i4++) {
							for (int i5 = 0; i5 < dim[0]; i5++) {
								if (i0 == 0 || i1 == 0 || i2 == 0 || i3 == 0 || i4 == 0 || i5 == 0) {
									// not a pointer array element, so set
									// first element to null. Accounts for
									// null initialization of Variable
									result[i0][i1][i2][i3][i4][i5] = null;
								} else {
									result[i0][i1][i2][i3][i4][i5] = this.subscript(new int[] { i0, i1, i2, i3, i4, i5 });
								}
							}
						}
					}
				}
			}
		}
		arrayChild = result;

		return (result);
	}

	@Override
	public final DataPointer[][][][][][][] createArray7() {
		return (createArray7(false));
	}

	@Override
	public final DataPointer[][][][][][][] createArray7(boolean isIndexed) {

		int[] dim = createArrayDim(7, isIndexed);

		if (dim == null)
			return (null);

		DataPointer[][][][][][][] result = new DataPointer[dim[6]][dim[5]][dim[4]][dim[3]][dim[2]][dim[1]][dim[0]];

		for (int i0 = 0; i0 < dim[6]; i0++) {
			for (int i1 = 0; i1 < dim[5]; i1++) {
				for (int i2 = 0; i2 < dim[4]; i2++) {
					for (int i3 = 0; i3 < dim[3]; i3++) {
						for (int i4 = 0; i4 < dim[2]; i4++) {
							for (int i5 = 0; i5 < dim[1]; i5++) {
								for (int i6 = 0; i6 < dim[0]; i6++) {
									if (i0 == 0 || i1 == 0 || i2 == 0 || i3 == 0 || i4 == 0 || i5 == 0 || i6 == 0) {
										// not a pointer array element, so set
										// first element to null. Accounts for
										// null initialization of Variable
										result[i0][i1][i2][i3][i4][i5][i6] = null;
									} else {
										result[i0][i1][i2][i3][i4][i5][i6] = this
												.subscript(new int[] { i0, i1, i2, i3, i4, i5, i6 });
									}
								}
							}
						}
					}
				}
			}
		}

		arrayChild = result;
		return (result);
	}

	@Override
	public final DataPointer[][][][][][][][] createArray8() {
		return (createArray8(false));
	}

	@Override
	public final DataPointer[][][][][][][][] createArray8(boolean isIndexed) {

		int[] dim = createArrayDim(8, isIndexed);

		if (dim == null)
			return (null);

		DataPointer[][][][][][][][] result = new DataPointer[dim[7]][dim[6]][dim[5]][dim[4]][dim[3]][dim[2]][dim[1]][dim[0]];

		for (int i0 = 0; i0 < dim[7]; i0++) {
			for (int i1 = 0; i1 < dim[6]; i1++) {
				for (int i2 = 0; i2 < dim[5]; i2++) {
					for (int i3 = 0; i3 < dim[4]; i3++) {
						for (int i4 = 0; i4 < dim[3]; i4++) {
							for (int i5 = 0; i5 < dim[2]; i5++) {
								for (int i6 = 0; i6 < dim[1]; i6++) {
									for (int i7 = 0; i7 < dim[0]; i7++) {
										if (i0 == 0 || i1 == 0 || i2 == 0 || i3 == 0 || i4 == 0 || i5 == 0 || i6 == 0
												|| i7 == 0) {
											// not a pointer array element, so set
											// first element to null. Accounts for
											// null initialization of Variable
											result[i0][i1][i2][i3][i4][i5][i6][i7] = null;
										} else {
											result[i0][i1][i2][i3][i4][i5][i6][i7] = this
													.subscript(new int[] { i0, i1, i2, i3, i4, i5, i6, i7 });
										}
									}
								}
							}
						}
					}
				}
			}
		}
		arrayChild = result;
		return (result);
	}

	///
	/// Don't recreate array of pointers, just fill existing array
	///
	public final DataPointer[] createArray1(DataPointer[] result) {
		return (createArray1(false));
	}

	public final DataPointer[] createArray1(DataPointer[] result, boolean isIndexed) {

		int[] dim = createArrayDim(1, isIndexed);

		if (dim == null)
			return (null);

		// not a pointer array element, so set
		// first element to null. Accounts for
		// null initialization of Variable
		result[0] = null;

		// Elements are re-aimed at this pointer's current memory and offset, and no new objects
		// are created.
		Memory memory = this.pointerMemory;
		int offset = this.pointerAddress;

		for (int i0 = 1; i0 < dim[0]; i0++) {
			// Each slot from 1 upward must already hold a DataPointer. A null slot throws, because
			// updateSubscript is called on it.
			result[i0].updateSubscript(new int[] { i0 }, memory, offset);
		}

		arrayChild = result;
		return (result);
	}

	public final DataPointer[][] createArray2(DataPointer[][] result) {
		return (createArray2(false));
	}

	public final DataPointer[][] createArray2(DataPointer[][] result, boolean isIndexed) {

		int[] dim = createArrayDim(2, isIndexed);

		if (dim == null)
			return (null);

		Memory memory = this.pointerMemory;
		int offset = this.pointerAddress;

		for (int i0 = 0; i0 < dim[1]; i0++) {
			for (int i1 = 0; i1 < dim[0]; i1++) {
				if (i0 == 0 || i1 == 0) {
					// not a pointer array element, so set
					// first element to null. Accounts for
					// null initialization of Variable
					result[i0][i1] = null;
				} else {
					result[i0][i1].updateSubscript(new int[] { i0, i1 }, memory, offset);
				}
			}
		}
		arrayChild = result;
		return (result);
	}

	public final DataPointer[][][] createArray3(DataPointer[][][] result) {
		return (createArray3(false));
	}

	public final DataPointer[][][] createArray3(DataPointer[][][] result, boolean isIndexed) {

		int[] dim = createArrayDim(3, isIndexed);

		if (dim == null)
			return (null);

		Memory memory = this.pointerMemory;
		int offset = this.pointerAddress;

		for (int i0 = 0; i0 < dim[2]; i0++) {
			for (int i1 = 0; i1 < dim[1]; i1++) {
				for (int i2 = 0; i2 < dim[0]; i2++) {
					if (i0 == 0 || i1 == 0 || i2 == 0) {
						// not a pointer array element, so set
						// first element to null. Accounts for
						// null initialization of Variable
						result[i0][i1][i2] = null;
					} else {
						result[i0][i1][i2].updateSubscript(new int[] { i0, i1, i2 }, memory, offset);
					}
				}
			}
		}
		arrayChild = result;

		return (result);
	}

	public final DataPointer[][][][] createArray4(DataPointer[][][][] result) {
		return (createArray4(false));
	}

	public final DataPointer[][][][] createArray4(DataPointer[][][][] result, boolean isIndexed) {

		int[] dim = createArrayDim(4, isIndexed);

		if (dim == null)
			return (null);

		Memory memory = this.pointerMemory;
		int offset = this.pointerAddress;

		for (int i0 = 0; i0 < dim[3]; i0++) {
			for (int i1 = 0; i1 < dim[2]; i1++) {
				for (int i2 = 0; i2 < dim[1]; i2++) {
					for (int i3 = 0; i3 < dim[0]; i3++) {
						if (i0 == 0 || i1 == 0 || i2 == 0 || i3 == 0) {
							// not a pointer array element, so set
							// first element to null. Accounts for
							// null initialization of Variable
							result[i0][i1][i2][i3] = null;
						} else {
							result[i0][i1][i2][i3].updateSubscript(new int[] { i0, i1, i2, i3 }, memory, offset);
						}
					}
				}
			}
		}
		arrayChild = result;
		return (result);
	}

	public final DataPointer[][][][][] createArray5(DataPointer[][][][][] result) {
		return (createArray5(false));
	}

	public final DataPointer[][][][][] createArray5(DataPointer[][][][][] result, boolean isIndexed) {

		int[] dim = createArrayDim(5, isIndexed);

		if (dim == null)
			return (null);

		Memory memory = this.pointerMemory;
		int offset = this.pointerAddress;

		for (int i0 = 0; i0 < dim[4]; i0++) {
			for (int i1 = 0; i1 < dim[3]; i1++) {
				for (int i2 = 0; i2 < dim[2]; i2++) {
					for (int i3 = 0; i3 < dim[1]; i3++) {
						for (int i4 = 0; i4 < dim[0]; i4++) {
							if (i0 == 0 || i1 == 0 || i2 == 0 || i3 == 0 || i4 == 0) {
								// not a pointer array element, so set
								// first element to null. Accounts for
								// null initialization of Variable
								result[i0][i1][i2][i3][i4] = null;
							} else {
								result[i0][i1][i2][i3][i4].updateSubscript(new int[] { i0, i1, i2, i3, i4 }, memory,
										offset);
							}
						}
					}
				}
			}
		}
		arrayChild = result;
		return (result);
	}

	public final DataPointer[][][][][][] createArray6(DataPointer[][][][][][] result) {
		return (createArray6(false));
	}

	public final DataPointer[][][][][][] createArray6(DataPointer[][][][][][] result, boolean isIndexed) {

		int[] dim = createArrayDim(6, isIndexed);

		if (dim == null)
			return (null);

		Memory memory = this.pointerMemory;
		int offset = this.pointerAddress;

		for (int i0 = 0; i0 < dim[5]; i0++) {
			for (int i1 = 0; i1 < dim[4]; i1++) {
				for (int i2 = 0; i2 < dim[3]; i2++) {
					for (int i3 = 0; i3 < dim[2]; i3++) {
						for (int i4 = 0; i4 < dim[1]; i4++) {
							for (int i5 = 0; i5 < dim[0]; i5++) {
								if (i0 == 0 || i1 == 0 || i2 == 0 || i3 == 0 || i4 == 0 || i5 == 0) {
									// not a pointer array element, so set
									// first element to null. Accounts for
									// null initialization of Variable
									result[i0][i1][i2][i3][i4][i5] = null;
								} else {
									result[i0][i1][i2][i3][i4][i5].updateSubscript(new int[] { i0, i1, i2, i3, i4, i5 },
											memory, offset);
								}
							}
						}
					}
				}
			}
		}
		arrayChild = result;

		return (result);
	}

	public final DataPointer[][][][][][][] createArray7(DataPointer[][][][][][][] result) {
		return (createArray7(false));
	}

	public final DataPointer[][][][][][][] createArray7(DataPointer[][][][][][][] result, boolean isIndexed) {

		int[] dim = createArrayDim(7, isIndexed);

		if (dim == null)
			return (null);

		Memory memory = this.pointerMemory;
		int offset = this.pointerAddress;

		for (int i0 = 0; i0 < dim[6]; i0++) {
			for (int i1 = 0; i1 < dim[5]; i1++) {
				for (int i2 = 0; i2 < dim[4]; i2++) {
					for (int i3 = 0; i3 < dim[3]; i3++) {
						for (int i4 = 0; i4 < dim[2]; i4++) {
							for (int i5 = 0; i5 < dim[1]; i5++) {
								for (int i6 = 0; i6 < dim[0]; i6++) {
									if (i0 == 0 || i1 == 0 || i2 == 0 || i3 == 0 || i4 == 0 || i5 == 0 || i6 == 0) {
										// not a pointer array element, so set
										// first element to null. Accounts for
										// null initialization of Variable
										result[i0][i1][i2][i3][i4][i5][i6] = null;
									} else {
										result[i0][i1][i2][i3][i4][i5][i6].updateSubscript(
												new int[] { i0, i1, i2, i3, i4, i5, i6 }, memory, offset);
									}
								}
							}
						}
					}
				}
			}
		}

		arrayChild = result;
		return (result);
	}

	public final DataPointer[][][][][][][][] createArray8(DataPointer[][][][][][][][] result) {
		return (createArray8(false));
	}

	public final DataPointer[][][][][][][][] createArray8(DataPointer[][][][][][][][] result, boolean isIndexed) {

		int[] dim = createArrayDim(8, isIndexed);

		if (dim == null)
			return (null);

		Memory memory = this.pointerMemory;
		int offset = this.pointerAddress;

		for (int i0 = 0; i0 < dim[7]; i0++) {
			for (int i1 = 0; i1 < dim[6]; i1++) {
				for (int i2 = 0; i2 < dim[5]; i2++) {
					for (int i3 = 0; i3 < dim[4]; i3++) {
						for (int i4 = 0; i4 < dim[3]; i4++) {
							for (int i5 = 0; i5 < dim[2]; i5++) {
								for (int i6 = 0; i6 < dim[1]; i6++) {
									for (int i7 = 0; i7 < dim[0]; i7++) {
										if (i0 == 0 || i1 == 0 || i2 == 0 || i3 == 0 || i4 == 0 || i5 == 0 || i6 == 0
												|| i7 == 0) {
											// not a pointer array element, so set
											// first element to null. Accounts for
											// null initialization of Variable
											result[i0][i1][i2][i3][i4][i5][i6][i7] = null;

										} else {
											result[i0][i1][i2][i3][i4][i5][i6][i7].updateSubscript(
													new int[] { i0, i1, i2, i3, i4, i5, i6, i7 }, memory, offset);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		arrayChild = result;
		return (result);
	}

	/**
	 * This private update routine quickly copies data and index information
	 * without going through subscript method.
	 */
	private final DataPointer updateSubscript(int[] usingIndex, Memory memory, int offset) {

		try {
			Variable temp = this;
			int dimension = usingIndex.length - 1;

			while (true) {

				// skip levels that are not tables
				if (temp != null && !temp.isArray()) {
					temp = temp.parent;
					continue;
				}

				if (temp == null) {
					CobolException.runtimeError("Table Subscript has illegal depth on " + this.getName() + ".", null);
					return (null);
				}

				int dimension_subscript = usingIndex[dimension--] - 1;

				offset += dimension_subscript * temp.itemSize;

				if (dimension < 0) {
					break;
				}

				temp = temp.parent;
			}

			// This copies the flush behaviour of the backing memory, so writes through the element
			// follow that memory's flushing policy.
			this.alwaysFlush = memory.alwaysFlush;
			this.pointerMemory  = memory;
			this.pointerAddress = offset;
			this.setTableElement();

			return (this);

		} catch (Exception e) {

			if (LogSetup.IS_LOGGING_INFO) {
				LogSetup.LOGGER.info("catch (Exception e)");
				e.printStackTrace();
			}

		}
		return (null);

	}
	
	/**
	 * Checked subscripting into the given array.
	 */
	public DataPointer get(DataPointer[] array, int[] idxArray) {
		// After a bounds failure, handleBoundsError is called and element 0 is returned.
		if (checkBounds(idxArray)) {
			return (array[idxArray[0]]);
		}
		handleBoundsError(Arrays.toString(idxArray));
		return (array[0]);
	}

	public DataPointer get(DataPointer[][] array, int[] idxArray) {
		if (checkBounds(idxArray)) {
			return (array[idxArray[0]][idxArray[1]]);
		}
		handleBoundsError(Arrays.toString(idxArray));
		return (array[0][0]);
	}

	public DataPointer get(DataPointer[][][] array, int[] idxArray) {
		if (checkBounds(idxArray)) {
			return (array[idxArray[0]][idxArray[1]][idxArray[2]]);
		}
		handleBoundsError(Arrays.toString(idxArray));
		return (array[0][0][0]);
	}

	public DataPointer get(DataPointer[][][][] array, int[] idxArray) {
		if (checkBounds(idxArray)) {
			return (array[idxArray[0]][idxArray[1]][idxArray[2]][idxArray[3]]);
		}
		handleBoundsError(Arrays.toString(idxArray));
		return (array[0][0][0][0]);
	}

	public DataPointer get(DataPointer[][][][][] array, int[] idxArray) {
		if (checkBounds(idxArray)) {
			return (array[idxArray[0]][idxArray[1]][idxArray[2]][idxArray[3]][idxArray[4]]);
		}
		handleBoundsError(Arrays.toString(idxArray));
		return (array[0][0][0][0][0]);
	}

	public DataPointer get(DataPointer[][][][][][] array, int[] idxArray) {
		if (checkBounds(idxArray)) {
			return (array[idxArray[0]][idxArray[1]][idxArray[2]][idxArray[3]][idxArray[4]][idxArray[5]]);
		}
		handleBoundsError(Arrays.toString(idxArray));
		return (array[0][0][0][0][0][0]);
	}

	public DataPointer get(DataPointer[][][][][][][] array, int[] idxArray) {
		if (checkBounds(idxArray)) {
			return (array[idxArray[0]][idxArray[1]][idxArray[2]][idxArray[3]][idxArray[4]][idxArray[5]][idxArray[6]]);
		}
		handleBoundsError(Arrays.toString(idxArray));
		return (array[0][0][0][0][0][0][0]);
	}

	public DataPointer get(DataPointer[][][][][][][][] array, int[] idxArray) {
		if (checkBounds(idxArray)) {
			return (array[idxArray[0]][idxArray[1]][idxArray[2]][idxArray[3]][idxArray[4]][idxArray[5]][idxArray[6]][idxArray[7]]);
		}
		handleBoundsError(Arrays.toString(idxArray));
		return (array[0][0][0][0][0][0][0][0]);
	}
	
	// <Shared>
	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public int getSharedBaseAddr() {
		// A base of 0 means it has not been set yet. It is loaded lazily from the current encoded
		// value on first use.
		if (sharedBaseAddr == 0) {
			int ptr = loadInternalPointer();
			setSharedBaseAddr(ptr);
		}
		return sharedBaseAddr;
	}

	public void setSharedBaseAddr(int sharedBaseAddr) {
		this.sharedBaseAddr = sharedBaseAddr;
	}
	// </Shared>

	@Override
	public void finalize() throws Throwable {
		if (isLogGC()) {
			// This logs only when the system property log_ptr_gc is "true" at construction.
			LOGGER.log(Level.ALL, String.format("%-30s%-50s", "GC - DataPointer::finalize()", getPointerString()));
		}
	}

	public boolean isLogGC() {
		return logGC;
	}

	public void setLogGC(boolean logGC) {
		this.logGC = logGC;
	}

	@Override
	public DataPointer setOffset(int intOffset) {
		super.setOffset(intOffset);
		return (this); // return 'this' rather than a new DataPointer
	}

	public void dataFromByteArray( byte[] source )
	{
		int size = source.length;
		// At most dataSize bytes are copied when dataSize is set. The copy starts at the pointed-to
		// offset of the target memory.
		if ( dataSize > 0 && dataSize < source.length )  size = dataSize;
		this.getPointerMemory().copy(source, 0, this.getPointerAddress(), size );
	}		
}
