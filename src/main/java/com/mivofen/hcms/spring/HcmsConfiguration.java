/*
 * Sets up two Hazelcast members in one Spring context. The configuration member joins a shared
 * cluster at a fixed address and fills its maps eagerly through loaders that read from a SOAP
 * config web service. The local project member finds its peers among that cluster's members and
 * takes in the configuration beans that the bean factory post-processor marked as its
 * dependencies. When no web service bean is wired, afterPropertiesSet puts a lazy proxy in its
 * place, so the loaders can be built before the endpoint answers. ConfigurationUtility instances
 * are cached per class name and read their data through the configuration member's maps.
 */
package com.mivofen.hcms.spring;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MapStoreConfig;
import com.hazelcast.config.MemberAttributeConfig;
import com.hazelcast.config.NearCacheConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.ServiceConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.Cluster;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;
import com.hazelcast.spring.context.SpringManagedContext;
import com.mivofen.hcms.configuration.ConfigurationUtility;
import com.mivofen.hcms.hazelcast.ConfigMapLoaderFactory;
import com.mivofen.hcms.hazelcast.ConfigMultiMapLoaderFactory;
import com.mivofen.hcms.hazelcast.HazelcastService;
import com.mivofen.hcms.hazelcast.HazelcastServiceImpl;
import com.mivofen.hcms.hazelcast.LoggerLevelMapLoader;
import com.mivofen.hcms.iws.ConfigWebService;
import com.mivofen.hcms.iws.NopConfigWebService;
import com.mivofen.hcms.sharedset.SharedSetDataSerializableFactory;
import com.mivofen.hcms.sharedset.SharedSetService;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.TargetSource;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;

@Configuration
public class HcmsConfiguration implements BeanFactoryAware, InitializingBean, BeanClassLoaderAware {
    private static final Logger LOG = LoggerFactory.getLogger(HcmsConfiguration.class);

    /**
     * Map names are one of these prefixes followed by a class name. The wildcard map configs below
     * match any name that starts with a prefix, and getClassName strips the prefix off again.
     */
    public static final String CLASS_MAP_PREFIX = "class_map:";
    public static final String CLASS_MULTI_MAP_PREFIX = "class_multi_map:";

    public static final String LOGGER_MAP = "hcms_logging";

    public static final String CONFIG_HAZELCAST_SERVICE_BEAN_NAME = "configHazelcastService";
    public static final String LOCAL_HAZELCAST_SERVICE_BEAN_NAME = "localHazelcastService";
    public static final String CONFIGURATION_UTILITY_BEAN_NAME = "configurationUtility";

    /**
     * Attribute keys written on the configuration member. localHazelcastService reads back only
     * the member name and git commit attributes to choose peers; the others are only published.
     */
    public static final String MEMBER_NAME_ATTR = "hcms.memberName";
    public static final String GIT_COMMIT_ATTR = "git.commit";

    public static final String BUILD_DATE_ATTR = "hcms.buildDate";
    public static final String DEPLOY_NUMBER_ATTR = "hcms.deployNumber";
    public static final String DEPLOY_URL_ATTR = "hcms.deployURL";
    public static final String BUILD_NUMBER_ATTR = "hcms.autobuildNumber";
    public static final String BUILD_URL_ATTR = "hcms.autobuildURL";


    public static final String CONFIG_WEB_SERVICE_NAME = "ConfigWebServiceIWS";

    /**
     * Group name and password of the shared configuration cluster, which configHazelcastService
     * passes to createConfig.
     */
    @Value("${hcms.group.name#default}")
    private String hcmsGroupName;
    @Value("${hcms.group.password#CHANGE_ME}")
    private String hcmsGroupPassword;

    /**
     * The single TCP/IP address that the configuration member tries to join.
     */
    @Value("${hcms.networkAddress#localhost}")
    private String hcmsNetworkAddress;

    /**
     * Port the configuration member binds. Because auto-increment is on, a second process on the
     * same host takes the next free port.
     */
    @Value("${hcms.config.port#5150}")
    private int configPort;

    /**
     * Zero means localHazelcastService derives the local member's port from the project name.
     */
    @Value("${hcms.project.port#0}")
    private int projectPort;

    /**
     * Used as the local member's group name, its instance name and the member-name attribute that
     * peers are matched on.
     */
    @Value("sti-tms")
    private String projectName;

    @Value("2018-01-05")
    private String buildDate;
    @Value("${jenkins.autobuild.number#N/A}")
    private String autobuildNumber;
    @Value("${jenkins.autobuild.url#N/A}")
    private String autobuildUrl;

    @Value("${jenkins.build.number#N/A}")
    private String buildNumber;
    @Value("${jenkins.build.url#N/A}")
    private String buildUrl;

