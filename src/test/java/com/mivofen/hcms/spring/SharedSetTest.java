package com.mivofen.hcms.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hazelcast.config.Config;
import com.hazelcast.config.ServiceConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.instance.MemberImpl;
import com.mivofen.hcms.hazelcast.HazelcastService;
import com.mivofen.hcms.hazelcast.HazelcastServiceImpl;
import com.mivofen.hcms.sharedset.SharedSet;
import com.mivofen.hcms.sharedset.SharedSetService;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.After;
import org.junit.Test;

/**
 * The shared set across members that carry it as the local member does, through the beans
 * HcmsConfiguration hands that member.
 */
public class SharedSetTest {
    /**
     * Static because RecordMember runs inside a member in this JVM and has no test instance to
     * reach. A concurrent queue because executor threads add to it.
     */
    static final Queue<String> RAN_ON = new ConcurrentLinkedQueue<>();

    /**
     * Holds the service config of the most recently created member. Right after b starts, this is
     * b's config, which the rollback step uses to reach b's store directly.
     */
    private ServiceConfig serviceB;
    private HazelcastService a, b, c;

    private HazelcastService newMember() {
        Config config = new Config();
        config.setProperty("hazelcast.logging.type", "slf4j");
        config.getGroupConfig().setName("shared-set-test");
        // Auto-increment gives each new member the next free port from 5901. The TCP/IP list names
        // only the host, so the members search those ports on 127.0.0.1.
        config.getNetworkConfig().setPort(5901).setPortAutoIncrement(true);
        config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
        config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(true).addMember("127.0.0.1");
        serviceB = HcmsConfiguration.sharedSetServiceConfig();
        HazelcastConfigClasses.SERVICE_CONFIG.addToConfig(config, serviceB);
        HazelcastConfigClasses.IDENTIFIED_DATA_SERIALIZABLE_FACTORY.addToConfig(config, HcmsConfiguration.sharedSetDataSerializableFactory());
        return new HazelcastServiceImpl(Hazelcast.newHazelcastInstance(config));
    }

    @After
    public void shutdown() {
        Hazelcast.shutdownAll();
    }

    @Test
    public void sharedSetAcrossMembers() throws Exception {
        a = newMember();
        b = newMember();
        SharedSet<String> onA = a.getSharedSet("s");
        SharedSet<String> onB = b.getSharedSet(new HazelcastService.SharedSetKey<String>("s"));

        // The adding member becomes the owner: a1 is in a's owned elements, visible from b, and
        // not among b's owned elements.
        assertTrue(onA.add("a1"));
        assertEquals(Collections.singleton("a1"), new HashSet<>(onB));
        assertEquals(Collections.singleton("a1"), onA.ownedElements());
        assertTrue(onB.ownedElements().isEmpty());
        assertEquals(a.getCluster().getLocalMember(), onB.elementOwner("a1"));

        // an element that another member owns is refused
        assertFalse(onB.add("a1"));
        assertEquals(a.getCluster().getLocalMember(), onB.elementOwner("a1"));
        // Three elements nobody owns yet, so the bulk add succeeds and b owns them.
        assertTrue(onB.addAll(Arrays.asList("b1", "b2", "b3")));
        assertEquals(new HashSet<>(Arrays.asList("a1", "b1", "b2", "b3")), new HashSet<>(onA));

        // b refuses "x" (its record of it stands alone), so a's addition of "y" is rolled back
        SharedSetService storeOfB = (SharedSetService) serviceB.getServiceImpl();
        // Writes x into b's local store only, with b's own address as owner. a's proxy never added
        // x.
        storeOfB.<String>getSharedSetRecordStore("s").add("x", ((MemberImpl) b.getCluster().getLocalMember()).getAddress());
        // The bulk add fails as a whole: neither y nor x stays in a's view.
        assertFalse(onA.addAll(Arrays.asList("y", "x")));
        assertFalse(onA.contains("y"));
        assertFalse(onA.contains("x"));

        // onB runs the task on a1's owner, a, and onA runs it on b1's owner, b.
        executeOnOwner(onB, "a1", a);
        executeOnOwner(onA, "b1", b);

        assertTrue(onA.remove("b1"));
        assertFalse(onB.contains("b1"));
        assertTrue(onA.removeAll(Collections.singleton("b2")));
        assertFalse(onB.contains("b2"));
        // retainAll reports true, and afterwards a sees exactly a1 and b3.
        assertTrue(onB.retainAll(Arrays.asList("a1", "b3")));
        assertEquals(new HashSet<>(Arrays.asList("a1", "b3")), new HashSet<>(onA));

        // a member that joins later learns the elements and their owners
        c = newMember();
        SharedSet<String> onC = c.getSharedSet("s");
        assertEquals(new HashSet<>(Arrays.asList("a1", "b3")), new HashSet<>(onC));
        assertEquals(b.getCluster().getLocalMember(), onC.elementOwner("b3"));

        // a member that leaves takes its elements along
        b.shutdown();
        // Polls for up to 20 seconds until neither c nor a still sees b3. A slow departure then
        // fails at the equality checks instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while ((onC.contains("b3") || onA.contains("b3")) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(Collections.singleton("a1"), new HashSet<>(onC));
        assertEquals(Collections.singleton("a1"), new HashSet<>(onA));

        // clear on c empties the set as seen from a too.
        onC.clear();
        assertTrue(onA.isEmpty());
        assertTrue(onC.isEmpty());
    }

    /**
     * Clears the record, asks the set to run RecordMember on the element's owner through an
     * executor of owner, and waits up to 10 seconds for an entry. Exactly one entry, the owner's
     * instance name, must be present.
     */
    private void executeOnOwner(SharedSet<String> set, String element, HazelcastService owner) throws Exception {
        RAN_ON.clear();
        set.executeOnElementOwner(owner.getExecutorService("exec"), element, new RecordMember());
        long end = System.currentTimeMillis() + 10000;
        while (RAN_ON.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(Collections.singletonList(owner.getName()), Arrays.asList(RAN_ON.toArray()));
    }

    /**
     * Serializable so the task can travel to the owner. HazelcastInstanceAware so the executing
     * member injects its own instance, whose name records where the task ran.
     */
    static class RecordMember implements Runnable, Serializable, HazelcastInstanceAware {
        /**
         * transient because the instance is injected on the executing member, not sent with the
         * task.
         */
        private transient HazelcastInstance instance;

        @Override
        public void setHazelcastInstance(HazelcastInstance instance) {
            this.instance = instance;
        }

        @Override
        public void run() {
            RAN_ON.add(instance.getName());
        }
    }
}
