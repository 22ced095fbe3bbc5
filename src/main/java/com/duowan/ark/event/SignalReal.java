/*
 * Keeps the set of slots connected to one signal and calls each of them on send, pruning slots
 * that have marked themselves invalid.
 */
package com.duowan.ark.event;

import java.util.HashSet;
import java.util.Iterator;

public class SignalReal {
	private HashSet<Slot> mSlot = new HashSet<Slot>();
	private Class<?>[] mParameterTypes;

	public SignalReal(Class<?>... parameterTypes) {
		mParameterTypes = parameterTypes;
	}
	
	public synchronized void send(Object... args) {
        // Iterating a copy lets a handler connect or disconnect on the same thread during
        // delivery, while invalid slots are removed from the live set.
        HashSet<Slot>  copySlot = new HashSet<Slot>(mSlot);
		Iterator<Slot> iterator = copySlot.iterator();
		while (iterator.hasNext()) {
			Slot slot = iterator.next();
			// A slot turns invalid once its target is collected or a call throws, so it is dropped
			// on the next send after that.
			if (slot.isInvalid()) {
				mSlot.remove(slot);
			} else {
				slot.receive(args);
			}
		}
	}

	public Class<?>[] getParameterTypes() {
		return mParameterTypes;
	}

	public synchronized void connect(Slot slot) {
		mSlot.add(slot);
	}

	public synchronized void disconnect(Slot slot) {
		Iterator<Slot> iter = mSlot.iterator();    
		while (iter.hasNext()) {
		    if (iter.next().equals(slot)) {
		    	iter.remove();
		    }
		}
	}
}
