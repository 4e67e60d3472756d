/*
 * A composite variable whose ordered component Variables are treated as one run of bytes. length
 * and getSize sum the components, the byte-array methods join or split in component order, and
 * compareBytes walks the components byte by byte. The list may own a Memory block, allocated
 * lazily. updateFromComponents fills it from the components and updateToComponents copies it out
 * to them. fillFromMemory and flushToMemory map onto those two methods.
 */
package com.welbenex.ecs.exec;

public class VariableList extends Variable {
	/**
	 * Component order sets every offset. A null array makes the flush, fill and update methods do
	 * nothing, but copy, length, toByteArray and compareBytes iterate it directly.
	 */
	private Variable[] list;

        @Override
	public String getClassName() {
		return "com.welbenex.ecs.exec.VariableList";
	}

	/**
	 * The first two constructors leave memory null and itemSize 0, so memory is built later by an
	 * update or by getAddress. The third adopts the given memory and length. All three start at
	 * address 0 with valid and dirty false.
	 */
	public VariableList(Variable[] pass_list) {
		this.list = pass_list;
		this.itemSize = 0;
		this.pointerMemory = null;
		this.pointerAddress = 0;
		this.valid = false;
		this.dirty = false;
		this.setUsageMisc();
	}

	public VariableList(Variable[] pass_list, String name) {
		this.setName(name);
		this.list = pass_list;
		this.itemSize = 0;
		this.pointerMemory = null;
		this.pointerAddress = 0;
		this.valid = false;
		this.dirty = false;
		this.setUsageMisc();
	}

	public VariableList(Variable[] pass_list, String name, Memory mem, int len) {
		this.setName(name);
		this.list = pass_list;
		this.itemSize = len;
		this.pointerMemory = mem;
		this.pointerAddress = 0;
		this.valid = false;
		this.dirty = false;
		this.setUsageMisc();
	}

	/**
	 * @return the list
	 */
	public Variable[] getList() {
		return list;
	}

	/**
	 * @param list the list to set
	 */
	public void setList(Variable[] list) {
		this.list = list;
	}

	@Override
	public comparableByteArray copy() {
		// The first pass sums component itemSize to size one new block. The settings of list[0]
		// then apply to the whole block, so the list needs at least one component. For example,
		// components of sizes 4 and 6 get addresses 0 and 4 in a 10-byte block, and the returned
		// list has itemSize 10.
		Variable[] copyVarList = new Variable[this.list.length];
		int sz = 0,off = 0;
		for(Variable fromVar : this.list) {
			off += fromVar.itemSize;
		}
		Memory mem = new UnbufferedMemory(off);
		mem.setDecimal(this.list[0].getDecimal());
		mem.setComma(this.list[0].getComma());
		mem.setCurrency(this.list[0].getCurrency());
		mem.setCollatingSequence(this.list[0].getCollatingSequence());
		off = 0;
		for(Variable fromVar : this.list) {
			// Each source is flushed before its bytes are copied, so pending values reach its
			// memory. The clone's notify and left/right array links are cleared so it does not
			// carry the source's links.
			fromVar.flushToMemory();
			Variable copy = (Variable)fromVar.clone();
			copy.pointerMemory = mem;
			copy.pointerAddress = off;
			copy.itemSize = fromVar.itemSize;
			copy.notify = null;
			copy.notifyDelayed = false;
			copy.right_array = null;
			copy.left_array = null;
			copy.pointerMemory.copy(fromVar.pointerMemory, fromVar.pointerAddress, copy.pointerAddress, copy.itemSize);
			copyVarList[sz++] = copy;
			off += copy.itemSize;
		}
		return new VariableList(copyVarList,this.getName(),mem,off);
	}

	/**
	 * Returns a byte array containing a copy of the primary data in this Value object
	 */
	@Override
	public byte[] toByteArray() {
		byte[] result;

		// Components are appended in order at a running offset. A null from any component makes
		// the whole result null.
		result = new byte[this.length()];
		int off = 0;

		for (Variable var : this.list) {
			byte[] a = var.toByteArray();
			if (a == null) {
				return null;
			}
			System.arraycopy(a, 0, result, off, a.length);
			off += a.length;
		}

		return result;
	}

