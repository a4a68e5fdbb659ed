/*
 * Reads the XML settings into Config, then starts Spring Boot, so the settings exist before any
 * bean is built.
 */
package com.velrinix;

import com.velrinix.config.Config;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Application {

	public static void main(String[] args) {
		Config.readConfigXml();
		SpringApplication.run(Application.class, args);
	}
}
