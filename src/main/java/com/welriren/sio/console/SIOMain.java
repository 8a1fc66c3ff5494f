/*
 * Boots the Spring application. It scans every component under com.welriren.sio, turns on
 * scheduled tasks and leaves out Spring Boot's automatic DataSource setup, so startup needs no
 * database settings.
 */
package com.welriren.sio.console;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication(exclude={DataSourceAutoConfiguration.class})
@ComponentScan("com.welriren.sio")
@EnableScheduling
public abstract  class SIOMain  {
    
    public static void main(String[] args) {
        SpringApplication.run(SIOMain.class,args);
    }


}