	/**
	 * Sets data to the bytes in a byte array
	 *
	 *@param x
	 */
	@Override
	public void fromByteArray(byte[] x) {
		// x is cut into consecutive slices, one per component length. x must therefore hold at
		// least length() bytes or arraycopy throws.
		if (x == null) {
			return;
		}
		int off = 0;
		for (Variable var : this.list) {
			byte[] a = new byte[var.length()];
			System.arraycopy(x, off, a, 0, a.length);
			var.fromByteArray(a);
			off += a.length;
		}
	}

	/**
	 * Fills a value object with copies of the byte parm
	 *
	 *@param  parm
	 */
	@Override
	public Variable moveAll(char parm) {
		for (Variable var : this.list) {
			var.moveAll(parm);
		}
		return this;
	}

	/**
	 * Returns the initialized length (in bytes) of the data in a value object
	 */
	@Override
	public int length() {
		int tot = 0;
		for (Variable var : this.list) {
			tot += var.length();
		}
		return tot;
	}

	/**
	 * Returns the size (in bytes) of the data in a value object
	 */
	@Override
	public int getSize() {
		int size = 0;
		for (Variable keyPiece : this.list) {
			size += keyPiece.getSize();
		}
		return size;
	}

	/**
	 * updateToComponents fills the component variables directly from the
	 * full list variable memory.
	 * updateFromComponents fills the full list variable memory directly from the
	 * component variables data areas.
	 */

	public void flushComponentsToMemory(){
		if (this.list == null) {
			return;
		}
		for (int i = 0; i < this.list.length; i++) {
			if (this.list[i] != null) {
				this.list[i].flushToMemory();
			}
		}
	}

	public void fillComponentsFromMemory(){
		if (this.list == null) {
			return;
		}
		for (int i = 0; i < this.list.length; i++) {
			if (this.list[i] != null) {
				this.list[i].fillFromMemory();
			}
		}
	}

	/**
	 * Update parent memory from sublists
	 */
	public void updateFromComponents() {
		if (this.list == null) {
			return;
		}
		// Without memory, the size is summed from the non-null components and a new block is
		// placed at address 0. The sum is added onto the current itemSize.
		if (this.pointerMemory == null) {
			for (int i = 0; i < this.list.length; i++) {
				if (this.list[i] != null) {
					this.itemSize += this.list[i].length();
				}
			}
			this.pointerMemory = new Memory(this.itemSize, new String[0]);
			this.pointerAddress = 0;
		}
		this.prepareMemoryForWrite();
		int address = 0;
		// Each non-null component is flushed, then its bytes are paired with this list's memory at
		// a running offset that starts at 0. Null entries take no space.
		for (int i = 0; i < this.list.length; i++) {
			if (this.list[i] != null) {
				this.list[i].flushToMemory();
				this.list[i].getMemory().copy(this.list[i].getAddress(), this.getMemory(), address, this.list[i].length());
			}
			if (this.list[i] != null) {
				address += this.list[i].length();
			}
		}
	}

	/**
	 * Update sublists from parent memory
	 */
	public void updateToComponents() {
		if (this.list == null) {
			return;
		}
		// Uses the same lazy allocation as updateFromComponents. Here offsets are added to this
		// list's own address, and each component's memory is prepared for write before it receives
		// its slice.
		if (this.pointerMemory == null) {
			for (int i = 0; i < this.list.length; i++) {
				if (this.list[i] != null) {
					this.itemSize += this.list[i].length();
				}
			}
			this.pointerMemory = new Memory(this.itemSize, new String[0]);
			this.pointerAddress = 0;
		}
		Memory memory = this.getMemory();
		int addr = this.getAddress();
		int offset = 0;
		for (int i = 0; i < this.list.length; i++) {
			if (this.list[i] != null) {
				this.list[i].prepareMemoryForWrite();
				memory.copy(addr + offset, this.list[i].getMemory(), this.list[i].getAddress(), this.list[i].length());
				offset += this.list[i].length();
			}
		}
	}

