/*
 * Logs this bean's configuration values and the members recorded in a shared set, and logs each
 * change reported for its listened-to configuration. join adds the local member's socket address
 * to the set named by INSTANCES. print reads five keys through the injected utility, using the
 * given defaults where a key has no value, then walks the same set and logs each element with its
 * owner. print shows this member only after join has run, which is why the host calls join first.
 */
package com.mivofen.hcms.example;

import com.mivofen.hcms.annotation.ConfigContext;
import com.mivofen.hcms.configuration.ConfigChangeListener;
import com.mivofen.hcms.configuration.ConfigurationUtility;
import com.mivofen.hcms.hazelcast.HazelcastService;
import com.mivofen.hcms.hazelcast.HazelcastService.SharedSetKey;
import com.mivofen.hcms.sharedset.SharedSet;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The example's one bean: prints its configuration, follows its changes, and names its instance
 * in a shared set of the local member.
 */
public class Greeter implements ConfigChangeListener {
    private static final Logger LOG = Logger.getLogger(Greeter.class);
    /**
     * Typed key, so getSharedSet returns a SharedSet<String> without a cast. Every Greeter uses
     * the same name, so each member's address lands in the one set of that name.
     */
    private static final SharedSetKey<String> INSTANCES = new SharedSetKey<>("example-instances");

    /**
     * listenTo = true has the injected utility deliver this bean's configuration changes to
     * valueChanged and valuesChanged below.
     */
    @ConfigContext(listenTo = true)
    private ConfigurationUtility config;

    @Autowired
    private HazelcastService localHazelcastService;

    public void join() {
        SharedSet<String> instances = localHazelcastService.getSharedSet(INSTANCES);
        instances.add(localHazelcastService.getCluster().getLocalMember().getSocketAddress().toString());
    }

    public void print() {
        LOG.info("greeting=" + config.getString("greeting") + ", repeat=" + config.getInteger("repeat", 0)
                + ", enabled=" + config.getBoolean("enabled", false) + ", colours=" + config.getStrings("colours")
                + ", motto=" + config.getString("motto", "(none)"));
        LOG.debug("debug output of " + LOG.getName() + " is on");
        // The set is fetched again on each call rather than kept in a field; both reads use the
        // same key, so they reach the same set that join wrote to.
        SharedSet<String> instances = localHazelcastService.getSharedSet(INSTANCES);
        for (String instance : instances) {
            LOG.info("instance " + instance + " owned by " + instances.elementOwner(instance));
        }
    }

    @Override
    public void valueChanged(ConfigurationUtility context, String key, String newValue) {
        LOG.info("changed: " + key + "=" + newValue);
    }

    @Override
    public void valuesChanged(ConfigurationUtility context, String key, List<String> newValues) {
        LOG.info("changed: " + key + "=" + newValues);
    }
}
