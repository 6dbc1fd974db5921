package com.mivofen.hcms.configuration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ResourceUtils;

/**
 * Loads per-class default values from classpath properties files. A missing or unreadable file
 * yields an empty map, never an exception.
 */
class ConfigFileUtils {
	private static final Logger LOG = LoggerFactory.getLogger(ConfigFileUtils.class);
	
	private static final String MAP_FILE_EXT = ".map";
	private static final String MULTI_MAP_FILE_EXT = ".multimap";
	
	/**
	 * Attempt to load the key/value map from a properties file that matches the provided className. The file
	 * should be placed in the ClassPath in an equivalent directory structure ending with [CLASS_NAME].map 
	 * @param className
	 * @return the map of key/value pairs loaded from the file or an empty map.
	 */
	public static Map<String, String> loadMapForClass(String className) {
		// The class name becomes a classpath path, e.g. "a.b.Foo" gives "classpath:a/b/Foo.map".
		String resourceLocation = ResourceUtils.CLASSPATH_URL_PREFIX + className.replace('.', '/') + MAP_FILE_EXT;
		try (InputStream inputStream = ResourceUtils.getURL(resourceLocation).openStream()) {
			Map<String, String> map = new HashMap<>();
			// put is overridden so each parsed entry goes straight into the typed map. The
			// Properties object itself stays empty.
			Properties properties = new Properties() {
				@Override
				public synchronized Object put(Object key, Object value) {
					// A key repeated in the file keeps only its last value.
					map.put((String) key, (String) value);
					
					return null;
				}
			};
			
			properties.load(inputStream);
			return map;
		} catch (FileNotFoundException ex) {
			return Collections.emptyMap();
		} catch (IOException ex) {
			LOG.error("Unable to load map file [{}] for class [{}]", resourceLocation, className, ex);
			return Collections.emptyMap();
		}
	}
	
	/**
	 * Attempt to load the key/values multimap from a properties-format file that matches the provided className. The file
	 * should be placed in the ClassPath in an equivalent directory structure ending with [CLASS_NAME].multimap 
	 * @param className
	 * @return the map of keys to value lists loaded from the file or an empty map.
	 */
	@SuppressWarnings("serial")
	public static Map<String, List<String>> loadMultimapForClass(String className) {
		// The same path rule applies with the other extension: "a.b.Foo" gives
		// "classpath:a/b/Foo.multimap".
		String resourceLocation = ResourceUtils.CLASSPATH_URL_PREFIX + className.replace('.', '/') + MULTI_MAP_FILE_EXT;
		try (InputStream inputStream = ResourceUtils.getURL(resourceLocation).openStream()) {
			Map<String, List<String>> map = new HashMap<>();
			// Every occurrence of a key is appended in file order rather than replaced, so lines
			// "k=1" and "k=2" give k -> [1, 2].
			Properties properties = new Properties() {
				@Override
				public synchronized Object put(Object key, Object value) {
					String keyString = (String) key;
					String valueString = (String) value;
					
					List<String> values = map.get(keyString);
					if (values == null) {
						values = new ArrayList<>();
						map.put(keyString, values);
					}
					
					values.add(valueString);
					
					return null;
				}
			};
			
			properties.load(inputStream);
			return map;
		} catch (FileNotFoundException ex) {
			return Collections.emptyMap();
		} catch (IOException ex) {
			LOG.error("Unable to load multimap file [{}] for class [{}]", resourceLocation, className, ex);
			return Collections.emptyMap();
		}
	}
}
