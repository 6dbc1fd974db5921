package com.mivofen.hcms.sharedset;

import com.hazelcast.core.DistributedObject;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.Member;

import java.util.Collection;
import java.util.Set;

/**
 * A set whose elements each have one owning member, recorded on every member so that reads stay
 * local.
 */
public interface SharedSet<E> extends Set<E>, DistributedObject {

    /**
     * Returns the set of elements owned by the local member.
     */
    Set<E> ownedElements();

    /**
     * Returns the set member that owns the element.
     */
    Member elementOwner(E element);

    /**
     * Executes the runnable on the member that owns the specified element.
     */
    void executeOnElementOwner(IExecutorService executor, E element, Runnable runnable);

    /**
     * Runs the runnable once on each distinct member owning any of the given elements, not once
     * per element.
     */
    void executeOnElementOwners(IExecutorService executor, Collection<E> elements, Runnable runnable);

    /**
     * Executes the runnable on all the members that owns an element of the set.
     */
    void executeOnAllElementOwners(IExecutorService executor, Runnable runnable);
}
