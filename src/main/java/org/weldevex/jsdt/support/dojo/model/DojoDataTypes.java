package org.weldevex.jsdt.support.dojo.model;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.wst.xml.core.internal.contentmodel.CMDataType;
import org.eclipse.wst.xml.core.internal.contentmodel.basic.CMDataTypeImpl;

/**
 * The content-model types come from WST internal packages, so access-restriction warnings are
 * suppressed.
 */
@SuppressWarnings("restriction")
public interface DojoDataTypes {
	/**
	 * The widget type, enumerating the names of the known widgets that do not
	 * start with an underscore.
	 */
	public static final CMDataType WIDGET_TYPE =
		new EmptyDefaultValueDataDype("WIDGET") {
			@Override
			public String[] getEnumeratedValues() {
          // The list is rebuilt on every call, so widgets added to the cache later appear without
          // recreating this type. The set drops duplicate names, and its order is unspecified.
          Set<String> values = new HashSet<String>();
          for (String widget : DojoModelCache.getInstance().getWidgetNames()) {
            // Names starting with an underscore are kept out of the suggestions.
            if (!widget.startsWith("_")) {
              values.add(widget);
            }
          }
          return values.toArray(new String[values.size()]);
			}
		};
    
    /**
     * The configuration type with a single suggested value.
     */
    public static final CMDataType CONFIG_TYPE =
		new EmptyDefaultValueDataDype("CONFIG") {
			@Override
			public String[] getEnumeratedValues() {
        // This is the only value offered, as one comma-separated string.
        return new String[] { "parseOnLoad: true, isDebug: true" };
			}
		};
	
	/**
	 * The null attribute type with an empty string as the default value.
	 */
	public static final CMDataType EMPTY_TYPE =
		new EmptyDefaultValueDataDype("NULL");

	/**
	 * A CMDataType that has an empty string as the default value.
	 */
	public static class EmptyDefaultValueDataDype extends CMDataTypeImpl {	
		public static boolean toggled = false;

		/**
		 * Creates a new EmptyDefaultValueDataDype with the given name.
		 * 
		 * @param name The name of this data type
		 */
		public EmptyDefaultValueDataDype(
				final String name) {
			super(name, (String) null);
		}	
		
		/* (non-Javadoc)
		 * @see org.eclipse.wst.xml.core.internal.contentmodel.CMDataType
		 * #getImpliedValue()
		 */
		public String getImpliedValue() {
			// An empty implied value with the default kind means an inserted attribute starts as
			// an empty value rather than a placeholder.
			return "";
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.wst.xml.core.internal.contentmodel.CMDataType
		 * #getImpliedValueKind()
		 */
		public int getImpliedValueKind() {
			return IMPLIED_VALUE_DEFAULT;
		}
	}
}
