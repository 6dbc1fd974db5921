/*
 * Starts one Spring context with HcmsConfigManager, which brings up a config member and a local
 * member. The context also registers a listener bean, a bean that asks to listen without being a
 * listener, and a host queue config. startHost then publishes TestWebService on a free port, so
 * configuration reads can fall through to it. The tests check member settings, which utility each
 * injection point gets, the order of value sources, remembered misses, change events, callables
 * run on the config member, logger levels and typed keys. All tests share the static context, the
 * Reader bean and TestWebService's static maps, so each test uses its own keys.
 */
package com.mivofen.hcms.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hazelcast.config.Config;
import com.hazelcast.config.QueueConfig;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;
import com.hazelcast.map.MapPartitionLostEvent;
import com.mivofen.hcms.annotation.ConfigContext;
import com.mivofen.hcms.configuration.ConfigChangeListener;
import com.mivofen.hcms.configuration.ConfigurationUtility;
import com.mivofen.hcms.configuration.MapValue;
import com.mivofen.hcms.configuration.MultiMapValues;
import com.mivofen.hcms.hazelcast.HazelcastService;
import com.mivofen.hcms.hazelcast.LoggerLevelMapLoader;
import com.mivofen.hcms.hazelcast.callable.ClearAllConfigMapLoaderNullKeys;
import com.mivofen.hcms.hazelcast.callable.ClearConfigMapLoaderNullKeys;
import com.mivofen.hcms.hazelcast.callable.GetClassNames;
import com.mivofen.hcms.hazelcast.callable.GetKnownMapKeys;
import com.mivofen.hcms.hazelcast.callable.GetKnownMultiMapKeys;
import com.mivofen.hcms.hazelcast.callable.GetLoggerLevel;
import com.mivofen.hcms.hazelcast.callable.GetLoggerNames;
import com.mivofen.hcms.hazelcast.callable.GetMapValue;
import com.mivofen.hcms.hazelcast.callable.GetMultiMapValue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.xml.ws.Endpoint;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The library through one host context built from HcmsConfigManager, its web service reached by
 * the library's own JAX-WS proxy at an endpoint that the test publishes.
 */
public class HcmsContextTest {
    /**
     * Reader's class name: the prefix of web-service keys, which take the form name#key, and the
     * suffix of the class_map: and class_multi_map: map names.
     */
    static final String READER = Reader.class.getName();

    static AnnotationConfigApplicationContext context;
    /**
     * config is the member bean named CONFIG_HAZELCAST_SERVICE_BEAN_NAME; local is the
     * HazelcastService the context resolves by type alone.
     */
    static HazelcastService config, local;
    static Endpoint endpoint;
    /**
     * Starts non-null so the test can tell a read that returned null from no read at all.
     * startHost overwrites it before the endpoint exists.
     */
    static String readWhileNothingListens = "not read";

    /** The host's bean: a listener, injected through a field and two setters. */
    public static class Reader implements ConfigChangeListener {
        @ConfigContext(listenTo = true)
        ConfigurationUtility config;
        ConfigurationUtility viaSetter;
        Settings settings;
        /**
         * Each event is queued as key=value, or as key=[a, b] for lists. Tests poll this queue
         * with a timeout instead of sleeping.
         */
        final BlockingQueue<String> changes = new LinkedBlockingQueue<>();

        @ConfigContext
        public void setViaSetter(ConfigurationUtility viaSetter) {
            this.viaSetter = viaSetter;
        }

        @ConfigContext
        public void setSettings(Settings settings) {
            this.settings = settings;
        }

        @Override
        public void valueChanged(ConfigurationUtility context, String key, String newValue) {
            changes.add(key + "=" + newValue);
        }

        @Override
        public void valuesChanged(ConfigurationUtility context, String key, List<String> newValues) {
            changes.add(key + "=" + newValues);
        }
    }

    /**
     * A ConfigurationUtility subclass injected by type through Reader's setter. It gets its own
     * map named after Settings, not after Reader.
     */
    public static class Settings extends ConfigurationUtility {
        public Settings(HazelcastService service) {
            super(service);
        }
    }

    /** Asks to listen but is no ConfigChangeListener. */
    public static class NoListener {
        @ConfigContext(listenTo = true)
        ConfigurationUtility config;
    }