    /**
     * Also used as the local cluster's group password, so only members built from the same commit
     * share one local cluster.
     */
    @Value("${git.commit#N/A}")
    private String gitCommit;

    /**
     * WSDL location built from the endpoint host and port and the service name.
     * ConfigWebServiceTargetSource reads it only when a call is made.
     */
    @Value("http://${hcms.iws.endpoint#localhost:7070}/hcms/soap/" + CONFIG_WEB_SERVICE_NAME + "?wsdl")
    private URL hcmsWsdlURL;

    /**
     * Returns the text after the first colon, so "class_map:com.example.Foo" gives
     * "com.example.Foo". A name with no colon gives index -1, and the whole name comes back.
     */
    public static String getClassName(String mapName) {
        int index = mapName.indexOf(":");
        return mapName.substring(index + 1);
    }

    /**
     * Keyed by fully qualified class name. Only getOrCreateConfigurationUtility fills it and
     * nothing removes entries, so each class keeps one utility for the life of this configuration.
     */
    private final transient Map<String, ConfigurationUtility> configUtilCache = new ConcurrentHashMap<>(64);


    /**
     * Optional. When no bean of this type exists, afterPropertiesSet replaces the null with a
     * proxy.
     */
    @Autowired(required = false)
    private ConfigWebService configWebService;

    private ConfigurableListableBeanFactory beanFactory;

