/*
 * Resolves configuration values for one class name. It looks first in two named cluster maps taken
 * from the HazelcastService: one holds single strings and one holds string lists. When the cluster
 * has nothing, it falls back to defaults read once, at construction, from the class's .map and
 * .multimap classpath files. getMapValue and getMultiMapValues do this lookup, and every other
 * getter builds on them, applies the caller's default and parses the text without throwing.
 */
package com.mivofen.hcms.configuration;

import com.mivofen.hcms.hazelcast.HazelcastService;
import com.mivofen.hcms.spring.HcmsConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.CollectionUtils;

public class ConfigurationUtility {
	private final HazelcastService service;
	/**
	 * Map names are the class name behind fixed prefixes, so every instance built for the same
	 * class name reads the same cluster maps.
	 */
	private final String mapName;
	private final String multiMapName;
    
    /**
     * Defaults are loaded once and never reloaded; a missing or unreadable file leaves an empty
     * map, so lookups fall through to the caller's default.
     */
    private final Map<String, String> defaultValueMap;
    private final Map<String, List<String>> defaultValuesMap;
	
	protected ConfigurationUtility(HazelcastService service) {
        // getClass() gives the runtime class, so a subclass using this constructor is keyed by its
        // own name, both for the cluster maps and for the default files.
        String className = getClass().getName();
        this.service = service;
		mapName = HcmsConfiguration.CLASS_MAP_PREFIX + className;
		multiMapName = HcmsConfiguration.CLASS_MULTI_MAP_PREFIX + className;
        defaultValueMap = ConfigFileUtils.loadMapForClass(className);
        defaultValuesMap = ConfigFileUtils.loadMultimapForClass(className);

	}

    /**
     * Keys the utility by any name without subclassing; name com.example.Foo reads defaults from
     * com/example/Foo.map and com/example/Foo.multimap.
     */
    public ConfigurationUtility(HazelcastService service, String className) {
        this.service = service;
        mapName = HcmsConfiguration.CLASS_MAP_PREFIX + className;
        multiMapName = HcmsConfiguration.CLASS_MULTI_MAP_PREFIX + className;
        defaultValueMap = ConfigFileUtils.loadMapForClass(className);
        defaultValuesMap = ConfigFileUtils.loadMultimapForClass(className);
    }

    public String getMapName()
    {
        return mapName;
    }
    
    public String getMultiMapName()
    {
        return multiMapName;        
    }
    
    /**
     * Returns a new set holding the union of keys set in the cluster and keys with file defaults;
     * a key found in both appears once.
     */
    public Set<String> getKnownMapKeys() {
        Set<String> keys = new HashSet<>();
        
        Map<String, String> map = service.getMap(mapName);
        keys.addAll(map.keySet());
        keys.addAll(defaultValueMap.keySet());
        
        return keys;
    }
    
    public Set<String> getKnownMultiMapKeys() {
        Set<String> keys = new HashSet<>();
        
        Map<String, List<String>> map = service.getMap(multiMapName);
        keys.addAll(map.keySet());
        keys.addAll(defaultValuesMap.keySet());
        
        return keys;        
    }
    
    /**
     * A cluster entry wins, and the file default is used only when the cluster has no entry.
     * isDefault is then true even if the file lacks the key, which leaves the value null.
     */
    public MapValue getMapValue(String key) {
        MapValue mapValue = new MapValue();
        
        Map<String, String> map = service.getMap(mapName);
        String stringValue = map.get(key);
        
        mapValue.setIsDefault(stringValue == null);
        
        if (mapValue.isIsDefault()) {
            stringValue = defaultValueMap.get(key);
        }
        
        mapValue.setValue(stringValue);
                
        return mapValue;
    }
    
    public MultiMapValues getMultiMapValues(String key) {
        MultiMapValues mapValues = new MultiMapValues();
        
        Map<String, List<String>> map = service.getMap(multiMapName);
        List<String> values = map.get(key);
        
        // An empty cluster list counts as unset, so it cannot hide a file default; if neither
        // source has the key, values end up null.
        mapValues.setIsDefault(CollectionUtils.isEmpty(values));
        
        if (mapValues.isIsDefault()) {
            values = defaultValuesMap.get(key);
        }
        
        mapValues.setValues(values);
        
        return mapValues;        
    }
    
