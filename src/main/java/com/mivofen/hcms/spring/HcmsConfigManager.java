/*
 * Spring configuration that imports HcmsConfiguration and defines a placeholder configurer, which
 * resolves placeholders from an optional properties resource with system properties overriding it.
 */
package com.mivofen.hcms.spring;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.Resource;

@Configuration
@Import({HcmsConfiguration.class})
public class HcmsConfigManager {

    private Resource location;

    public void setLocation(Resource location) {
        this.location = location;
    }

    @Bean
    public PropertyPlaceholderConfigurer properyPlaceholderHandler() {
        PropertyPlaceholderConfigurer placeholder = new PropertyPlaceholderConfigurer();
        // '#' separates a key from its default, so ${timeout#30} becomes 30 when timeout is found
        // nowhere.
        placeholder.setValueSeparator("#");
        placeholder.setSystemPropertiesMode(PropertyPlaceholderConfigurer.SYSTEM_PROPERTIES_MODE_OVERRIDE);
        // With no location, placeholders resolve only from system sources and their defaults.
        // setLocation must be called before this bean method runs for the resource to be used.
        if (location != null) {
            placeholder.setLocation(location);
        }
        return placeholder;
    }
}