    private ClassLoader classLoader;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = (ConfigurableListableBeanFactory) beanFactory;
    }


    @Override
    public void setBeanClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The proxy is created with the bean class loader. It is what the three loader beans
        // receive when no real service is wired.
        if (configWebService == null) {
            ProxyFactory pf = new ProxyFactory();
            pf.setTargetSource(new ConfigWebServiceTargetSource());
            pf.addInterface(ConfigWebService.class);
            configWebService = (ConfigWebService) pf.getProxy(classLoader);
        }
    }

    /**
     * isStatic returns false, so Spring AOP calls getTarget on every proxied call. A failed
     * connection is therefore tried again on the next call instead of being settled at startup.
     */
    private class ConfigWebServiceTargetSource implements TargetSource {
        private ConfigWebService webService = null;
        private boolean loggedException = false;

        @Override
        public Class<?> getTargetClass() {
            return ConfigWebService.class;
        }

        @Override
        public boolean isStatic() {
            return false;
        }

        @Override
        public ConfigWebService getTarget() {
            // Once a port has been created, it is kept and reused for all later calls.
            if (webService != null) {
                return webService;
            }
            try {
                QName qname = new QName("http://iws.hcms.mivofen.com/", CONFIG_WEB_SERVICE_NAME);
                Service service = Service.create(hcmsWsdlURL, qname);
                return webService = service.getPort(ConfigWebService.class);
            } catch (RuntimeException ex) {
                if (!loggedException) {
                    LOG.warn("Failed to connect to hcms", ex);
                    loggedException = true;
                }
                return new NopConfigWebService();
            }
        }

        @Override
        public void releaseTarget(Object target) throws Exception {}
    }

    /**
     * Base settings shared by both members: the bean class loader, slf4j logging, a Spring managed
     * context so objects Hazelcast creates get Spring injection, the group credentials and the
     * port. Joining is TCP/IP only, with AWS and multicast turned off, so each caller must add
     * member addresses itself.
     */
    private Config createConfig(String groupName, String groupPassword, int port) {
        Config config = new Config();

        config.setClassLoader(classLoader);

        config.setProperty("hazelcast.logging.type", "slf4j");

        config.setManagedContext(managedContext());

        config.getGroupConfig().setName(groupName);
        config.getGroupConfig().setPassword(groupPassword);

        NetworkConfig netConfig = config.getNetworkConfig();
        netConfig.setPort(port);
        netConfig.setPortAutoIncrement(true);

        JoinConfig joinConfig = netConfig.getJoin();
        joinConfig.getAwsConfig().setEnabled(false);
        joinConfig.getMulticastConfig().setEnabled(false);
        joinConfig.getTcpIpConfig().setEnabled(true);

        return config;
    }

    @Bean
    public SpringManagedContext managedContext() {
        return new SpringManagedContext();
    }

    @Bean
    public ConfigMapLoaderFactory configMapLoaderFactory() {
        return new ConfigMapLoaderFactory(configWebService);
    }

    @Bean
    public ConfigMultiMapLoaderFactory configMultiMapLoaderFactory() {
        return new ConfigMultiMapLoaderFactory(configWebService);
    }

    @Bean
    public LoggerLevelMapLoader loggerLevelMapLoader() {
        return new LoggerLevelMapLoader(configWebService);
    }

    @Bean(name = CONFIG_HAZELCAST_SERVICE_BEAN_NAME, destroyMethod = "shutdown")
    public HazelcastService configHazelcastService() {
        Config config = createConfig(hcmsGroupName, hcmsGroupPassword, configPort);
        if (hcmsNetworkAddress != null) {
            config.getNetworkConfig().getJoin().getTcpIpConfig().setMembers(Collections.singletonList(hcmsNetworkAddress));
        }

        MemberAttributeConfig memberAttrs = config.getMemberAttributeConfig();
        memberAttrs.setStringAttribute(MEMBER_NAME_ATTR, projectName);
        memberAttrs.setStringAttribute(GIT_COMMIT_ATTR, gitCommit);

        memberAttrs.setStringAttribute(BUILD_DATE_ATTR, buildDate);
        memberAttrs.setStringAttribute(DEPLOY_NUMBER_ATTR, buildNumber);
        memberAttrs.setStringAttribute(DEPLOY_URL_ATTR, buildUrl);
        memberAttrs.setStringAttribute(BUILD_NUMBER_ATTR, autobuildNumber);
        memberAttrs.setStringAttribute(BUILD_URL_ATTR, autobuildUrl);

        // Maps keep no backup copies by default. Lost entries come back from the loaders instead,
        // as LoggerLevelController does when a partition is lost.
        MapConfig defaultMapConfig = config.getMapConfig("default").setBackupCount(0)
                .setAsyncBackupCount(0);

        // With EAGER load, the whole map is filled from the loader when it is first used, instead
        // of key by key.
        config.getMapConfig(LOGGER_MAP)
                .setMapStoreConfig(new MapStoreConfig()
                        .setImplementation(loggerLevelMapLoader())
                        .setInitialLoadMode(MapStoreConfig.InitialLoadMode.EAGER));

        // The factory is given each matching map's name, so every class_map: map gets its own
        // loader. The multi-map pattern below works the same way.
        config.getMapConfig(CLASS_MAP_PREFIX + "*")
                .setMapStoreConfig(new MapStoreConfig()
                        .setFactoryImplementation(configMapLoaderFactory())
                        .setInitialLoadMode(MapStoreConfig.InitialLoadMode.EAGER));

        config.getMapConfig(CLASS_MULTI_MAP_PREFIX + "*")
                .setMapStoreConfig(new MapStoreConfig()
                        .setFactoryImplementation(configMultiMapLoaderFactory())
                        .setInitialLoadMode(MapStoreConfig.InitialLoadMode.EAGER));

        // Set after the loaded maps' configs are copied from the default: a near cache keeps a
        // miss (null) on members that don't own the key, so clearing the loaders' misses would not
        // reach them.
        defaultMapConfig.setNearCacheConfig(new NearCacheConfig());

        // The member is started and joins the cluster here, while the bean is being created.
        return new HazelcastServiceImpl(Hazelcast.newHazelcastInstance(config));
    }

    /**
     * Built on the configuration member, so this process's log4j levels follow the shared logger
     * map.
     */
    @Bean
    public LoggerLevelController loggerLevelController() {
        return new LoggerLevelController(configHazelcastService());
    }

    public IMap<String, String> getConfigMap(String className) {
        return configHazelcastService().getMap(CLASS_MAP_PREFIX + className);
    }

    public IMap<String, List<String>> getConfigMultiMap(String className) {
        return configHazelcastService().getMap(CLASS_MULTI_MAP_PREFIX + className);
    }

    public IMap<String, Level> getLoggerMap() {
        return configHazelcastService().getMap(LOGGER_MAP);
    }

    /**
     * Returns a copy, so callers can iterate over it while other threads add classes.
     */
    public Set<String> getConfigClassNames() {
        return new HashSet<>(configUtilCache.keySet());
    }

    public ConfigurationUtility getCachedConfigurationUtility(String className) {
        return configUtilCache.get(className);
    }

    /**
     * Prototype-scoped and needs a Class argument, so it is fetched with getBean(name,
     * targetClass). The cache makes repeat requests for the same class return one instance despite
     * the prototype scope.
     */
    @Bean(name = CONFIGURATION_UTILITY_BEAN_NAME)
    @Scope("prototype")
    public ConfigurationUtility getOrCreateConfigurationUtility(Class<?> targetClass) throws NoSuchMethodException {
        LOG.debug("Getting ConfigurationUtility for class '{}'", targetClass.getName());
        String className = targetClass.getName();
        ConfigurationUtility configUtil = configUtilCache.get(className);
        if (configUtil != null) {
            return configUtil;
        }

        HazelcastService configHazelcastService = configHazelcastService();
        // A ConfigurationUtility subclass must have a public constructor that takes a
        // HazelcastService, or getConstructor throws NoSuchMethodException. Any other class gets a
        // plain utility keyed by its name.
        if (ConfigurationUtility.class.isAssignableFrom(targetClass)) {
            Constructor<?> constructor = targetClass.getConstructor(HazelcastService.class);
            configUtil = (ConfigurationUtility) BeanUtils.instantiateClass(constructor, configHazelcastService);
        } else {
            configUtil = new ConfigurationUtility(configHazelcastService, className);
        }
        // Two threads may both build one; the first stored is the one both return.
        ConfigurationUtility cached = configUtilCache.putIfAbsent(className, configUtil);
        return cached != null ? cached : configUtil;
    }

    /**
     * Declared static so Spring can create this post-processor early without first building this
     * configuration class.
     */
    @Bean
    public static ConfigAnnotationBeanPostProcessor configContextAnnotationBeanPostProcessor() {
        return new ConfigAnnotationBeanPostProcessor();
    }

    @Primary
    @Bean(name = LOCAL_HAZELCAST_SERVICE_BEAN_NAME, destroyMethod = "shutdown")
    public HazelcastService localHazelcastService() {
        int minPort = 8000;
        int maxPort = 9000;
        // The port stays within 8000 to 8999 because abs is applied after the remainder. A hash
        // whose remainder is -347 gives 347 + 8000 = 8347.
        int defaultPort = Math.abs(projectName.hashCode() % (maxPort - minPort)) + minPort;

        Config config = createConfig(projectName, gitCommit, projectPort != 0 ? projectPort : defaultPort);
        config.setInstanceName(projectName);

        TcpIpConfig tcpConfig = config.getNetworkConfig().getJoin().getTcpIpConfig();

        // Peers are the hosts of shared-cluster members whose name and commit both match this
        // process, which includes this process's own configuration member.
        Cluster cluster = configHazelcastService().getCluster();
        LOG.info("Building {} member list for {}", LOCAL_HAZELCAST_SERVICE_BEAN_NAME, projectName);
        for (Member member : cluster.getMembers()) {
            if (Objects.equals(projectName, member.getStringAttribute(MEMBER_NAME_ATTR))
                    && Objects.equals(gitCommit, member.getStringAttribute(GIT_COMMIT_ATTR))) {
                LOG.info("Adding {}", member.getSocketAddress().getHostString());
                tcpConfig.addMember(member.getSocketAddress().getHostString());
            }
        }

        // Returns the beans that HazelcastConfigBeanPostProcessor registered this member as
        // depending on. Each one is created here and passed to addToConfig for every
        // HazelcastConfigClasses type it can be assigned to. The same registration makes Spring
        // destroy this member before those beans.
        String[] dependentBeans = beanFactory.getDependenciesForBean(LOCAL_HAZELCAST_SERVICE_BEAN_NAME);
        for (String dependentBean : dependentBeans) {
            Object bean = beanFactory.getBean(dependentBean);

            for (HazelcastConfigClasses configClass : HazelcastConfigClasses.values()) {
                if (configClass.getConfigClass().isAssignableFrom(bean.getClass())) {
                    configClass.addToConfig(config, bean);
                }
            }
        }

        return new HazelcastServiceImpl(Hazelcast.newHazelcastInstance(config));
    }

    @Bean
    public static ServiceConfig sharedSetServiceConfig() {
        ServiceConfig sharedSetServiceConfig = new ServiceConfig();
        sharedSetServiceConfig.setName(SharedSetService.NAME);
        sharedSetServiceConfig.setEnabled(true);
        sharedSetServiceConfig.setServiceImpl(new SharedSetService());
        return sharedSetServiceConfig;
    }

    @Bean
    public static SharedSetDataSerializableFactory sharedSetDataSerializableFactory() {
        return new SharedSetDataSerializableFactory();
    }

    @Bean
    public static HazelcastConfigBeanPostProcessor hazelcastConfigBeanPostProcessor() {
        return new HazelcastConfigBeanPostProcessor();
    }

    /**
     * Runs on bean definitions before any singleton is built. It marks every singleton of each
     * HazelcastConfigClasses type as a dependency of the local member. The two false flags skip
     * prototype beans and avoid eagerly initializing factory beans.
     */
    public static class HazelcastConfigBeanPostProcessor implements BeanFactoryPostProcessor {
        @Override
        public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory)
                throws BeansException {
            for (HazelcastConfigClasses configClass : HazelcastConfigClasses.values()) {
                for (String bean : beanFactory.getBeanNamesForType(configClass.getConfigClass(), false, false)) {
                    beanFactory.registerDependentBean(
                            bean, LOCAL_HAZELCAST_SERVICE_BEAN_NAME
                    );
                }
            }
        }
    }

}
