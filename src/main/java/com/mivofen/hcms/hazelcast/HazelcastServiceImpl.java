/*
 * Wraps the HazelcastInstance given at construction and answers each HazelcastInstance method by
 * forwarding the same arguments to it, returning its result untouched. The key-based overloads
 * from HazelcastService take the opposite route: they hand the delegate to the key, and the key
 * calls the delegate's name-based getter. So getMap(new MapKey<>("m")) and getMap("m") end at the
 * same delegate call. Shared sets are reached through getDistributedObject with
 * SharedSetService.NAME. The class keeps no state besides the delegate, so identity, hashing and
 * printing are forwarded as well.
 */
package com.mivofen.hcms.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.core.ClientService;
import com.hazelcast.core.Cluster;
import com.hazelcast.core.DistributedObject;
import com.hazelcast.core.DistributedObjectListener;
import com.hazelcast.core.Endpoint;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IAtomicLong;
import com.hazelcast.core.IAtomicReference;
import com.hazelcast.core.ICountDownLatch;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.IList;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;
import com.hazelcast.core.ISemaphore;
import com.hazelcast.core.ISet;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.IdGenerator;
import com.hazelcast.core.LifecycleService;
import com.hazelcast.core.MultiMap;
import com.hazelcast.core.PartitionService;
import com.hazelcast.core.ReplicatedMap;
import com.hazelcast.logging.LoggingService;
import com.hazelcast.mapreduce.JobTracker;
import com.hazelcast.quorum.QuorumService;
import com.hazelcast.ringbuffer.Ringbuffer;
import com.hazelcast.transaction.HazelcastXAResource;
import com.hazelcast.transaction.TransactionContext;
import com.hazelcast.transaction.TransactionException;
import com.hazelcast.transaction.TransactionOptions;
import com.hazelcast.transaction.TransactionalTask;
import com.mivofen.hcms.sharedset.SharedSet;
import com.mivofen.hcms.sharedset.SharedSetService;

import java.util.Collection;
import java.util.concurrent.ConcurrentMap;

public class HazelcastServiceImpl implements HazelcastService {
    /**
     * Set once in the constructor and read by every method. A null delegate is not checked here
     * and would surface as a NullPointerException on the first call.
     */
    private HazelcastInstance delegate;

    public HazelcastServiceImpl(HazelcastInstance delegate) {
        this.delegate = delegate;
    }

    /**
     * Adds no caching, like every forwarding method here, so each call goes to the delegate again.
     */
    @Override
    public Cluster getCluster() {
        return delegate.getCluster();
    }

    /**
     * The key calls delegate.getAtomicReference with its name; E is fixed by the key's
     * declaration, not checked against what is stored.
     */
    @Override
    public <E> IAtomicReference<E> getAtomicReference(AtomicReferenceKey<E> key) {
        return key.getAtomicReference(delegate);
    }

    /**
     * Name-based form; a key of the same name reaches the same reference through the method above.
     */
    @Override
    public <E> IAtomicReference<E> getAtomicReference(String name) {
        return delegate.getAtomicReference(name);
    }

    @Override
    public IAtomicLong getAtomicLong(String name) {
        return delegate.getAtomicLong(name);
    }

    /**
     * The key's getter is named getExecutor, but it still ends at the delegate's
     * getExecutorService(name).
     */
    @Override
    public IExecutorService getExecutorService(ExecutorServiceKey key) {
        return key.getExecutor(delegate);
    }

    @Override
    public IExecutorService getExecutorService(String name) {
        return delegate.getExecutorService(name);
    }

    /**
     * Java picks this overload only when the argument's static type is LockKey; a LockKey held in
     * an Object variable goes to getLock(Object) below instead.
     */
    @Override
    public ILock getLock(LockKey key) {
        return key.getLock(delegate);
    }

    @Override
    public ILock getLock(String name) {
        return delegate.getLock(name);
    }

    /**
     * For a key named "m" the path is key.getMap(delegate), then delegate.getMap("m"); K and V
     * come from the key's type.
     */
    @Override
    public <K, V> IMap<K, V> getMap(MapKey<K, V> key) {
        return key.getMap(delegate);
    }

    @Override
    public <K, V> IMap<K, V> getMap(String mapName) {
        return delegate.getMap(mapName);
    }

    @Override
    public <K, V> MultiMap<K, V> getMultiMap(MultiMapKey<K, V> key) {
        return key.getMultiMap(delegate);
    }

    @Override
    public <K, V> MultiMap<K, V> getMultiMap(String name) {
        return delegate.getMultiMap(name);
    }

    @Override
    public <K, V> ReplicatedMap<K, V> getReplicatedMap(ReplicatedMapKey<K, V> key) {
        return key.getReplicatedMap(delegate);
    }

    @Override
    public <K, V> ReplicatedMap<K, V> getReplicatedMap(String mapName) {
        return delegate.getReplicatedMap(mapName);
    }

    @Override
    public <E> IList<E> getList(ListKey<E> key) {
        return key.getList(delegate);
    }

    @Override
    public <E> IList<E> getList(String name) {
        return delegate.getList(name);
    }

    @Override
    public <E> IQueue<E> getQueue(QueueKey<E> key) {
        return key.getQueue(delegate);
    }

    @Override
    public <E> IQueue<E> getQueue(String name) {
        return delegate.getQueue(name);
    }

    @Override
    public <E> ISet<E> getSet(SetKey<E> key) {
        return key.getSet(delegate);
    }

    @Override
    public <E> ISet<E> getSet(String name) {
        return delegate.getSet(name);
    }

