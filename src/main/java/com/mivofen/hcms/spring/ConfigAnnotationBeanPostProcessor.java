/*
 * Gives a ConfigurationUtility to bean fields and single-argument methods marked with
 * ConfigContext while Spring fills in bean properties, and can also subscribe the bean to
 * configuration changes. Merged-definition handling and property handling both use
 * findConfigMetadata, which scans the class hierarchy and caches the result for each bean name.
 * Each injected element asks the bean factory for a utility built for a class. When listenTo is
 * set, it attaches entry listeners to the two Hazelcast maps the utility names, which forward
 * changes to the bean. setBeanFactory must run before injection because every lookup goes through
 * the stored factory.
 */
package com.mivofen.hcms.spring;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.IMap;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.mivofen.hcms.annotation.ConfigContext;
import com.mivofen.hcms.configuration.ConfigChangeListener;
import com.mivofen.hcms.configuration.ConfigurationUtility;
import com.mivofen.hcms.hazelcast.HazelcastService;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyValues;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.InjectionMetadata;
import org.springframework.beans.factory.annotation.InjectionMetadata.InjectedElement;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessorAdapter;
import org.springframework.beans.factory.support.MergedBeanDefinitionPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.core.Ordered;
import org.springframework.core.PriorityOrdered;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

public class ConfigAnnotationBeanPostProcessor extends InstantiationAwareBeanPostProcessorAdapter implements MergedBeanDefinitionPostProcessor, PriorityOrdered, BeanFactoryAware {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigAnnotationBeanPostProcessor.class);

    /**
     * Keyed by bean name, or by class name for unnamed beans. Reads take no lock; rebuilds happen
     * while holding a lock on this map.
     */
    private final transient Map<String, InjectionMetadata> injectionMetadataCache =
            new ConcurrentHashMap<String, InjectionMetadata>(64);

    /**
     * As a PriorityOrdered processor it runs ahead of plain Ordered processors whatever this value
     * is. setOrder only moves it within its own group.
     */
    private int order = Ordered.LOWEST_PRECEDENCE;

    private ConfigurableListableBeanFactory beanFactory;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // Only the configurable listable factory offers containsBean and registerDependentBean as
        // used by the injected elements, so any other factory type is refused.
        if (!(beanFactory instanceof ConfigurableListableBeanFactory)) {
            throw new IllegalArgumentException("ConfigAnnotationBeanPostProcessor requires a ConfigurableListableBeanFactory");
        }
        this.beanFactory = (ConfigurableListableBeanFactory) beanFactory;
    }

    @Override
    public PropertyValues postProcessPropertyValues(
            PropertyValues pvs, PropertyDescriptor[] pds, Object bean, String beanName) throws BeansException {

        // Usually this metadata was already cached by postProcessMergedBeanDefinition. Any
        // Throwable from injection is wrapped so Spring reports it as a creation failure of this
        // bean, and pvs is returned unchanged.
        InjectionMetadata metadata = findConfigMetadata(beanName, bean.getClass());
        try {
            metadata.inject(bean, beanName, pvs);
        } catch (Throwable ex) {
            throw new BeanCreationException(beanName, "Injection of config dependencies failed", ex);
        }

        return pvs;
    }

    @Override
    public void postProcessMergedBeanDefinition(RootBeanDefinition beanDefinition, Class<?> beanType, String beanName) {
        // Builds and caches the metadata early and records the annotated members on the
        // definition. Nothing happens when Spring has no bean type.
        if (beanType != null) {
            InjectionMetadata metadata = findConfigMetadata(beanName, beanType);
            metadata.checkConfigMembers(beanDefinition);
        }
    }

    @Override
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    private InjectionMetadata findConfigMetadata(String beanName, final Class<?> clazz) {
        // Fall back to class name as cache key.
        String cacheKey = (StringUtils.hasLength(beanName) ? beanName : clazz.getName());

        // Quick check on the concurrent map first, with minimal locking.
        InjectionMetadata metadata = this.injectionMetadataCache.get(cacheKey);
        // Double-checked: needsRefresh is true when nothing is cached or the cached metadata was
        // built for another class. The second check inside the lock stops two threads from both
        // scanning and storing.
        if (InjectionMetadata.needsRefresh(metadata, clazz)) {
            synchronized (this.injectionMetadataCache) {
                metadata = this.injectionMetadataCache.get(cacheKey);
                if (InjectionMetadata.needsRefresh(metadata, clazz)) {
                    LinkedList<InjectedElement> elements = new LinkedList<>();
                    Class<?> targetClass = clazz;

                    // Walks from the bean class up through its superclasses and stops before
                    // Object, collecting the annotated fields and methods declared at each level.
                    do {
                        LinkedList<InjectedElement> currElements = new LinkedList<>();
                        for (Field field : targetClass.getDeclaredFields()) {
                            ConfigContext cc = field.getAnnotation(ConfigContext.class);
                            if (cc != null) {
                                // Injection sets values on one bean instance, so static members
                                // are rejected when the scan finds them.
                                if (Modifier.isStatic(field.getModifiers())) {
                                    throw new IllegalStateException("ConfigContext annotations are not supported on static fields");
                                }
                                currElements.add(new ConfigElement(field, null, cc));
                            }
                        }
                        for (Method method : targetClass.getDeclaredMethods()) {
                            ConfigContext cc = method.getAnnotation(ConfigContext.class);
                            // An annotated superclass method that the bean class overrides is not
                            // the most specific method, so it is skipped. Only the subclass's own
                            // declaration can be picked up.
                            if (cc != null && method.equals(ClassUtils.getMostSpecificMethod(method, clazz))) {
                                if (Modifier.isStatic(method.getModifiers())) {
                                    throw new IllegalStateException("ConfigContext annotations are not supported on static methods");
                                }
                                // The utility is passed as the only argument, so any other number
                                // of parameters fails when the class is scanned.
                                if (method.getParameterTypes().length != 1) {
                                    throw new IllegalStateException("ConfigContext annotation requires a single-arg method: " + method);
                                }
                                // pd is null when the method is not a bean property accessor.
                                PropertyDescriptor pd = BeanUtils.findPropertyForMethod(method);
                                currElements.add(new ConfigElement(method, pd, cc));
                            }
                        }
                        // Each level's members are put at the front, so superclass members are
                        // injected first. For example, with B extends A the list ends as A's
                        // members followed by B's.
                        elements.addAll(0, currElements);
                        targetClass = targetClass.getSuperclass();
                    }
                    while (targetClass != null && targetClass != Object.class);

                    metadata = new InjectionMetadata(clazz, elements);
                    this.injectionMetadataCache.put(cacheKey, metadata);
                }
            }
        }
        return metadata;
    }

    /**
     * A non-static inner class so each element can reach the enclosing beanFactory when it
     * injects.
     */
    private class ConfigElement extends InjectedElement {

        private final ConfigContext configAnnot;

        public ConfigElement(Member member, PropertyDescriptor pd, ConfigContext configAnnot) {
            super(member, pd);
            this.configAnnot = configAnnot;
            // The member's declared type is checked against ConfigurationUtility as the element is
            // built, so a member of an unrelated type fails during scanning rather than at
            // injection.
            checkResourceType(ConfigurationUtility.class);
        }

        @Override
        protected Object getResourceToInject(Object target, String requestingBeanName) {
            // When the member is typed exactly as ConfigurationUtility, the target bean's own
            // class is used instead. Otherwise the type that getResourceType reports is passed on.
            Class<?> instanceClass = getResourceType();
            if (instanceClass == ConfigurationUtility.class) {
                instanceClass = target.getClass();
            }
            // getBean with explicit arguments hands instanceClass to the creation of the named
            // utility bean, so the utility is tied to that class.
            ConfigurationUtility configUtil = (ConfigurationUtility) beanFactory.getBean(HcmsConfiguration.CONFIGURATION_UTILITY_BEAN_NAME, new Object[]{instanceClass});

            // Listening needs the bean to be a ConfigChangeListener. Otherwise only a warning is
            // logged and the utility is still injected.
            if (configAnnot.listenTo()) {
                if (target instanceof ConfigChangeListener) {
                    HazelcastService configService = beanFactory.getBean(HcmsConfiguration.CONFIG_HAZELCAST_SERVICE_BEAN_NAME, HazelcastService.class);
                    IMap<String, String> map = configService.getMap(configUtil.getMapName());
                    IMap<String, List<String>> multiMap = configService.getMap(configUtil.getMultiMapName());
                    ConfigChangeListener listener = (ConfigChangeListener)target;
                    // includeValue decides whether events carry entry values; when it is false,
                    // getValue in the listeners below returns null.
                    map.addEntryListener(new ConfigMapEntryListener(configUtil, listener), configAnnot.includeValue());
                    multiMap.addEntryListener(new ConfigMultiMapEntryListener(configUtil, listener), configAnnot.includeValue());
                } else {
                    LOG.warn("Property '{}' of bean '{}' has @ConfigContext with listenTo=true, but bean does not implement ConfigChangeListener",
                            member.getName(), requestingBeanName);
                }
            }

            // Register dependent bean, if any
            if (beanFactory.containsBean(requestingBeanName)) {
                // Registers the bean as dependent on the config Hazelcast service, so the factory
                // destroys the bean before that service. Names the factory does not contain are
                // skipped.
                beanFactory.registerDependentBean(HcmsConfiguration.CONFIG_HAZELCAST_SERVICE_BEAN_NAME, requestingBeanName);
            }

            return configUtil;
        }

    }

    /**
     * Sends every add, update and remove on a single-valued key to valueChanged with the event's
     * key and value.
     */
    private static class ConfigMapEntryListener implements EntryAddedListener<String, String>, EntryUpdatedListener<String, String>, EntryRemovedListener<String, String> {

        private final ConfigurationUtility configUtil;
        private final ConfigChangeListener configChangeListener;

        public ConfigMapEntryListener(ConfigurationUtility configUtil, ConfigChangeListener configChangeListener) {
            this.configChangeListener = configChangeListener;
            this.configUtil = configUtil;
        }

        @Override
        public void entryAdded(EntryEvent<String, String> event) {
            configChangeListener.valueChanged(configUtil, event.getKey(), event.getValue());
        }

        @Override
        public void entryUpdated(EntryEvent<String, String> event) {
            configChangeListener.valueChanged(configUtil, event.getKey(), event.getValue());
        }

        @Override
        public void entryRemoved(EntryEvent<String, String> event) {
            configChangeListener.valueChanged(configUtil, event.getKey(), event.getValue());
        }
    }

    /**
     * Same forwarding for keys that map to lists of strings, sent to valuesChanged.
     */
    private static class ConfigMultiMapEntryListener implements EntryAddedListener<String, List<String>>, EntryUpdatedListener<String, List<String>>, EntryRemovedListener<String, List<String>> {

        private final ConfigurationUtility configUtil;
        private final ConfigChangeListener configChangeListener;

        public ConfigMultiMapEntryListener(ConfigurationUtility configUtil, ConfigChangeListener configChangeListener) {
            this.configChangeListener = configChangeListener;
            this.configUtil = configUtil;
        }

        @Override
        public void entryAdded(EntryEvent<String, List<String>> event) {
            configChangeListener.valuesChanged(configUtil, event.getKey(), event.getValue());
        }

        @Override
        public void entryUpdated(EntryEvent<String, List<String>> event) {
            configChangeListener.valuesChanged(configUtil, event.getKey(), event.getValue());
        }

        @Override
        public void entryRemoved(EntryEvent<String, List<String>> event) {
            configChangeListener.valuesChanged(configUtil, event.getKey(), event.getValue());
        }
    }
}
