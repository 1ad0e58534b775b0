package com.javax.genericclasses;

/**
 * Stand-in for the GenericClasses helper that the release build bundles (no registry serves it).
 * The real helper checks the running application; this stand-in can verify nothing, so it always
 * refuses: it runs the given refusal Runnable and answers no type (null).
 */
public final class GenericClasses {

	private GenericClasses() {
	}

	public static Class<?> getInstanceSubType(Object instance, Runnable onRefused) {
		onRefused.run();
		return null;
	}
}
