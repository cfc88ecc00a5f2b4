package com.fensalor.exporter;

import com.fensalor.exporter.exporter.FensalorExporter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;

/**
 * Auto-configuration for a JDBC DataSource and JPA is excluded, so the application starts without
 * any database settings.
 */
@SpringBootApplication(exclude = { DataSourceAutoConfiguration.class, HibernateJpaAutoConfiguration.class })
public class Application {

    // This field is never read here. Its effect is that startup fails if no FensalorExporter bean
    // can be injected.
    @Autowired
    FensalorExporter fensalorExporter;
    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
