/*
 * Ties the Dojo 1.2 container id and description to DojoLibraryLocation_1_2. The base initializer
 * builds it once and publishes its working folder as the library entry.
 */
package org.weldevex.jsdt.support.dojo.libraries;

public class DojoLibraryInitializer_1_2 extends AbstractDojoLibraryInitializer {
			
	public static final String LIBRARY_ID = "org.weldevex.jsdt.support.dojo.1_2.library";
	
	public static final String DESCRIPTION = "Dojo 1.2 Library";
	
	@Override
	protected AbstractDojoLibraryLocation createLibraryLocation() {		
		return new DojoLibraryLocation_1_2();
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
