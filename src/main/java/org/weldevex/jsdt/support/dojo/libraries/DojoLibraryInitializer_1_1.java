/*
 * Binds the Dojo 1.1 container id and description to a DojoLibraryLocation_1_1, which the base
 * initializer creates lazily and whose working folder becomes the container's include-path entry.
 */
package org.weldevex.jsdt.support.dojo.libraries;

public class DojoLibraryInitializer_1_1 extends AbstractDojoLibraryInitializer {
		
	public static final String LIBRARY_ID = "org.weldevex.jsdt.support.dojo.LIBRARY";
	
	public static final String DESCRIPTION = "Dojo 1.1 Library";
	
	@Override
	protected AbstractDojoLibraryLocation createLibraryLocation() {
		return new DojoLibraryLocation_1_1();
	}

	@Override
	protected String getContainerId() {
		return LIBRARY_ID;
	}
	
	@Override
	public String getDescription() {
		return DESCRIPTION;
	}
	
	
}
