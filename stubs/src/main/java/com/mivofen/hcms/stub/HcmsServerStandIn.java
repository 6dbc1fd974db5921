package com.mivofen.hcms.stub;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.Member;
import com.mivofen.hcms.configuration.MapValue;
import com.mivofen.hcms.configuration.MultiMapValues;
import com.mivofen.hcms.hazelcast.callable.ClearAllConfigMapLoaderNullKeys;
import com.mivofen.hcms.hazelcast.callable.ClearConfigMapLoaderNullKeys;
import com.mivofen.hcms.hazelcast.callable.GetClassNames;
import com.mivofen.hcms.hazelcast.callable.GetKnownMapKeys;
import com.mivofen.hcms.hazelcast.callable.GetKnownMultiMapKeys;
import com.mivofen.hcms.hazelcast.callable.GetLoggerLevel;
import com.mivofen.hcms.hazelcast.callable.GetLoggerNames;
import com.mivofen.hcms.hazelcast.callable.GetMapValue;
import com.mivofen.hcms.hazelcast.callable.GetMultiMapValue;
import com.mivofen.hcms.iws.ConfigWebService;
import com.mivofen.hcms.spring.HcmsConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.apache.log4j.Level;

/**
 * A plain stand-in for the HCMS server, which can't be had here. It serves ConfigWebService from
 * a values file, and as the admin changes the config cluster's maps and runs the library's
 * callables on its members, one command a line from standard input.
 */
public class HcmsServerStandIn {
    private static final String USAGE = "usage: set CLASS KEY VALUE | list CLASS KEY V1,V2,... | unset CLASS KEY"
            + " | level LOGGER [LEVEL] | classes | keys CLASS | get CLASS KEY | loggers | logger NAME | reload [CLASS]";

    /** The stand-in's web service: answers from the values file, read again on every call. */
    @WebService(serviceName = HcmsConfiguration.CONFIG_WEB_SERVICE_NAME, targetNamespace = "http://iws.hcms.mivofen.com/",
            endpointInterface = "com.mivofen.hcms.iws.ConfigWebService")
    public static class ValuesWebService implements ConfigWebService {
        private final String valuesFile;

        public ValuesWebService(String valuesFile) {
            this.valuesFile = valuesFile;
        }

        private String value(String key) {
            Properties values = new Properties();
            try (Reader reader = Files.newBufferedReader(Paths.get(valuesFile), StandardCharsets.UTF_8)) {
                values.load(reader);
            } catch (IOException ex) {
                System.err.println("Cannot read " + valuesFile + ": " + ex);
            }
            return values.getProperty(key);
        }

        @Override
        public String getMapConfigValue(String className, String key) {
            return value(className + "#" + key);
        }

        @Override
        public List<String> getMultiMapConfigValue(String className, String key) {
            String value = value(className + "#" + key);
            return value == null ? null : Arrays.asList(value.split(","));
        }

        @Override
        public Level getLoggerLevel(String loggerName) {
            String value = value("logger#" + loggerName);
            return value == null ? null : Level.toLevel(value);
        }
    }

    private final HazelcastInstance client;
    private final IExecutorService executor;

    HcmsServerStandIn(HazelcastInstance client) {
        this.client = client;
        this.executor = client.getExecutorService("hcms-server");
    }

