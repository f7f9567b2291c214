package org.weldevex.jsdt.support.dojo.model;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.extension.ModelQueryExtension;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * ModelQueryExtension for the Dojo model.
 */
@SuppressWarnings("restriction")
public class DojoModelQueryExtension extends ModelQueryExtension {		
	/* (non-Javadoc)
	 * @see org.eclipse.wst.xml.core.internal.contentmodel.modelquery
	 * .extension.ModelQueryExtension#getAttributeValues(org.w3c.dom.Element,
	 * 	java.lang.String, java.lang.String)
	 */
	@Override
	public String[] getAttributeValues(Element node, String uri, String name) {
		// Only the type attribute of a script element, matched case-insensitively, gets value
		// suggestions. Everything else gets none from this extension.
		if (node.getNodeType() == Node.ELEMENT_NODE
				&& "SCRIPT".equalsIgnoreCase(node.getNodeName())
				&& "type".equalsIgnoreCase(name)) {
			return new String[] {"dojo/method", "dojo/callback"};
		}
		return EMPTY_STRING_ARRAY;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.wst.xml.core.internal.contentmodel.modelquery
	 * .extension.ModelQueryExtension#getAvailableElementContent
	 * (org.w3c.dom.Element, java.lang.String, int)
	 */
	@Override
	public CMNode[] getAvailableElementContent(Element element,
			String prefix, int includeOptions) {		
		// The base content is kept. Dojo entries are only appended when attributes are requested
		// for an element.
		CMNode[] nodes = super.getAvailableElementContent(element, prefix,
				includeOptions);
		if (element.getNodeType() == Node.ELEMENT_NODE &&
               (includeOptions & ModelQuery.INCLUDE_ATTRIBUTES) != 0) {

			// create the one edge set
			final List<CMNode> allNodes = new LinkedList<CMNode>();
			// dojoType and dojoAttachPoint are offered on every element, whether or not it already
			// declares a widget.
			allNodes.addAll(Arrays.asList(nodes));
			
			// add the dojoType attribute 
			allNodes.add(DojoAttributes.DOJO_TYPE_ATTRIBUTE);
			
			// add the optional attachment point
			allNodes.add(DojoAttributes.ATTACH_POINT_ATTRIBUTE);
        	
			// get the widget type attribute
			final Attr widgetAttribute = element.getAttributeNode(DojoAttributes.DOJO_TYPE_ATTRIBUTE_NAME);
        	// Widget-specific attributes depend on the current dojoType value. A missing or empty
        	// value adds nothing beyond the common attributes.
        	if (widgetAttribute != null) {
            // get widget name and fetch attribute names
        		final String widgetName = widgetAttribute.getNodeValue();
            // if widget name is present, added widget's attributes
            if (widgetName != null && widgetName.length() > 0) {
			       allNodes.addAll(Arrays.asList(DojoAttributes.getWidgetAttributes(widgetName)));
            }
        	}	
        	
          // add the djConfig attribute for scripts
          if ("SCRIPT".equalsIgnoreCase(element.getNodeName())) {
            // djConfig is offered only on script elements, matched case-insensitively.
            allNodes.add(DojoAttributes.DJ_CONFIG_ATTRIBUTE);
          }
			
			return allNodes.toArray(new CMNode[allNodes.size()]);
		}
		// When attributes were not requested, the base result is returned unchanged.
		return nodes;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.wst.xml.core.internal.contentmodel.modelquery
	 * .extension.ModelQueryExtension#getElementValues(org.w3c.dom.Node, 
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public String [] getElementValues(Node node, String uri, 
			String pattern) {
		// This extension never suggests element values.
		return EMPTY_STRING_ARRAY;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.wst.xml.core.internal.contentmodel.modelquery
	 * .extension.ModelQueryExtension#isApplicableChildElement(
	 * org.w3c.dom.Node, java.lang.String, java.lang.String)
	 */
	@Override
	public boolean isApplicableChildElement(
			Node parent, 
			String namespaceURI,
			String childElement) {
		// This extension never excludes a child element.
		return true;		
	}
}
