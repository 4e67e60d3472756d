/*
 * Maps 1-based multi-dimensional subscripts onto addresses inside a base Variable's memory and
 * caches per-element proxy Variables in a MultiMap that subclasses fill. Flushing writes the base,
 * the reusable instance and every cached proxy back to memory, at most once per value of a
 * per-thread counter. finished flushes and then empties the cache.
 */
package com.welbenex.ecs.exec;

import com.welbenex.ecs.util.MultiMap;

import java.util.Map;

public abstract class Subscript {
	/**
	 * Static and per thread, so it is shared by all instances; mapModifyOnce holds the value each
	 * instance last flushed at. Both start at 0, so flushAllContinue before any flushAll on the
	 * thread does nothing.
	 */
	private static ThreadLocal<Long> MODIFY_ONCE = ThreadLocal.withInitial(() -> Long.valueOf(0L));
    private long mapModifyOnce;
    private Variable base;
    private Variable reusableInstance;
    private int[] offsets;
    private int[] indices;
    private MultiMap proxy;

	/**
	 * Both arrays are stored reversed and assumed equal in length: sizes {10,2} with maxIndexes
	 * {3,5} give offsets {2,10} and indices {4,2}.
	 */
	public Subscript(Variable base,int[] maxIndexes,int[] sizes ) {
		this.base = base;
		this.reusableInstance = (Variable) base.clone();
		this.reusableInstance.maxIndex=1;
		this.proxy = new MultiMap(true,maxIndexes );
		offsets = new int[sizes.length];
		indices = new int[maxIndexes.length];
		for(int i=0;i<sizes.length;i++) {
			offsets[offsets.length-i-1]=sizes[i];
			indices[maxIndexes.length-i-1]=maxIndexes[i]-1;
		}
	}


	abstract public Variable gett(final int... dims);

	abstract public Variable get(final int... dims);

	abstract protected Variable put(final int... dims);

	/**
	 * Multiplies the stored maxIndex-minus-one values, giving 8 for the example above.
	 */
	public int elements() {
		int rc =1;
		for(int i =0;i<indices.length;i++) {
			rc*=indices[i];
		}
		return rc;
	}

    @SuppressWarnings("unchecked")
	private void flushIt(Map<Integer,Object> m) {
    	if(m==null) {
    		return;
    	}
    	// Visits keys 1 through the map size and walks nested maps recursively, skipping null
    	// slots.
    	for(int i=1;i<=m.size();i++)
    	{
    		Object o = m.get(i);
    		if(o instanceof Map)
    		{
    			flushIt((Map<Integer,Object>)o);
    		}else {
    			Variable proxy = (Variable)o;
    			if(proxy != null) {
    				proxy.flushToMemory();
    			}
    		}
    	}
    }

	/**
	 * With offsets {2,10}, base address 100 and dims (3,2), the element sits at 100+2*2+10*1 =
	 * 114; the proxy is repointed only when its memory or address differs.
	 */
	protected void resetMemoryAndAddressIfNeeded(Variable prx,final int... dims) {
        Variable baseObject = getBase();
        int baseAddress = baseObject.getAddress();
        Memory baseMemory = baseObject.getMemory();
        int ptrAddr = baseAddress;
        for(int i = 0; i < dims.length; i++) {
            ptrAddr += (offsets[i] * (dims[i] - 1));
        }
        if (prx.getMemory() != baseMemory || prx.getAddress() != ptrAddr) {
        	prx.setMemoryOld(baseMemory);
        	prx.setAddress(ptrAddr);
        	prx.valid = false;
        	prx.dirty = false;
        }
    }


    protected void flushAll() {

        Long localModify = Variable.ModifyOnce.get();
        localModify++;
        Variable.ModifyOnce.set(localModify);
        MODIFY_ONCE.set(Variable.ModifyOnce.get());
        flushAllContinue();
    }

    protected void flushAllContinue() {

        if (this.mapModifyOnce == MODIFY_ONCE.get()) {
            return;
        }

        this.mapModifyOnce = MODIFY_ONCE.get();
        this.getBase().flushToMemory();
        this.getReusableInstance().flushToMemory();
        this.flushIt((Map)this.getProxy().getMap());
    }

	public void finished() {
		flushAll();
		clear();
	}
    
	public MultiMap getProxy() {
		return proxy;
	}
	
	public Variable getBase() {
		return base;
	}

	public Variable getReusableInstance() {
		return reusableInstance;
	}

	public void clear() {
		this.getProxy().clear();
	}
	
}
