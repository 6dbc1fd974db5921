/*
 * Extends HazelcastInstance with typed keys. Each Key subclass holds a structure name and, given
 * an instance, fetches the matching distributed structure by that name, so generic types travel
 * with the name. The interface adds an overload taking each such key beside the inherited
 * name-based getters, plus two ways to reach a shared set. Keys only carry names, and every lookup
 * runs on the instance passed in, so one key works with any instance.
 */
package com.mivofen.hcms.hazelcast;

import com.hazelcast.core.DistributedObject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IAtomicReference;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.IList;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;
import com.hazelcast.core.ISemaphore;
import com.hazelcast.core.ISet;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.MultiMap;
import com.hazelcast.core.ReplicatedMap;
import com.mivofen.hcms.sharedset.SharedSet;
import com.mivofen.hcms.sharedset.SharedSetService;

public interface HazelcastService extends HazelcastInstance {

    /**
     * Base of all keys. It holds only a final name and overrides neither equals nor hashCode, so
     * two keys with the same name are distinct objects that still reach the same structure.
     */
    public static class Key {
        /**
         * Protected so subclasses can pass it straight to the instance's name-based getters.
         */
        protected final String name;

        public Key(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * E is not checked: an AtomicReferenceKey<String> and an AtomicReferenceKey<Integer> both
     * named "r" reach the same reference.
     */
    public static class AtomicReferenceKey<E> extends Key {
        public AtomicReferenceKey(String name) {
            super(name);
        }

        public IAtomicReference<E> getAtomicReference(HazelcastInstance instance) {
            return instance.getAtomicReference(name);
        }
    }

    public static class ExecutorServiceKey extends Key {
        public ExecutorServiceKey(String name) {
            super(name);
        }

        public IExecutorService getExecutor(HazelcastInstance instance) {
            return instance.getExecutorService(name);
        }
    }

    /**
     * Calls the String overload of getLock, so the lock is named by this key's name and not keyed
     * by the key object itself.
     */
    public static class LockKey extends Key {
        public LockKey(String name) {
            super(name);
        }

        public ILock getLock(HazelcastInstance instance) {
            return instance.getLock(name);
        }
    }

    /**
     * K and V exist only at compile time; the map returned is whatever the instance holds under
     * the name.
     */
    public static class MapKey<K, V> extends Key {
        public MapKey(String name) {
            super(name);
        }

        public IMap<K, V> getMap(HazelcastInstance instance) {
            return instance.getMap(name);
        }
    }

    public static class MultiMapKey<K, V> extends Key {
        public MultiMapKey(String name) {
            super(name);
        }

        public MultiMap<K, V> getMultiMap(HazelcastInstance instance) {
            return instance.getMultiMap(name);
        }
    }

    public static class ReplicatedMapKey<K, V> extends Key {
        public ReplicatedMapKey(String name) {
            super(name);
        }

        public ReplicatedMap<K, V> getReplicatedMap(HazelcastInstance instance) {
            return instance.getReplicatedMap(name);
        }
    }

    public static class ListKey<E> extends Key {
        public ListKey(String name) {
            super(name);
        }

        public IList<E> getList(HazelcastInstance instance) {
            return instance.getList(name);
        }
    }

    public static class QueueKey<E> extends Key {
        public QueueKey(String name) {
            super(name);
        }

        public IQueue<E> getQueue(HazelcastInstance instance) {
            return instance.getQueue(name);
        }
    }

    public static class SetKey<E> extends Key {
        public SetKey(String name) {
            super(name);
        }

        public ISet<E> getSet(HazelcastInstance instance) {
            return instance.getSet(name);
        }
    }

    public static class TopicKey<E> extends Key {
        public TopicKey(String name) {
            super(name);
        }

        public ITopic<E> getTopic(HazelcastInstance instance) {
            return instance.getTopic(name);
        }
    }

    public static class SemaphoreKey extends Key {
        public SemaphoreKey(String name) {
            super(name);
        }

        public ISemaphore getSemaphore(HazelcastInstance instance) {
            return instance.getSemaphore(name);
        }
    }

    /**
     * Addresses an object by service name plus object name, the pair that
     * HazelcastInstance.getDistributedObject takes, so it can reach objects of any service.
     */
    public static class DistributedObjectKey<E extends DistributedObject> extends Key {
        /**
         * Final, so a subclass can fix it for all of its keys, as SharedSetKey does.
         */
        protected final String serviceName;

        public DistributedObjectKey(String serviceName, String name) {
            super(name);
            this.serviceName = serviceName;
        }

        public String getServiceName() {
            return serviceName;
        }

        /**
         * E is not checked. A wrong E fails only later, with a ClassCastException where the caller
         * uses the result.
         */
        public E getDistributedObject(HazelcastInstance instance) {
            return instance.getDistributedObject(serviceName, name);
        }
    }

    /**
     * Callers give only a name; E carries the element type of the returned SharedSet.
     */
    public static class SharedSetKey<E> extends DistributedObjectKey<SharedSet<E>> {
        public SharedSetKey(String name) {
            // The service name that HazelcastServiceImpl.getSharedSet(String) uses too, so key-based
            // and name-based lookups reach the same object.
            super(SharedSetService.NAME, name);
        }
    }


    <E> IAtomicReference<E> getAtomicReference(AtomicReferenceKey<E> key);

    /**
     * Key form of the inherited getExecutorService(String); for equal names, both end at the same
     * instance call.
     */
    IExecutorService getExecutorService(ExecutorServiceKey key);

    /**
     * Unlike the inherited getLock(Object), a LockKey given here yields the lock named by its
     * name.
     */
    ILock getLock(LockKey key);

    <K, V> IMap<K, V>getMap(MapKey<K, V> key);

    <K, V> MultiMap<K, V> getMultiMap(MultiMapKey<K, V> key);

    <K, V> ReplicatedMap<K, V> getReplicatedMap(ReplicatedMapKey<K, V> key);

    <E> IList<E> getList(ListKey<E> key);

    <E> IQueue<E> getQueue(QueueKey<E> key);

    <E> ISet<E> getSet(SetKey<E> key);

    <E> ITopic<E> getTopic(TopicKey<E> key);

    /**
     * As with the other key overloads, only the key's name reaches the instance; no permit count
     * or other setting travels with the key.
     */
    ISemaphore getSemaphore(SemaphoreKey key);

    <E extends DistributedObject> E getDistributedObject(DistributedObjectKey<E> key);

    <E> SharedSet<E> getSharedSet(String name);

    <E> SharedSet<E> getSharedSet(SharedSetKey<E> key);
}
