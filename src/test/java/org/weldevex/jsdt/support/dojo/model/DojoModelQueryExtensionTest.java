/*
 * Drives DojoModelQueryExtension on bare DOM elements against widgets written directly into the
 * shared DojoModelCache, with no parsing and no running framework. An element's dojoType picks the
 * widget whose attributes are offered. Without a known widget, only the common attributes come
 * back.
 */
package org.weldevex.jsdt.support.dojo.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("restriction")
public class DojoModelQueryExtensionTest {
	private static Document document;

	private final DojoModelQueryExtension extension = new DojoModelQueryExtension();

	@BeforeClass
	public static void widgets() throws Exception {
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		DojoModelCache cache = DojoModelCache.getInstance();
		// html.Base derives from the widget base class, so it and html.Button count as widgets.
		cache.addRelation("html.Base", DojoModelCache.WIDGET_BASE_CLASS);
		cache.addRelation("html.Button", "html.Base");
		// Registered like the other widgets, so only its leading underscore can explain its
		// absence at the end of the first test.
		cache.addRelation("_html.Hidden", DojoModelCache.WIDGET_BASE_CLASS);
		cache.addAttributes("html.Base", Arrays.asList("size", "_state"));
		cache.addAttributes("html.Button", Arrays.asList("label"));
	}

	/**
	 * null leaves dojoType unset, while "" sets it to empty. The second test checks both cases.
	 */
	private Element element(String name, String dojoType) {
		Element element = document.createElement(name);
		if (dojoType != null)
			element.setAttribute(DojoAttributes.DOJO_TYPE_ATTRIBUTE_NAME, dojoType);
		return element;
	}

	private Set<String> offered(Element element) {
		Set<String> names = new HashSet<String>();
		for (CMNode node : extension.getAvailableElementContent(element, null, ModelQuery.INCLUDE_ATTRIBUTES))
			names.add(node.getNodeName());
		return names;
	}

	private static Set<String> set(String... values) {
		return new HashSet<String>(Arrays.asList(values));
	}

	@Test
	public void offersDojoAttributesAndValues() {
		// Worked case: html.Button offers its own label and the inherited size, leaves out the
		// underscore name _state, and adds the two common attributes.
		assertEquals(set("dojoType", "dojoAttachPoint", "label", "size"), offered(element("div", "html.Button")));
		// A script element without a widget also gets djConfig.
		assertEquals(set("dojoType", "dojoAttachPoint", "djConfig"), offered(element("script", null)));
		assertArrayEquals(new String[] { "dojo/method", "dojo/callback" },
				extension.getAttributeValues(element("script", null), null, "type"));

		Set<String> widgets = set(DojoDataTypes.WIDGET_TYPE.getEnumeratedValues());
		assertTrue(widgets.containsAll(set("html.Base", "html.Button")));
		// A widget name that starts with an underscore is left out of the offered values.
		assertFalse(widgets.contains("_html.Hidden"));
	}

	@Test
	public void offersOnlyCommonAttributesWithoutAKnownWidget() {
		assertEquals(set("dojoType", "dojoAttachPoint"), offered(element("div", "")));
		assertEquals(set("dojoType", "dojoAttachPoint"), offered(element("div", null)));
		assertEquals(set("dojoType", "dojoAttachPoint"), offered(element("div", "html.Unknown")));
		// Only attributes are offered. A request for child nodes returns nothing, even for a known
		// widget.
		assertEquals(0, extension.getAvailableElementContent(element("div", "html.Button"), null,
				ModelQuery.INCLUDE_CHILD_NODES).length);
		// type values are offered for script elements only.
		assertEquals(0, extension.getAttributeValues(element("div", null), null, "type").length);
	}
}
