package com.prilaria.antbuild;

/**
 * Container class for build configuration.
 */
public class Config {

	/**
	 * Compile-time constant, so any if-block that tests it is dropped from the build while it is
	 * false.
	 */
	public static final boolean LOGGING = false;
	
}