        @Override
	public void flushDirtyToMemory() {
		this.flushToMemory();
	}

        @Override
	public void flushToMemory() {
		this.updateToComponents();
	}

        @Override
	public void fillFromMemory() {
		this.updateFromComponents();
	}

        @Override
	Variable createKeyFromBytes(byte[] tempBytes, int masterRecordAddress) {
		// Works on a copy so this list's components are untouched. Each component's bytes are read
		// from tempBytes at its address minus masterRecordAddress and laid end to end. For
		// example, with the record at 100 and components at 108 (length 3) and 102 (length 2),
		// bytes 8–10 land at key offset 0 and bytes 2–3 at offset 3.
		if (this.list == null) {
			return null;
		}
		VariableList currentKey = (VariableList)this.copy();
		currentKey.prepareMemoryForWrite();
		int address = 0;
		for (int i = 0; i < this.list.length; i++) {
			currentKey.list[i].getMemory().copy(tempBytes, this.list[i].getAddress() - masterRecordAddress, address, this.list[i].length());
			address += currentKey.list[i].length();
		}
		return currentKey;
	}

	@Override
	public int getAddress() {
		// A list without memory allocates it through fillFromMemory first. For such a list the
		// address returned is 0.
		if (this.pointerMemory == null) {
			this.fillFromMemory();
		}
		return super.getAddress();
	}

	@Override
	public void writeBytesToMemory(byte bytes[], int offset, int len) {
		// Bytes written into the list's memory are then pushed out to the components.
		super.writeBytesToMemory(bytes, offset, len);
		this.flushToMemory();
	}

	/**
	 * Two null lists match, and a single null list does not. Otherwise the lists must have equal
	 * length and pairwise equal component addresses. The Memory objects themselves are not
	 * compared.
	 */
	public final boolean hasSameAddresses(VariableList b) {
		Variable[] blist = b.getList();

		if (blist == null) {
			if (this.list == null) {
				return true;
			} else {
				return false;
			}
		}

		if (this.list == null) {
			return false;
		}

		if (this.list.length != blist.length) {
			return false;
		}

		for (int i = 0; i < this.list.length; i++) {
			if (this.list[i].getAddress() != (blist[i].getAddress())) {
				return false;
			}
		}
		return true;
	}

        @Override
	public final boolean isVariableList() {
		return true;
	}

        @Override
	public int getType() {
		// Sets bit 0x20 on the basic type; for example, basic type 0x03 gives 0x23.
		return this.getBasicType() | 0x20;
	}

        @Override
	public Object[] getElements() {
		// Returns the backing array itself, so callers that change its entries change this list.
		return this.list;
	}
        
        @Override
        public int compareBytes(byte[] bytes, int offset, int len, boolean truncate) {
        	
        	// Flushes first. It then compares each component's unsigned bytes from its own memory
        	// against bytes from offset, stopping after len bytes in total, and the first
        	// difference decides 1 or -1. For example, components "AB" and "CD" against "ABCE"
        	// with len 4 give -1 at the last byte.
        	flushToMemory();
        	
            int totLen = 0;
            for (Variable oneVar : this.list) {
                int address = oneVar.pointerAddress;
                int l1 = oneVar.length() > len - totLen ? len - totLen : oneVar.length();
                int result;
                int end = offset + l1;
                while (offset < end) {                    
                	result = (oneVar.pointerMemory.getByte(address++) & 0xff) - (bytes[offset++] & 0xff);
                    if (result != 0) {
                        return (result > 0) ? 1 : -1;
                    }
                }
                totLen += l1;
            }
            // Without truncation, a matching prefix still returns 1 when the list is longer than
            // the bytes compared; for example, list length 6 with len 4 gives 1. With truncation,
            // a matching prefix returns 0.
            if (!truncate) {
                if (length() > totLen) {
                    return 1;
                } else if (totLen > length()) {
                    return -1;
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }

}
