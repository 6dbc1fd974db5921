package com.mivofen.hcms.configuration;

import java.util.List;

/**
 * Interface to implement if you want to know when settings change LIVE
 * 
 */
public interface ConfigChangeListener {
	
	/**
	 * @param context the configuration context that was changed
	 * @param key the config key that was changed
	 * @param newValue the new value that the key represents
	 */
	public void valueChanged(ConfigurationUtility context, String key, String newValue);
	
	/**
	 * @param context the configuration context that was changed
	 * @param key the config key that was changed
	 * @param newValues the new values that the key represents
	 */
	public void valuesChanged(ConfigurationUtility context, String key, List<String> newValues);
}