    public String getString(String key) {
        return getString(key, null);
    }
	
    /**
     * defaultValue applies only when neither the cluster nor the file has the key.
     */
    public String getString(String key, String defaultValue) {
        String stringValue = getMapValue(key).getValue();
        
        if (stringValue == null) {
            stringValue = defaultValue;
        }
        
        return stringValue;
    }

    public Collection<String> getStrings(String key) {
        // Falling back to an empty set means this overload never returns null.
        return getStrings(key, Collections.emptySet());
    }
    
    public Collection<String> getStrings(String key, Collection<String> defaultValues) {
        Collection<String> values = getMultiMapValues(key).getValues();
        
        // Needed because the resolved values are null when neither source has the key.
        if (CollectionUtils.isEmpty(values)) {
            values = defaultValues;
        }
        
        return values;
    }
    
    public Integer getInteger(String key) {
        return getInteger(key, null);
    }
    
    public Integer getInteger(String key, Integer defaultValue) {
        String stringValue;

        stringValue = getString(key, null);

        // Null means the key is missing from both sources. Text that is present but is not a valid
        // int, such as "12a" or " 5", reaches the catch and also yields defaultValue.
        if (stringValue == null) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(stringValue);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    
    public Collection<Integer> getIntegers(String key) {
        return getIntegers(key, Collections.emptySet());
    }
    
    public Collection<Integer> getIntegers(String key, Collection<Integer> defaultValues) {
        Collection<String> values;

        // Passing null as the fallback makes null mean no values were found, so that case can
        // return defaultValues directly.
        values = getStrings(key, null);

        if (values == null) {
            return defaultValues;
        }
        try {
            // One unparseable element discards the whole result: ["1", "x"] returns defaultValues,
            // not [1]. Parsed values keep the source's iteration order.
            Collection<Integer> ret = new ArrayList<>(values.size());

            for (String value : values) {
                ret.add(Integer.parseInt(value));
            }

            return ret;
        } catch (NumberFormatException e) {
            return defaultValues;
        }
    }
    
    public Long getLong(String key) {
        return getLong(key, null);
    }

    public Long getLong(String key, Long defaultValue) {
        String stringValue;

        stringValue = getString(key, null);

        if (stringValue == null) {
            return defaultValue;
        }

        try {
            return Long.parseLong(stringValue);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    
    public Collection<Long> getLongs(String key) {
        return getLongs(key, Collections.emptySet());
    }

    /**
     * Follows the same rules as getIntegers: a single bad element returns defaultValues in full.
     */
    public Collection<Long> getLongs(String key, Collection<Long> defaultValues) {
        Collection<String> values;

        values = getStrings(key, null);

        if (values == null) {
            return defaultValues;
        }
        try {
            Collection<Long> ret = new ArrayList<>(values.size());

            for (String value : values) {
                ret.add(Long.parseLong(value));
            }

            return ret;
        } catch (NumberFormatException e) {
            return defaultValues;
        }
    }

    public Double getDouble(String key) {
        return getDouble(key, null);
    }
    
    public Double getDouble(String key, Double defaultValue) {
        String stringValue;

        stringValue = getString(key, null);

        if (stringValue == null) {
            return defaultValue;
        }

        try {
            return Double.parseDouble(stringValue);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    
    public Collection<Double> getDoubles(String key) {
        return getDoubles(key, Collections.emptySet());
    }
    
    public Collection<Double> getDoubles(String key, Collection<Double> defaultValues) {
        Collection<String> values;

        values = getStrings(key, null);

        if (values == null) {
            return defaultValues;
        }
        try {
            Collection<Double> ret = new ArrayList<>(values.size());

            for (String value : values) {
                ret.add(Double.parseDouble(value));
            }

            return ret;
        } catch (NumberFormatException e) {
            return defaultValues;
        }
    }

    public Boolean getBoolean(String key) {
        return getBoolean(key, null);
    }
    
    public Boolean getBoolean(String key, Boolean defaultValue) {
        String stringValue;

        stringValue = getString(key, null);

        if (stringValue == null) {
            return defaultValue;
        }

        // Once a value exists, the default is never used. parseBoolean gives true only for "true"
        // in any letter case, so "yes" or "1" yield false.
        return Boolean.parseBoolean(stringValue);
    }
}