    @Override
    public JobTracker getJobTracker(String name) {
        return delegate.getJobTracker(name);
    }

    @Override
    public <E> ITopic<E> getTopic(TopicKey<E> key) {
        return key.getTopic(delegate);
    }

    @Override
    public <E> ITopic<E> getTopic(String name) {
        return delegate.getTopic(name);
    }

    @Override
    public ISemaphore getSemaphore(SemaphoreKey key) {
        return key.getSemaphore(delegate);
    }

    @Override
    public ISemaphore getSemaphore(String name) {
        return delegate.getSemaphore(name);
    }

    /**
     * The service name is the one SharedSetKey uses. The element type is never verified.
     */
    @Override
    public <E> SharedSet<E> getSharedSet(String name) {
        return delegate.getDistributedObject(SharedSetService.NAME, name);
    }

    /**
     * Goes through the inherited DistributedObjectKey.getDistributedObject, so the call ends at
     * delegate.getDistributedObject(SharedSetService.NAME, name).
     */
    @Override
    public <E> SharedSet<E> getSharedSet(SharedSetKey<E> key) {
        return key.getDistributedObject(delegate);
    }

    @Override
    public <E extends DistributedObject> E getDistributedObject(DistributedObjectKey<E> key) {
        // The returned type comes from the key's type parameter, unchecked.
        return key.getDistributedObject(delegate);
    }


    //
    // Methods delegated directly
    //


    @Override
    public String getName() {
        return delegate.getName();
    }

    /**
     * Takes any object as the lock's key; a String argument binds to getLock(String) instead,
     * since Java chooses the most specific overload at compile time.
     */
    @Override
    public ILock getLock(Object key) {
        return delegate.getLock(key);
    }

    @Override
    public <E> Ringbuffer<E> getRingbuffer(String name) {
        return delegate.getRingbuffer(name);
    }

    @Override
    public <E> ITopic<E> getReliableTopic(String name) {
        return delegate.getReliableTopic(name);
    }

    @Override
    public Endpoint getLocalEndpoint() {
        return delegate.getLocalEndpoint();
    }

    /**
     * The task runs under the delegate's transaction handling; nothing is caught here, so
     * TransactionException and others reach the caller as thrown.
     */
    @Override
    public <T> T executeTransaction(TransactionalTask<T> task) throws TransactionException {
        return delegate.executeTransaction(task);
    }

    @Override
    public <T> T executeTransaction(TransactionOptions options, TransactionalTask<T> task) throws TransactionException {
        return delegate.executeTransaction(options, task);
    }

    @Override
    public TransactionContext newTransactionContext() {
        return delegate.newTransactionContext();
    }

    @Override
    public TransactionContext newTransactionContext(
            TransactionOptions options) {
        return delegate.newTransactionContext(options);
    }

    @Override
    public IdGenerator getIdGenerator(String name) {
        return delegate.getIdGenerator(name);
    }

    @Override
    public ICountDownLatch getCountDownLatch(String name) {
        return delegate.getCountDownLatch(name);
    }

    @Override
    public Collection<DistributedObject> getDistributedObjects() {
        return delegate.getDistributedObjects();
    }

    @Override
    public String addDistributedObjectListener(DistributedObjectListener distributedObjectListener) {
        return delegate.addDistributedObjectListener(distributedObjectListener);
    }

    @Override
    public boolean removeDistributedObjectListener(String registrationId) {
        return delegate.removeDistributedObjectListener(registrationId);
    }

    @Override
    public Config getConfig() {
        return delegate.getConfig();
    }

    @Override
    public PartitionService getPartitionService() {
        return delegate.getPartitionService();
    }

    @Override
    public QuorumService getQuorumService() {
        return delegate.getQuorumService();
    }

    @Override
    public ClientService getClientService() {
        return delegate.getClientService();
    }

    @Override
    public LoggingService getLoggingService() {
        return delegate.getLoggingService();
    }

    @Override
    public LifecycleService getLifecycleService() {
        return delegate.getLifecycleService();
    }

    /**
     * A String argument binds to the String-name overload below; only an argument whose static
     * type is not String lands here.
     */
    @Override
    public <T extends DistributedObject> T getDistributedObject(String serviceName, Object id) {
        return delegate.getDistributedObject(serviceName, id);
    }

    @Override
    public <T extends DistributedObject> T getDistributedObject(String serviceName, String name) {
        return delegate.getDistributedObject(serviceName, name);
    }

    /**
     * Whatever map the delegate returns comes back as is; nothing is copied here.
     */
    @Override
    public ConcurrentMap<String, Object> getUserContext() {
        return delegate.getUserContext();
    }

    @Override
    public HazelcastXAResource getXAResource() {
        return delegate.getXAResource();
    }

    /**
     * Shuts down the wrapped instance itself. The wrapper has nothing of its own to release, and
     * after this its forwarded calls reach a stopped instance.
     */
    @Override
    public void shutdown() {
        delegate.shutdown();
    }


    /**
     * Matches the delegate's hash, so a wrapper that equals its delegate under equals below also
     * hashes the same.
     */
    @Override
    public int hashCode() {
        return delegate.hashCode();
    }


    /**
     * True for this same wrapper, or whenever the delegate's equals accepts obj, which includes
     * the bare delegate. Whether two wrappers of one delegate count as equal rests on what the
     * delegate's equals does with a wrapper.
     */
    @Override
    public boolean equals(Object obj) {
        return this == obj || delegate.equals(obj);
    }


    /**
     * Prints as the delegate, so logs do not show that the instance is wrapped.
     */
    @Override
    public String toString() {
        return delegate.toString();
    }

}
