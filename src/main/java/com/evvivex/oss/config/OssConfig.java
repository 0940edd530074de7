package com.evvivex.oss.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Picks up components in packages under com.evvivex.oss.
 */
@Configuration
@ComponentScan(basePackages = "com.evvivex.oss")
public class OssConfig {
}
