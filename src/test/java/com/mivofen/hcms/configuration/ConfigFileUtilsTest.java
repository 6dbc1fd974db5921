/*
 * Checks that a single-value load keeps the last of repeated keys while a multi-value load keeps
 * every value in file order. It also checks that a class with no file yields an empty result.
 */
package com.mivofen.hcms.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ConfigFileUtilsTest {

    @Test
    public void repeatedKeysAndMissingFiles() {
        // com/mivofen/hcms/configuration/Repeated.map holds k=1 then k=2; .multimap the same
        assertEquals(Collections.singletonMap("k", "2"), ConfigFileUtils.loadMapForClass(getClass().getPackage().getName() + ".Repeated"));
        assertEquals(Collections.singletonMap("k", Arrays.asList("1", "2")),
                ConfigFileUtils.loadMultimapForClass(getClass().getPackage().getName() + ".Repeated"));
        // A class name with no resource gives an empty map, not null and not an exception.
        assertTrue(ConfigFileUtils.loadMapForClass("com.example.NoFile").isEmpty());
        assertTrue(ConfigFileUtils.loadMultimapForClass("com.example.NoFile").isEmpty());
    }
}
