/*
 * Callback that receives a Hazelcast Config and returns nothing.
 */
package com.mivofen.hcms.hazelcast;

import com.hazelcast.config.Config;

public interface ConfigPostProcessor {
    void postProcess(Config config);
}