    @BeforeClass
    public static void startHost() throws Exception {
        int port;
        // Port 0 lets the system pick a free port. The socket is closed at once, and only the
        // number is kept for the endpoint and the property.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // system properties win over the location file's values
        System.setProperty("hcms.iws.endpoint", "localhost:" + port);
        System.setProperty("hcms.group.password", "from-system");
        context = new AnnotationConfigApplicationContext();
        context.registerBean(HcmsConfigManager.class, bd -> bd.getPropertyValues().add("location", "classpath:hcms-test.properties"));
        context.registerBean(Reader.class);
        context.registerBean(NoListener.class);
        // A host-defined QueueConfig bean named host-queue with max size 7.
        // hostConfigBeansReachTheLocalMember checks where it ends up.
        context.registerBean("hostQueueConfig", QueueConfig.class, () -> new QueueConfig("host-queue").setMaxSize(7));
        context.refresh();
        config = context.getBean(HcmsConfiguration.CONFIG_HAZELCAST_SERVICE_BEAN_NAME, HazelcastService.class);
        local = context.getBean(HazelcastService.class);

        // This read happens before the endpoint is published, so the web service cannot answer.
        // readsThroughTheWebServiceAndRemembersAMiss expects null here.
        readWhileNothingListens = reader().config.getString("early");
        // Host and port match hcms.iws.endpoint set above, and the path ends in the configured
        // service name, so the library's client reaches this endpoint.
        endpoint = Endpoint.publish("http://localhost:" + port + "/hcms/soap/" + HcmsConfiguration.CONFIG_WEB_SERVICE_NAME, new TestWebService());
    }

    @AfterClass
    public static void stopHost() {
        context.close();
        endpoint.stop();
        // Cleared so that later test classes in the same JVM start without these overrides.
        System.clearProperty("hcms.iws.endpoint");
        System.clearProperty("hcms.group.password");
    }

    static Reader reader() {
        return context.getBean(Reader.class);
    }

    /**
     * Submits the callable to the config member's own local member through a named executor. It
     * waits at most 30 seconds, after which get throws a timeout.
     */
    static <T> T onConfigMember(Callable<T> task) throws Exception {
        IExecutorService executor = config.getExecutorService("hcms-test");
        return executor.submitToMember(task, config.getCluster().getLocalMember()).get(30, TimeUnit.SECONDS);
    }

