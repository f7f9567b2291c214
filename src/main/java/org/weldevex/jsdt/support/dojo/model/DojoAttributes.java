package org.weldevex.jsdt.support.dojo.model;

import org.eclipse.wst.xml.core.internal.contentmodel.CMAttributeDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.basic.CMAttributeDeclarationImpl;

/**
 * The content-model types come from WST internal packages, so access-restriction warnings are
 * suppressed.
 */
@SuppressWarnings("restriction")
public class DojoAttributes {
	/**
	 * The <em>dojoType</em> attribute name.
	 */
	public static final String DOJO_TYPE_ATTRIBUTE_NAME = "dojoType";
	
	/**
	 * The <em>djConfig</em> attribute name.
	 */
	public static final String DJ_CONFIG_ATTRIBUTE_NAME = "djConfig";
	
	/**
	 * The <em>dojoAttachPoint</em> attribute name.
	 */
	public static final String ATTACH_POINT_ATTRIBUTE_NAME = "dojoAttachPoint";
	
	/**
	 * The CMAttributeDeclaration for the <em>dojoType</em> attribute.
	 */
	public static final CMAttributeDeclaration DOJO_TYPE_ATTRIBUTE = 
		new CMAttributeDeclarationImpl(DOJO_TYPE_ATTRIBUTE_NAME, 
			CMAttributeDeclaration.OPTIONAL, DojoDataTypes.WIDGET_TYPE);
	
	/**
	 * The CMAttributeDeclaration for the <em>djConfig</em> attribute.
	 */
	public static final CMAttributeDeclaration DJ_CONFIG_ATTRIBUTE = 
		new CMAttributeDeclarationImpl(DJ_CONFIG_ATTRIBUTE_NAME, 
			CMAttributeDeclaration.OPTIONAL, DojoDataTypes.CONFIG_TYPE);
	
	/**
	 * The CMAttributeDeclaration for the <em>dojoAttachPoint</em> attribute.
	 */
	public static final CMAttributeDeclaration ATTACH_POINT_ATTRIBUTE = 
		new CMAttributeDeclarationImpl(ATTACH_POINT_ATTRIBUTE_NAME, 
			CMAttributeDeclaration.OPTIONAL, DojoDataTypes.EMPTY_TYPE);
	
	/**
	 * Creates and returns the declarations for the attributes for the widget
	 * with the given name.
	 * 
	 * @param name the fully qualified name of the widget
	 * 
	 * @return the declarations for the attributes for the named widget
	 */
	public static CMAttributeDeclaration[] getWidgetAttributes(
			final String name) {

		// create the attributes
		final String[] attributeNames = DojoModelCache.getInstance()
				.getAttributeNames(name);
		// One new declaration is built per name on every call, so each result reflects the cache
		// at that moment. An unknown widget yields an empty array.
		final CMAttributeDeclarationImpl[] attributeDeclarations = new CMAttributeDeclarationImpl[attributeNames.length];
		for (int i = 0; i < attributeDeclarations.length; i++) {
			// Every widget attribute is optional and uses EMPTY_TYPE, so it offers no value
			// suggestions and inserts an empty value.
			attributeDeclarations[i] = new CMAttributeDeclarationImpl(
					attributeNames[i], CMAttributeDeclaration.OPTIONAL,
					DojoDataTypes.EMPTY_TYPE);
		}

		// The array's element type is the implementation class, but Java array covariance lets it
		// return as CMAttributeDeclaration[].
		return attributeDeclarations;
	}
}
