/*
 * Converts log4j levels to and from their string form for JAXB, passing null through unchanged in
 * both directions.
 */
package com.mivofen.hcms.iws;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.log4j.Level;

public class LoggerLevelAdapter extends XmlAdapter<String, Level> {

    @Override
    public Level unmarshal(String v) throws Exception {
        if (v == null) {
            return null;
        }
        // Level.toLevel falls back to DEBUG when the string names no known level.
        return Level.toLevel(v);
    }

    @Override
    public String marshal(Level v) throws Exception {
        if (v == null) {
            return null;
        }
        return v.toString();
    }
}