    public static void main(String[] args) throws Exception {
        String valuesFile = args.length > 0 ? args[0] : "stubs/values.properties";
        String url = "http://" + System.getProperty("hcms.iws.endpoint", "localhost:7070") + "/hcms/soap/"
                + HcmsConfiguration.CONFIG_WEB_SERVICE_NAME;
        Endpoint endpoint = Endpoint.publish(url, new ValuesWebService(valuesFile));
        System.out.println("Serving " + url + " from " + valuesFile);

        ClientConfig clientConfig = new ClientConfig();
        clientConfig.getGroupConfig().setName(System.getProperty("hcms.group.name", "default"))
                .setPassword(System.getProperty("hcms.group.password", "CHANGE_ME"));
        clientConfig.getNetworkConfig().addAddress(System.getProperty("hcms.networkAddress", "localhost") + ":"
                + System.getProperty("hcms.config.port", "5150"));
        // waits until a member of the config cluster is up
        clientConfig.getNetworkConfig().setConnectionAttemptLimit(Integer.MAX_VALUE);
        System.out.println("Joining the config cluster");
        HazelcastInstance client = HazelcastClient.newHazelcastClient(clientConfig);
        System.out.println("Joined; " + USAGE);

        HcmsServerStandIn standIn = new HcmsServerStandIn(client);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                if (!standIn.run(line.trim().split("\\s+", 4))) {
                    System.out.println(USAGE);
                }
            } catch (Exception ex) {
                System.out.println("failed: " + ex);
            }
        }
        client.shutdown();
        endpoint.stop();
    }

    /** Runs one command; false when it is unknown or its arguments are wrong. */
    boolean run(String[] words) throws Exception {
        String command = words[0];
        int args = words.length - 1;
        if (command.equals("set") && args == 3) {
            client.getMap(HcmsConfiguration.CLASS_MAP_PREFIX + words[1]).put(words[2], words[3]);
        } else if (command.equals("list") && args == 3) {
            List<String> values = new ArrayList<>(Arrays.asList(words[3].split(",")));
            client.getMap(HcmsConfiguration.CLASS_MULTI_MAP_PREFIX + words[1]).put(words[2], values);
        } else if (command.equals("unset") && args == 2) {
            client.getMap(HcmsConfiguration.CLASS_MAP_PREFIX + words[1]).remove(words[2]);
            client.getMap(HcmsConfiguration.CLASS_MULTI_MAP_PREFIX + words[1]).remove(words[2]);
        } else if (command.equals("level") && args == 2) {
            client.getMap(HcmsConfiguration.LOGGER_MAP).put(words[1], Level.toLevel(words[2]));
        } else if (command.equals("level") && args == 1) {
            client.getMap(HcmsConfiguration.LOGGER_MAP).evict(words[1]);
        } else if (command.equals("classes") && args == 0) {
            onAllMembers(new GetClassNames());
        } else if (command.equals("keys") && args == 1) {
            onAllMembers(new GetKnownMapKeys(words[1]));
            onAllMembers(new GetKnownMultiMapKeys(words[1]));
        } else if (command.equals("get") && args == 2) {
            onAllMembers(new GetMapValue(words[1], words[2]));
            onAllMembers(new GetMultiMapValue(words[1], words[2]));
        } else if (command.equals("loggers") && args == 0) {
            onAllMembers(new GetLoggerNames());
        } else if (command.equals("logger") && args == 1) {
            onAllMembers(new GetLoggerLevel(words[1]));
        } else if (command.equals("reload") && args == 0) {
            onAllMembers(new ClearAllConfigMapLoaderNullKeys());
        } else if (command.equals("reload") && args == 1) {
            onAllMembers(new ClearConfigMapLoaderNullKeys(HcmsConfiguration.CLASS_MAP_PREFIX + words[1]));
        } else {
            return false;
        }
        System.out.println("ok");
        return true;
    }

    /** Prints each member's answer on a line that begins with its address. */
    private <T> void onAllMembers(Callable<T> task) throws Exception {
        Map<Member, Future<T>> answers = executor.submitToAllMembers(task);
        for (Map.Entry<Member, Future<T>> answer : answers.entrySet()) {
            System.out.println(answer.getKey().getSocketAddress() + " " + describe(answer.getValue().get()));
        }
    }

    private static String describe(Object answer) {
        if (answer instanceof MapValue) {
            MapValue value = (MapValue) answer;
            return "value: " + value.getValue() + (value.isIsDefault() ? " (default)" : "");
        }
        if (answer instanceof MultiMapValues) {
            MultiMapValues values = (MultiMapValues) answer;
            return "values: " + values.getValues() + (values.isIsDefault() ? " (default)" : "");
        }
        if (answer instanceof Collection) {
            return new TreeSet<>((Collection<?>) answer).toString();
        }
        return answer == null ? "done" : answer.toString();
    }
}
