/*
 * Holds one member's local copy of a shared set as a concurrent map from each element to the
 * address of the member that owns it. Ownership goes to the first writer: an element keeps the
 * address it was first added with until it is removed, cleared, or purged along with its owner's
 * address. The views returned by elements and getAddresses are live, while getElementsWithAddress
 * returns a snapshot.
 */
package com.mivofen.hcms.sharedset;

import com.hazelcast.mapreduce.aggregation.impl.SetAdapter;
import com.hazelcast.nio.Address;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SharedSetRecordStore<E> {

    private final ConcurrentHashMap<E, Address> recordMap = new ConcurrentHashMap<E, Address>();
    private final String name;

    public SharedSetRecordStore(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void clear() {
        recordMap.clear();
    }

    public boolean add(E element, Address address) {
        // putIfAbsent turns away an existing element even when the address matches, so add returns
        // false and the owner stays unchanged.
        return recordMap.putIfAbsent(element, address) == null;
    }

    /**
     * All-or-nothing per call: it stops at the first element already present and removes whatever
     * this call added. Example: adding a, b, c when b exists adds a, fails on b, removes a, never
     * tries c, and returns false.
     */
    public boolean addAll(Collection<? extends E> elements, Address address) {
        List<E> addedElements = new ArrayList<E>();
        boolean allSuccessful = true;
        for (E element : elements) {
            if (!add(element, address)) {
                allSuccessful = false;
                break;
            }
            addedElements.add(element);
        }
        if (!allSuccessful) {
            // rollback
            for (E addedElement : addedElements) {
                recordMap.remove(addedElement);
            }
        }
        return allSuccessful;
    }

    public boolean remove(Object element) {
        return recordMap.remove(element) != null;
    }

    /**
     * Removing through the values iterator deletes the whole entry, which drops every element
     * owned by that address.
     */
    public void removeAddress(Address address) {
        Iterator<Address> iterator = recordMap.values().iterator();
        while (iterator.hasNext()) {
            Address value = iterator.next();
            if (value.equals(address)) {
                iterator.remove();
            }
        }
    }

    public Address get(E element) {
        return recordMap.get(element);
    }

    /**
     * Live view: later map changes show through it, and removing through it edits the store.
     */
    public Set<E> elements() {
        return recordMap.keySet();
    }

    public int size() {
        return recordMap.size();
    }

    public boolean isEmpty() {
        return recordMap.isEmpty();
    }

    public boolean contains(Object o) {
        return recordMap.containsKey(o);
    }

    public Collection<Address> getAddresses() {
        return recordMap.values();
    }

    /**
     * Copies the matching keys into a new set, so later map changes do not affect the result.
     */
    public Set<E> getElementsWithAddress(Address address) {
        SetAdapter<E> elements = new SetAdapter<E>();
        for (Map.Entry<E, Address> entry : recordMap.entrySet()) {
            if (entry.getValue().equals(address)) {
                elements.add(entry.getKey());
            }
        }
        return elements;
    }
}