    /**
     * Polls every 20 ms for up to 10 seconds, then asserts once more. A condition that turns true
     * late still passes, and one that never does fails as an assertion.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    @Test
    public void startJoinsBothMembersWithTheSettings() {
        Config configOfConfig = config.getConfig();
        assertEquals("hcms-test", configOfConfig.getGroupConfig().getName());
        // The password is the one from the system property, not the location file, while the group
        // name and port come from the file.
        assertEquals("from-system", configOfConfig.getGroupConfig().getPassword());
        assertEquals(5160, configOfConfig.getNetworkConfig().getPort());
        assertEquals(Collections.singletonList("localhost"), configOfConfig.getNetworkConfig().getJoin().getTcpIpConfig().getMembers());
        Member member = config.getCluster().getLocalMember();
        assertEquals("abc123", member.getStringAttribute(HcmsConfiguration.GIT_COMMIT_ATTR));
        assertEquals("N/A", member.getStringAttribute(HcmsConfiguration.BUILD_NUMBER_ATTR));

        // the local member: its group is the project and commit, it found the config member's host
        Config configOfLocal = local.getConfig();
        // The local member's group name equals the config member's MEMBER_NAME_ATTR and its
        // password equals the commit. Members with a different group name or password therefore
        // form separate clusters.
        assertEquals(member.getStringAttribute(HcmsConfiguration.MEMBER_NAME_ATTR), configOfLocal.getGroupConfig().getName());
        assertEquals("abc123", configOfLocal.getGroupConfig().getPassword());
        // Only the range 8000 to 8999 is checked, not an exact port.
        assertTrue(configOfLocal.getNetworkConfig().getPort() >= 8000 && configOfLocal.getNetworkConfig().getPort() < 9000);
        // The local member joins over TCP/IP to the host string of the config member's socket
        // address.
        assertEquals(Collections.singletonList(member.getSocketAddress().getHostString()),
                configOfLocal.getNetworkConfig().getJoin().getTcpIpConfig().getMembers());
        assertTrue(local.getLifecycleService().isRunning());
    }

    @Test
    public void injectsOneUtilityPerClassIntoFieldsAndSetters() {
        Reader reader = reader();
        assertEquals("class_map:" + READER, reader.config.getMapName());
        // The annotated field and the annotated setter of the same class receive one and the same
        // utility instance.
        assertSame(reader.config, reader.viaSetter);
        assertEquals("class_map:" + Settings.class.getName(), reader.settings.getMapName());
        assertEquals("class_map:" + NoListener.class.getName(), context.getBean(NoListener.class).config.getMapName());
        // Asking the utility bean for Settings returns the instance already injected: one utility
        // per class, not one per injection point.
        assertSame(reader.settings, context.getBean(HcmsConfiguration.CONFIGURATION_UTILITY_BEAN_NAME, new Object[] {Settings.class}));
    }

    @Test
    public void typedReadsTakeMapThenWebServiceThenFileThenDefault() {
        ConfigurationUtility cu = reader().config;
        TestWebService.VALUES.put(READER + "#shared", "from-service");
        TestWebService.VALUES.put(READER + "#served", "from-service");
        TestWebService.VALUES.put(READER + "#longs", "5,6");
        config.getMap("class_map:" + READER).put("shared", "from-map");
        assertEquals("from-map", cu.getString("shared"));
        assertEquals("from-service", cu.getString("served"));
        assertEquals("from-file", cu.getString("filed"));
        assertEquals("default", cu.getString("nowhere", "default"));

        config.getMap("class_map:" + READER).put("number", "42");
        assertEquals(Integer.valueOf(42), cu.getInteger("number", 0));
        assertEquals(Long.valueOf(42), cu.getLong("number", 0L));
        assertEquals(Double.valueOf(42), cu.getDouble("number", 0.0));
        // A present value that is not true reads as false, not as the default true.
        assertEquals(Boolean.FALSE, cu.getBoolean("number", true));
        // longs is served as "5,6" and split on the comma into 5 and 6.
        assertEquals(Arrays.asList(5L, 6L), cu.getLongs("longs"));
        // text that does not parse, and a list with one bad entry, give the default
        assertEquals(Integer.valueOf(7), cu.getInteger("count", 7));
        assertEquals(Collections.singletonList(9), cu.getIntegers("numbers", Collections.singletonList(9)));
        // getStrings still returns the raw entries of the list that getIntegers rejected as a
        // whole.
        assertEquals(Arrays.asList("1", "x"), cu.getStrings("numbers"));
        assertTrue(cu.getStrings("nowhere").isEmpty());
    }

    @Test
    public void readsThroughTheWebServiceAndRemembersAMiss() throws Exception {
        // Null because startHost read before the endpoint was published. The next read of a
        // different key succeeds once the service is up.
        assertNull(readWhileNothingListens);
        TestWebService.VALUES.put(READER + "#late", "connected");
        assertEquals("connected", reader().config.getString("late"));

        assertNull(reader().config.getString("missing"));
        assertNull(reader().config.getString("missing"));
        // Two reads of a missing key reach the service only once, so the miss is remembered.
        assertEquals(1, TestWebService.asked(READER, "missing"));
        // a call that fails is no miss: the next read asks again
        TestWebService.VALUES.put(READER + "#flaky", "back");
        TestWebService.VALUES.put(READER + "#flakies", "a,b");
        TestWebService.FAILING.addAll(Arrays.asList(READER + "#flaky", READER + "#flakies"));
        assertNull(reader().config.getString("flaky"));
        assertTrue(reader().config.getStrings("flakies").isEmpty());
        assertEquals("back", reader().config.getString("flaky"));
        assertEquals(Arrays.asList("a", "b"), reader().config.getStrings("flakies"));
        // a bulk load loads the keys that have a value; a miss is no change for the listener
        TestWebService.VALUES.put(READER + "#bulk", "one");
        TestWebService.VALUES.put(READER + "#bulks", "x,y");
        BlockingQueue<String> changes = reader().changes;
        changes.clear();
        // loadAll with replace set to true, for one key that the service knows and one it doesn't,
        // on both the single-value map and the list map.
        config.getMap("class_map:" + READER).loadAll(new HashSet<>(Arrays.asList("bulk", "bulkless")), true);
        config.getMap("class_multi_map:" + READER).loadAll(new HashSet<>(Arrays.asList("bulks", "bulkless")), true);
        assertEquals(new HashSet<>(Arrays.asList("bulk=one", "bulks=[x, y]")),
                new HashSet<>(Arrays.asList(changes.poll(10, TimeUnit.SECONDS), changes.poll(10, TimeUnit.SECONDS))));
        // A short poll that returns null shows there is no third event, so bulkless caused none.
        assertNull(changes.poll(200, TimeUnit.MILLISECONDS));

        TestWebService.VALUES.put("logger#com.example.Served", "ERROR");
        LoggerLevelMapLoader levels = context.getBean(LoggerLevelMapLoader.class);
        // The loader asks the service under logger#name and returns a log4j Level. An unknown
        // logger loads as null.
        assertEquals(Level.ERROR, levels.load("com.example.Served"));
        assertNull(levels.load("com.example.Unknown"));
    }

    @Test
    public void listenerGetsAddUpdateAndRemoveOfBothMaps() throws Exception {
        BlockingQueue<String> changes = reader().changes;
        IMap<String, String> map = config.getMap("class_map:" + READER);
        IMap<String, List<String>> multiMap = config.getMap("class_multi_map:" + READER);
        // Cleared so events left by earlier tests don't count.
        changes.clear();
        map.put("live", "1");
        map.put("live", "2");
        map.remove("live");
        multiMap.put("lives", Arrays.asList("a", "b"));
        multiMap.remove("lives");
        List<String> received = new ArrayList<>();
        // Five polls for three single-value events and two list events. A timeout puts null in the
        // list, which makes the filtered comparisons fail.
        for (int i = 0; i < 5; i++) {
            received.add(changes.poll(10, TimeUnit.SECONDS));
        }
        // each map's events come in order; the two maps' events may interleave
        assertEquals(Arrays.asList("live=1", "live=2", "live=null"), received.stream().filter(e -> e.startsWith("live=")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("lives=[a, b]", "lives=null"), received.stream().filter(e -> e.startsWith("lives=")).collect(Collectors.toList()));
        // one listener per map, although the bean is injected three times: nothing else arrives
        assertNull(changes.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void callablesReportClassesKeysAndValues() throws Exception {
        Set<String> classes = onConfigMember(new GetClassNames());
        assertTrue(classes.containsAll(Arrays.asList(READER, Settings.class.getName())));

        // with a cached utility: the file's keys too, and the file default marked as default
        assertTrue(onConfigMember(new GetKnownMapKeys(READER)).containsAll(Arrays.asList("filed", "count")));
        assertTrue(onConfigMember(new GetKnownMultiMapKeys(READER)).contains("numbers"));
        MapValue filed = onConfigMember(new GetMapValue(READER, "filed"));
        // filed is known only from the file, so its value is marked as a default.
        assertTrue(filed.isIsDefault());
        assertEquals("from-file", filed.getValue());
        assertEquals(Arrays.asList("1", "x"), onConfigMember(new GetMultiMapValue(READER, "numbers")).getValues());

        // without one: only the shared maps; null stays apart from empty
        String other = "com.example.Uncached";
        config.getMap("class_map:" + other).put("k", "v");
        config.getMap("class_map:" + other).put("blank", "");
        config.getMap("class_multi_map:" + other).put("empty", Collections.emptyList());
        // A key with an empty string is still a known key, unlike one that was never put.
        assertEquals(new HashSet<>(Arrays.asList("k", "blank")), onConfigMember(new GetKnownMapKeys(other)));
        assertEquals(Collections.singleton("empty"), onConfigMember(new GetKnownMultiMapKeys(other)));
        MapValue value = onConfigMember(new GetMapValue(other, "k"));
        assertFalse(value.isIsDefault());
        assertEquals("v", value.getValue());
        assertEquals("", onConfigMember(new GetMapValue(other, "blank")).getValue());
        // A key with no value gives a MapValue holding null rather than a null result.
        assertNull(onConfigMember(new GetMapValue(other, "absent")).getValue());
        MultiMapValues empty = onConfigMember(new GetMultiMapValue(other, "empty"));
        assertFalse(empty.isIsDefault());
        assertEquals(Collections.emptyList(), empty.getValues());
        MultiMapValues absent = onConfigMember(new GetMultiMapValue(other, "absent"));
        // A missing list key is marked as default with null values, while the stored empty list is
        // not a default and reads as empty.
        assertTrue(absent.isIsDefault());
        assertNull(absent.getValues());
        assertTrue(onConfigMember(new GetKnownMapKeys("com.example.Nothing")).isEmpty());
    }

    @Test
    public void clearingNullKeysAsksTheWebServiceAgain() throws Exception {
        ConfigurationUtility cu = reader().config;
        assertNull(cu.getString("added"));
        assertTrue(cu.getStrings("addeds").isEmpty());
        TestWebService.VALUES.put(READER + "#added", "now");
        TestWebService.VALUES.put(READER + "#addeds", "a,b");
        // The service now knows the value, but the remembered miss still yields null.
        assertNull(cu.getString("added"));

        // Clears remembered misses only for the single-value map of Reader. added is asked again,
        // but addeds stays empty until the next step clears every map.
        onConfigMember(new ClearConfigMapLoaderNullKeys("class_map:" + READER));
        assertEquals("now", cu.getString("added"));
        assertTrue(cu.getStrings("addeds").isEmpty());

        onConfigMember(new ClearAllConfigMapLoaderNullKeys());
        assertEquals(Arrays.asList("a", "b"), cu.getStrings("addeds"));
        // no near cache keeps the miss on the members that don't own the key
        assertNull(config.getConfig().getMapConfig("class_map:" + READER).getNearCacheConfig());
        assertNull(config.getConfig().getMapConfig("class_multi_map:" + READER).getNearCacheConfig());
    }

    @Test
    public void loggerLevelsAreAppliedRestoredAndReported() throws Exception {
        Logger logger = LogManager.getLogger("com.example.Levelled");
        // The explicit WARN is the level the logger must return to once the map's entry is
        // evicted.
        logger.setLevel(Level.WARN);
        IMap<String, Level> levels = config.getMap(HcmsConfiguration.LOGGER_MAP);
        levels.put("com.example.Levelled", Level.DEBUG);
        // Awaited, because the test can only watch the logger's level until the put takes effect.
        await(() -> logger.getLevel() == Level.DEBUG);

        assertTrue(onConfigMember(new GetLoggerNames()).contains("com.example.Levelled"));
        MapValue reported = onConfigMember(new GetLoggerLevel("com.example.Levelled"));
        assertFalse(reported.isIsDefault());
        assertEquals("DEBUG", reported.getValue());

        // Eviction restores WARN, the level the logger had before the map set DEBUG.
        levels.evict("com.example.Levelled");
        await(() -> logger.getLevel() == Level.WARN);
        // a logger that inherited its level inherits again, after an update and an eviction, or
        // after the whole map's eviction
        Logger inheriting = LogManager.getLogger("com.example.Inheriting");
        levels.put("com.example.Inheriting", Level.DEBUG);
        levels.put("com.example.Inheriting", Level.INFO);
        await(() -> inheriting.getLevel() == Level.INFO);
        levels.evict("com.example.Inheriting");
        await(() -> inheriting.getLevel() == null);
        levels.put("com.example.Inheriting", Level.ERROR);
        await(() -> inheriting.getLevel() == Level.ERROR);
        levels.evictAll();
        await(() -> inheriting.getLevel() == null);
        // a lost partition reloads the logger from the web service, which knows no level for it
        int partition = config.getPartitionService().getPartition("com.example.Levelled").getPartitionId();
        context.getBean(LoggerLevelController.class).partitionLost(
                new MapPartitionLostEvent(HcmsConfiguration.LOGGER_MAP, config.getCluster().getLocalMember(), 0, partition));
        // A fixed wait instead of await: the expected level equals the current one, so polling
        // would pass before the reload happened.
        Thread.sleep(500);
        assertEquals(Level.WARN, logger.getLevel());
        // setLevel(null) makes the logger inherit, so GetLoggerLevel reports the root's level
        // marked as default.
        LogManager.getLogger("com.example.Inherits").setLevel(null);
        MapValue inherited = onConfigMember(new GetLoggerLevel("com.example.Inherits"));
        assertTrue(inherited.isIsDefault());
        assertEquals(LogManager.getRootLogger().getLevel().toString(), inherited.getValue());
    }

    @Test
    public void typedKeysReachTheNamedStructures() {
        // A typed key and the plain name return the same proxy, for maps, queues and shared sets
        // alike.
        assertSame(local.getMap("m"), local.getMap(new HazelcastService.MapKey<String, String>("m")));
        assertSame(local.getQueue("q"), local.getQueue(new HazelcastService.QueueKey<String>("q")));
        assertSame(local.getSharedSet("s"), local.getSharedSet(new HazelcastService.SharedSetKey<String>("s")));
    }

    @Test
    public void hostConfigBeansReachTheLocalMember() {
        assertEquals(7, local.getConfig().getQueueConfigs().get("host-queue").getMaxSize());
        // The host's QueueConfig bean appears only in the local member's Config.
        assertFalse(config.getConfig().getQueueConfigs().containsKey("host-queue"));
    }
}
