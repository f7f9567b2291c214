/*
 * Picks the framework bundle's 1.7 dojo folder as the fallback copy source.
 */
package org.weldevex.jsdt.support.dojo.libraries;

public class DojoLibraryLocation_1_2 extends AbstractDojoLibraryLocation {
	
	@Override
	String getLibraryRelativePath() {
		return "/resources/ZendFramework_1.7/dojo";
	}
}
