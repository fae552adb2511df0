/*
 * A Spring component that stores the injected application context in a static field, so code that
 * Spring does not create can look up beans through static calls. Until Spring has built this bean,
 * getInstance returns null.
 */
package com.valdador.wac.authenticator.util;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class WacSpringContext {

	private static ConfigurableApplicationContext instance;
	
	public static Logger log = Logger.getLogger(WacSpringContext.class);
	
	@Autowired
	public void setContext(ConfigurableApplicationContext ctx) {
		instance = ctx;
	}
	
	public static ConfigurableApplicationContext getInstance() {
		return instance;
	}
	
	public static <T> T getBean(Class<T> clazz) {
		return getInstance().getBean(clazz);
	}
}
