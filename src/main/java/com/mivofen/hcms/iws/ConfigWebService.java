/*
 * Declares a SOAP web service contract, through JAX-WS annotations, for looking up configuration
 * values by class name and key and for reading a log4j logger's level. Levels cross the wire as
 * strings through LoggerLevelAdapter.
 */
package com.mivofen.hcms.iws;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.log4j.Level;

@WebService
public interface ConfigWebService {

    @WebMethod
    String getMapConfigValue(@WebParam(name = "className") String className, @WebParam(name = "key") String key);

    @WebMethod
    List<String> getMultiMapConfigValue(@WebParam(name = "className") String className, @WebParam(name = "key") String key);

    @WebMethod
    @XmlJavaTypeAdapter(LoggerLevelAdapter.class)
    Level getLoggerLevel(@WebParam(name = "loggerName") String loggerName);
}
