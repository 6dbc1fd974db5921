/*
 * Maps each supported Hazelcast configuration type to the call that registers an instance of it
 * with a Config. Each constant keeps the class it handles, which getConfigClass exposes so a
 * caller can match a bean to a constant. Each constant also overrides addToConfig to cast the bean
 * to that class and pass it to the matching Config method. Because the cast is unchecked until run
 * time, a bean of another class makes addToConfig throw ClassCastException. Most constants add
 * straight to Config. Serializers and data-serializable factories go into the serialization
 * config, and services go into the services config.
 */
package com.mivofen.hcms.spring;

import com.hazelcast.config.CacheSimpleConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.ExecutorConfig;
import com.hazelcast.config.JobTrackerConfig;
import com.hazelcast.config.ListConfig;
import com.hazelcast.config.ListenerConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MultiMapConfig;
import com.hazelcast.config.QueueConfig;
import com.hazelcast.config.QuorumConfig;
import com.hazelcast.config.ReliableTopicConfig;
import com.hazelcast.config.ReplicatedMapConfig;
import com.hazelcast.config.RingbufferConfig;
import com.hazelcast.config.SemaphoreConfig;
import com.hazelcast.config.SerializerConfig;
import com.hazelcast.config.ServiceConfig;
import com.hazelcast.config.SetConfig;
import com.hazelcast.config.TopicConfig;
import com.hazelcast.config.WanReplicationConfig;
import com.mivofen.hcms.hazelcast.IdentifiedDataSerializableFactory;

enum HazelcastConfigClasses {

    MAP_CONFIG(MapConfig.class) {
        @Override
        void addToConfig(Config config, Object bean) {
            config.addMapConfig( (MapConfig) bean);
        }
    },
    MULTIMAP_CONFIG(MultiMapConfig.class) {
        @Override
        void addToConfig(Config config, Object bean) {
            config.addMultiMapConfig( (MultiMapConfig) bean );
        }
    },
    QUEUE_CONFIG(QueueConfig.class) {
        @Override
        void addToConfig(Config config, Object bean) {
            config.addQueueConfig( (QueueConfig) bean);
        }
    },
    JOBTRACKER_CONFIG(JobTrackerConfig.class) {
        @Override
        void addToConfig(Config config, Object bean) {
            config.addJobTrackerConfig( (JobTrackerConfig) bean);
        }
    },
    LIST_CONFIG(ListConfig.class) {
        @Override
        void addToConfig(Config config, Object bean) {
            config.addListConfig( (ListConfig) bean);
        }
    },
    TOPIC_CONFIG(TopicConfig.class) {
        @Override
        void addToConfig(Config config, Object bean) {
            config.addTopicConfig( (TopicConfig) bean);
        }
    },
    SET_CONFIG(SetConfig.class) {
        @Override
        void addToConfig(Config config, Object bean) {
            config.addSetConfig( (SetConfig) bean);
        }
    },
    EXECUTOR_CONFIG(ExecutorConfig.class) {
        @Override
        void addToConfig(Config config, Object bean) {
            config.addExecutorConfig( (ExecutorConfig) bean);
        }
    },
    SERIALIZER_CONFIG(SerializerConfig.class) {
        @Override
        void addToConfig(Config config, Object bean) {
            // Serializers are registered on the serialization sub-config rather than on Config
            // itself.
            config.getSerializationConfig().addSerializerConfig( (SerializerConfig) bean);
        }
    },
    IDENTIFIED_DATA_SERIALIZABLE_FACTORY(IdentifiedDataSerializableFactory.class) {
        @Override
        void addToConfig(Config config, Object bean) {
            IdentifiedDataSerializableFactory factory = (IdentifiedDataSerializableFactory) bean;
            // A factory is registered under the id that its own getFactoryId returns, so the bean
            // decides its slot rather than this enum.
            config.getSerializationConfig().addDataSerializableFactory(factory.getFactoryId(), factory);
        }
    },
    SERVICE_CONFIG(ServiceConfig.class) {
        @Override
        void addToConfig(Config config, Object bean) {
            // Services go into the services sub-config.
            config.getServicesConfig().addServiceConfig( (ServiceConfig) bean);
        }
    },
    QUORUM_CONFIG(QuorumConfig.class) {
        @Override
        void addToConfig(Config config, Object bean) {
            config.addQuorumConfig( (QuorumConfig) bean);
        }
    },
    LISTENER_CONFIG(ListenerConfig.class) {
        @Override
        void addToConfig(Config config, Object bean) {
            config.addListenerConfig( (ListenerConfig) bean);
        }
    },
    RELIABLE_TOPIC_CONFIG(ReliableTopicConfig.class) {
        @Override
        void addToConfig(Config config, Object bean) {
            config.addReliableTopicConfig( (ReliableTopicConfig) bean);
        }
    },
    REPLICATED_MAP_CONFIG(ReplicatedMapConfig.class) {
        @Override
        void addToConfig(Config config, Object bean) {
            config.addReplicatedMapConfig( (ReplicatedMapConfig) bean);
        }
    },
    RINGBUFFER_CONFIG(RingbufferConfig.class) {
        @Override
        void addToConfig(Config config, Object bean) {
            config.addRingBufferConfig( (RingbufferConfig) bean);
        }
    },
    CACHE_CONFIG(CacheSimpleConfig.class) {
        @Override
        void addToConfig(Config config, Object bean) {
            config.addCacheConfig( (CacheSimpleConfig) bean);
        }
    },
    SEMAPHORE_CONFIG(SemaphoreConfig.class) {
        @Override
        void addToConfig(Config config, Object bean) {
            config.addSemaphoreConfig( (SemaphoreConfig) bean);
        }
    },
    WAN_REPLICATION_CONFIG(WanReplicationConfig.class) {
        @Override
        void addToConfig(Config config, Object bean) {
            config.addWanReplicationConfig( (WanReplicationConfig) bean);
        }
    }
    ;

    /**
     * Each constant fixes its class here, and the final field keeps it unchanged afterwards.
     */
    HazelcastConfigClasses(Class<?> configClass) {
        this.configClass = configClass;
    }

    private final Class<?> configClass;

    /**
     * Callers compare a bean's class against this value to pick the constant whose addToConfig can
     * cast that bean.
     */
    public Class<?> getConfigClass() {
        return configClass;
    }

    /**
     * Abstract and package-private, so every constant has to supply its own registration and only
     * code in this package can call it.
     */
    abstract void addToConfig(Config config, Object bean);

}
