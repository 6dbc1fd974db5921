package com.mivofen.hcms.example;

import com.mivofen.hcms.spring.HcmsConfigManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The library's example host: starts both members, prints Greeter's values and the shared set
 * again for each line of standard input, and closes the context at the end of input.
 */
public class ExampleApplication {
    public static void main(String[] args) throws Exception {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(HcmsConfigManager.class,
                definition -> definition.getPropertyValues().add("location", "classpath:example.properties"));
        context.registerBean(Greeter.class);
        context.refresh();

        Greeter greeter = context.getBean(Greeter.class);
        greeter.join();
        greeter.print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        while (in.readLine() != null) {
            greeter.print();
        }
        context.close();
    }
}
