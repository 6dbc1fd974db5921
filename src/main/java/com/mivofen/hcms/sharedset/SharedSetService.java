/*
 * Hazelcast SPI service that keeps one record store per shared-set name on this member and hands
 * each proxy its store. A store is created lazily on first lookup, removed and cleared when its
 * set is destroyed, and cleared with all the others on shutdown. When a member leaves the cluster,
 * every store drops the elements that member owned, so ownership views shrink without any remote
 * call.
 */
package com.mivofen.hcms.sharedset;

import com.hazelcast.core.DistributedObject;
import com.hazelcast.nio.Address;
import com.hazelcast.spi.ManagedService;
import com.hazelcast.spi.MemberAttributeServiceEvent;
import com.hazelcast.spi.MembershipAwareService;
import com.hazelcast.spi.MembershipServiceEvent;
import com.hazelcast.spi.NodeEngine;
import com.hazelcast.spi.RemoteService;
import com.hazelcast.util.ConcurrencyUtil;
import com.hazelcast.util.ConstructorFunction;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SharedSetService implements ManagedService, RemoteService, MembershipAwareService {
    /**
     * Service name used both to register proxies and as the target service for the operations the
     * proxy sends.
     */
    public static final String NAME = "hcms:SharedSetService";

    /**
     * Set in init and read by createDistributedObject, so proxies built before init would receive
     * a null node engine.
     */
    private NodeEngine nodeEngine;

    private final ConcurrentMap<String, SharedSetRecordStore> recordStores = new ConcurrentHashMap<String, SharedSetRecordStore>();
    private final ConstructorFunction<String, SharedSetRecordStore> constructor;

    public SharedSetService() {
        constructor = buildConstructorFunction();
    }

    private ConstructorFunction<String, SharedSetRecordStore> buildConstructorFunction() {
        return new ConstructorFunction<String, SharedSetRecordStore>() {
            @Override
            public SharedSetRecordStore createNew(String name) {
                return new SharedSetRecordStore(name);
            }
        };
    }

    @Override
    public void init(NodeEngine nodeEngine, Properties properties) {
        this.nodeEngine = nodeEngine;
    }

    @Override
    public void reset() {
    }

    @Override
    public void shutdown(boolean terminate) {
        for (SharedSetRecordStore recordStore : recordStores.values()) {
            recordStore.clear();
        }
        recordStores.clear();
    }

    @Override
    public DistributedObject createDistributedObject(String objectName) {
        return new SharedSetProxy(nodeEngine, this, getSharedSetRecordStore(objectName));
    }

    @Override
    public void destroyDistributedObject(String objectName) {
        // Removing the store before clearing it means a later lookup of the same name builds a new
        // empty store.
        SharedSetRecordStore recordStore = recordStores.remove(objectName);
        if (recordStore != null) {
            recordStore.clear();
        }
    }

    public <E> SharedSetRecordStore<E> getSharedSetRecordStore(String objectName) {
        // Creation is locked on the map itself, so callers racing on a new name all get the same
        // store instance.
        return ConcurrencyUtil.getOrPutSynchronized(recordStores, objectName, recordStores, constructor);
    }

    @Override
    public void memberAdded(MembershipServiceEvent event) {

    }

    @Override
    public void memberRemoved(MembershipServiceEvent event) {
        // Every element owned by the departed address is removed from every set.
        Address address = event.getMember().getAddress();
        for (SharedSetRecordStore record : recordStores.values()) {
            record.removeAddress(address);
        }
    }

    @Override
    public void memberAttributeChanged(MemberAttributeServiceEvent memberAttributeEvent) {

    }
}
