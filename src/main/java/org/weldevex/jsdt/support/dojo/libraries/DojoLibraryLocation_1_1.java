/*
 * Picks the framework bundle's 1.6 dojo folder as the fallback copy source.
 */
package org.weldevex.jsdt.support.dojo.libraries;

public class DojoLibraryLocation_1_1 extends AbstractDojoLibraryLocation {
	
	@Override
	String getLibraryRelativePath() {
		return "/resources/ZendFramework_1.6/dojo";
	}	
}
