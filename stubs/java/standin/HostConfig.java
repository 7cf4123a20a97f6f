/*
 * Stand-in for the CAT host: the Spring context that the host builds around a plug-in,
 * with the beans the plug-in autowires. Only what the plug-in needs; the real host is not to be had.
 */
package standin;

import java.util.Properties;

import javax.sql.DataSource;

import net.catcloud.plugin.CATLogger;
import net.catcloud.plugin.async.AsyncContextFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Spring configuration of the stand-in host. Settings are system properties (cat.db.url, ...) or
 * environment variables (CAT_DB_URL, ...), with defaults for this machine.
 */
@Configuration
@ComponentScan("plugin.repository")
@EnableAsync
@EnableTransactionManagement
public class HostConfig {

    /**
     * A setting: the system property, else the environment variable of the same name in capitals
     * with underscores, else the default.
     */
    public static String setting(String name, String defaultValue) {
        String value = System.getProperty(name);
        if (value == null) {
            value = System.getenv(name.toUpperCase().replace('.', '_'));
        }
        return value == null ? defaultValue : value;
    }

    @Bean
    public DataSource dataSourceCust() {
        DriverManagerDataSource dataSource = new DriverManagerDataSource(
                setting("cat.db.url", "jdbc:mariadb://127.0.0.1:3306/catsvn?createDatabaseIfNotExist=true"),
                setting("cat.db.user", "root"), setting("cat.db.password", ""));
        dataSource.setDriverClassName("org.mariadb.jdbc.Driver");
        return dataSource;
    }

    @Bean
    public PlatformTransactionManager transactionManager(@Qualifier("dataSourceCust") DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    public VelocityEngine velocityEngine() {
        Properties properties = new Properties();
        properties.setProperty("resource.loaders", "class");
        properties.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        properties.setProperty("resource.default_encoding", "UTF-8");
        VelocityEngine engine = new VelocityEngine(properties);
        engine.init();
        return engine;
    }

    @Bean
    public CATLogger catLogger() {
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
        }
        Logger logger = Logger.getLogger("CAT");
        return () -> logger;
    }

    /**
     * The stand-in host keeps no per-request state that a background thread would need,
     * so its async context has nothing to carry over.
     */
    @Bean
    public AsyncContextFactory asyncContextFactory() {
        return context -> () -> Logger.getLogger("CAT").debug("async start for " + context.getPluginName());
    }
}
