/*
 * Builds a context with HcmsConfigManager, no location, and a host ConfigWebService that answers
 * class/key. It checks the config member's settings without a location file, and that a utility
 * read falls through to the host's bean. It also checks that closing the context stops both
 * members.
 */
package com.mivofen.hcms.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mivofen.hcms.configuration.ConfigurationUtility;
import com.mivofen.hcms.hazelcast.HazelcastService;
import com.mivofen.hcms.iws.ConfigWebService;
import com.mivofen.hcms.iws.NopConfigWebService;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class HostContextTest {

    /** A host's own ConfigWebService bean is used as it is; closing stops both members. */
    @Test
    public void hostWebServiceIsUsedAndCloseShutsDownBothMembers() throws Exception {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(HcmsConfigManager.class);
        // An anonymous NopConfigWebService that overrides only single-value reads. The answer
        // className/key shows exactly which class and key reached the service.
        context.registerBean(ConfigWebService.class, () -> new NopConfigWebService() {
            @Override
            public String getMapConfigValue(String className, String key) {
                return className + "/" + key;
            }
        });
        context.refresh();
        HazelcastService config = context.getBean(HcmsConfiguration.CONFIG_HAZELCAST_SERVICE_BEAN_NAME, HazelcastService.class);
        HazelcastService local = context.getBean(HcmsConfiguration.LOCAL_HAZELCAST_SERVICE_BEAN_NAME, HazelcastService.class);
        // With no location given, the group name is default and the port is 5150.
        assertEquals("default", config.getConfig().getGroupConfig().getName());
        assertEquals(5150, config.getConfig().getNetworkConfig().getPort());

        ConfigurationUtility cu = context.getBean(HcmsConfiguration.class).getOrCreateConfigurationUtility(HostContextTest.class);
        assertEquals(HostContextTest.class.getName() + "/k", cu.getString("k"));

        // Both lifecycle checks run after close returns, so close must stop both Hazelcast
        // instances.
        context.close();
        assertFalse(config.getLifecycleService().isRunning());
        assertFalse(local.getLifecycleService().isRunning());
    }
}
