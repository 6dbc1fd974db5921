/*
 * Presents a cluster-wide set as a Java Set in which each element belongs to one member. Each
 * member keeps a local record store that maps each element to its owner's address. Writes send a
 * copy of the same operation to every member in parallel and combine their boolean replies. Reads
 * such as size, contains and iteration answer from the local store with no remote call. initialize
 * fills the local store by asking each member for the elements it owns, and the execute methods
 * resolve owner addresses through the store before handing the runnable to an IExecutorService on
 * those members.
 */
package com.mivofen.hcms.sharedset;

import com.hazelcast.cluster.ClusterService;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.Member;
import com.hazelcast.instance.MemberImpl;
import com.hazelcast.nio.Address;
import com.hazelcast.nio.serialization.Data;
import com.hazelcast.spi.AbstractDistributedObject;
import com.hazelcast.spi.InitializingObject;
import com.hazelcast.spi.InternalCompletableFuture;
import com.hazelcast.spi.NodeEngine;
import com.hazelcast.spi.Operation;
import com.hazelcast.spi.OperationService;
import com.hazelcast.util.ExceptionUtil;
import com.hazelcast.util.Preconditions;
import com.mivofen.hcms.sharedset.operation.AddAllOperation;
import com.mivofen.hcms.sharedset.operation.AddOperation;
import com.mivofen.hcms.sharedset.operation.ClearOperation;
import com.mivofen.hcms.sharedset.operation.OwnedElementsOperation;
import com.mivofen.hcms.sharedset.operation.RemoveAllOperation;
import com.mivofen.hcms.sharedset.operation.RemoveOperation;
import com.mivofen.hcms.sharedset.operation.RetainAllOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedSetProxy<E> extends AbstractDistributedObject<SharedSetService> implements SharedSet<E>, InitializingObject {
    private static final Logger LOG = LoggerFactory.getLogger(SharedSetProxy.class);

    /**
     * Local view of this set, the same instance the service returns for this name, so every proxy
     * on this member reads one store.
     */
    private final SharedSetRecordStore<E> recordStore;

    public SharedSetProxy(NodeEngine nodeEngine, SharedSetService service, SharedSetRecordStore<E> recordStore) {
        super(nodeEngine, service);
        this.recordStore = recordStore;
    }

    @Override
    public String getServiceName() {
        return SharedSetService.NAME;
    }

    @Override
    public String getName() {
        return recordStore.getName();
    }

    @Override
    public String getPartitionKey() {
        return getName();
    }

    private ClusterService getClusterService() {
        return getNodeEngine().getClusterService();
    }

    @Override
    public void initialize() {
        // there can be multiple sharedset entries per member
        Map<MemberImpl, Set<E>> results = invokeOnAll(new OwnedElementsOperation<E>(getName()), Collections.<E>emptySet());

        // A member whose query failed maps to the empty set and adds nothing. Each member's
        // elements are recorded under that member's address. The store's addAll refuses an element
        // that is already recorded and then undoes that member's whole batch.
        for (Map.Entry<MemberImpl, Set<E>> entry : results.entrySet()) {
            recordStore.addAll(entry.getValue(), entry.getKey().getAddress());
        }
    }

    @Override
    public Member elementOwner(E element) {
        checkObjectNotNull(element);
        // The owner comes from the local store. An element absent from the set gives a null
        // address here.
        return getClusterService().getMember(recordStore.get(element));
    }

    @Override
    public boolean add(E element) {
        checkObjectNotNull(element);
        // The element is serialized once, and the same Data goes into both the add operation and
        // its rollback removal.
        Data value = getNodeEngine().toData(element);
        String name = getName();
        return invokeAdditionOperation(new AddOperation<E>(name, value), new RemoveOperation<E>(name, value));
    }

    @Override
    public boolean addAll(Collection<? extends E> elements) {
        checkObjectNotNull(elements);
        NodeEngine nodeEngine = getNodeEngine();
        List<Data> valueList = new ArrayList<Data>(elements.size());
        // Every element is null-checked and serialized before any remote call, so a null element
        // fails the whole call without touching the cluster.
        for (Object element : elements) {
            checkObjectNotNull(element);
            valueList.add(nodeEngine.toData(element));
        }
        String name = getName();
        return invokeAdditionOperation(new AddAllOperation<E>(name, valueList), new RemoveAllOperation<E>(name, valueList));
    }

    /**
     * Succeeds only if every member replies true, and a failed invocation counts as false.
     * Example: members A, B and C answer true, false, true, so the loop ANDs to false, B's entry
     * is dropped, RemoveOperation goes to A and C to undo their additions, and the call returns
     * false.
     */
    private boolean invokeAdditionOperation(Operation additionOperation, Operation removalOperation) {
        Map<MemberImpl, Boolean> results = invokeOnAll(additionOperation, Boolean.FALSE);

        boolean successful = true;
        for (boolean result : results.values()) {
            successful &= result;
        }

        if (successful) {
            return true;
        }

        // look for members where its successfully added
        Iterator<Boolean> iterator = results.values().iterator();
        // Removing through the values view drops the whole map entry, which leaves keySet with
        // only the members that answered true.
        while (iterator.hasNext()) {
            if (!iterator.next()) {
                iterator.remove();
            }
        }
        // rollback any successful additions
        invokeOnMembers(results.keySet(), removalOperation, Boolean.FALSE);
        // Rollback replies are ignored, and the addition is reported as failed either way.
        return false;
    }

    @Override
    public boolean remove(Object element) {
        checkObjectNotNull(element);
        Data value = getNodeEngine().toData(element);
        return invokeRemovalOperation(new RemoveOperation<E>(getName(), value));
    }

    @Override
    public boolean removeAll(Collection<?> elements) {
        checkObjectNotNull(elements);
        NodeEngine nodeEngine = getNodeEngine();
        List<Data> valueList = new ArrayList<Data>(elements.size());
        for (Object element : elements) {
            checkObjectNotNull(element);
            valueList.add(nodeEngine.toData(element));
        }
        return invokeRemovalOperation(new RemoveAllOperation<E>(getName(), valueList));
    }

    @Override
    public boolean retainAll(Collection<?> elements) {
        checkObjectNotNull(elements);
        NodeEngine nodeEngine = getNodeEngine();
        List<Data> valueList = new ArrayList<Data>(elements.size());
        for (Object element : elements) {
            checkObjectNotNull(element);
            valueList.add(nodeEngine.toData(element));
        }
        // RetainAllOperation carries the elements to keep, not those to drop.
        return invokeRemovalOperation(new RetainAllOperation<E>(getName(), valueList));
    }

    /**
     * Invokes removal operation on all members and return true if any member changed the sharedset's state.
     */
    private boolean invokeRemovalOperation(Operation operation) {
        // Failed invocations count as false, so they can never make the result true. Example:
        // replies false, true, false OR together to true.
        Map<MemberImpl, Boolean> results = invokeOnAll(operation, Boolean.FALSE);
        boolean successful = false;
        for (boolean result : results.values()) {
            successful |= result;
        }
        return successful;
    }

    @Override
    public void clear() {
        // Per-member replies are discarded. Because the default is non-null, a failure on a member
        // is only logged.
        invokeOnAll(new ClearOperation(getName()), Boolean.FALSE);
    }

    /**
     * Invokes operation on all members
     *
     * @param operation   the operation
     * @param resultOnError default value to be used when operation fails on any member, if resultOnError
     *                      is null, exception is thrown if any operation fails
     */
    private <T> Map<MemberImpl, T> invokeOnAll(Operation operation, T resultOnError) {
        // Targets the member list as the cluster service reports it at call time.
        return invokeOnMembers(getClusterService().getMemberList(), operation, resultOnError);
    }

    private <T> Map<MemberImpl, T> invokeOnMembers(Collection<MemberImpl> members, Operation operation, T resultOnError) {
        OperationService operationService = getOperationService();
        Map<MemberImpl, InternalCompletableFuture<T>> futureMap = new HashMap<MemberImpl, InternalCompletableFuture<T>>();
        NodeEngine nodeEngine = getNodeEngine();
        // An operation instance serves one invocation only, so each member gets its own copy of
        // the operation, serialized once.
        Data serializedOperation = nodeEngine.toData(operation);
        // Every invocation is started before any reply is awaited, so members run the operation
        // concurrently and the total wait is about that of the slowest member.
        for (MemberImpl member : members) {
            Operation copy = nodeEngine.toObject(serializedOperation);
            futureMap.put(member, operationService.invokeOnTarget(SharedSetService.NAME, copy, member.getAddress()));
        }

        Map<MemberImpl, T> results = new HashMap<MemberImpl, T>();
        // Waits on each future in turn. With a null resultOnError, the first failure aborts the
        // call and the remaining futures are never read. Otherwise the failure is logged and
        // replaced by the default, and the other replies are still collected.
        for (Map.Entry<MemberImpl, InternalCompletableFuture<T>> entry : futureMap.entrySet()) {
            MemberImpl member = entry.getKey();
            try {
                results.put(member, entry.getValue().get());
            } catch (Throwable ex) {
                if (resultOnError == null) {
                    throw ExceptionUtil.rethrow(ex);
                }
                LOG.warn("Error occured operation: {}, member: {}, sharedsetName: {}, using default value: {}",
                         operation.getClass().getName(), member, getName(), resultOnError, ex);
                results.put(member, resultOnError);
            }
        }
        return results;
    }

    @Override
    public int size() {
        // Counts the local store, so the figure is this member's current view rather than a
        // cluster query.
        return recordStore.size();
    }

    @Override
    public void executeOnElementOwner(IExecutorService executor, E element, Runnable runnable) {
        checkObjectNotNull(executor);
        checkObjectNotNull(element);
        checkObjectNotNull(runnable);
        executor.executeOnMember(runnable, elementOwner(element));
    }

    @Override
    public void executeOnElementOwners(IExecutorService executor, Collection<E> elements, Runnable runnable) {
        checkObjectNotNull(executor);
        checkObjectNotNull(elements);
        checkObjectNotNull(runnable);
        // Collecting addresses in a set means an owner of several listed elements gets the
        // runnable once.
        Set<Address> addresses = new HashSet<Address>(elements.size());
        for (E element : elements) {
            // An element not in the set contributes a null address, dropped below: it has no owner.
            addresses.add(recordStore.get(element));
        }
        addresses.remove(null);
        executeOnAddresses(executor, addresses, runnable);
    }

    @Override
    public void executeOnAllElementOwners(IExecutorService executor, Runnable runnable) {
        checkObjectNotNull(executor);
        checkObjectNotNull(runnable);
        // getAddresses holds one entry per element, and copying it into a HashSet leaves one entry
        // per owner.
        executeOnAddresses(executor, new HashSet<Address>(recordStore.getAddresses()), runnable);
    }

    /**
     * Maps each address to a member through the cluster service, then submits a single
     * executeOnMembers call for all of them.
     */
    private void executeOnAddresses(IExecutorService executor, Set<Address> addresses, Runnable runnable) {
        ClusterService clusterService = getClusterService();
        List<Member> members = new ArrayList<Member>(addresses.size());
        for (Address address : addresses) {
            members.add(clusterService.getMember(address));
        }
        executor.executeOnMembers(runnable, members);
    }

    @Override
    public Set<E> ownedElements() {
        // Filters the local store by this member's address and returns a fresh set rather than a
        // live view.
        return recordStore.getElementsWithAddress(getNodeEngine().getThisAddress());
    }

    @Override
    public boolean isEmpty() {
        return recordStore.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        checkObjectNotNull(o);
        return recordStore.contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        // Iterates the live key view of the local ConcurrentHashMap, which is weakly consistent:
        // concurrent changes may or may not appear, and no ConcurrentModificationException is
        // thrown.
        return recordStore.elements().iterator();
    }

    @Override
    public Object[] toArray() {
        // TODO we could use local owned elements to implement these methods instead
        return recordStore.elements().toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return recordStore.elements().toArray(a);
    }

    @Override
    public boolean containsAll(Collection<?> elements) {
        // Nulls are rejected before the lookup, which then runs only against the local elements.
        checkObjectNotNull(elements);
        for (Object element : elements) {
            checkObjectNotNull(element);
        }
        return recordStore.elements().containsAll(elements);
    }

    /**
     * Throws a NullPointerException carrying the shown message.
     */
    private void checkObjectNotNull(Object o) {
        Preconditions.checkNotNull(o, "Object is null");
    }
}
