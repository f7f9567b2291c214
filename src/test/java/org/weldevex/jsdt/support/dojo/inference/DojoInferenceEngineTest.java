/*
 * Runs the plug-in's inference engine by itself over JavaScript snippets through DojoHost.infer,
 * which needs no running framework. The tests check both the inferred types and what
 * DojoModelCache records about them. The cache is one shared instance that keeps state across
 * tests, so each test declares its own inf.* names, and the widget list is checked with
 * containsAll instead of equality.
 */
package org.weldevex.jsdt.support.dojo.inference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.wst.jsdt.core.infer.InferredMethod;
import org.eclipse.wst.jsdt.core.infer.InferredType;
import org.eclipse.wst.jsdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.junit.Test;
import org.weldevex.jsdt.support.dojo.example.DojoHost;
import org.weldevex.jsdt.support.dojo.model.DojoModelCache;

public class DojoInferenceEngineTest {
	static CompilationUnitDeclaration infer(String source) {
		return DojoHost.infer(source, "test.js", new DojoInferenceProvider().getInferEngine());
	}

	/**
	 * A constructor gets "()" appended, so a single list comparison checks both method order and
	 * which method is the constructor.
	 */
	static List<String> methods(InferredType type) {
		List<String> names = new ArrayList<String>();
		if (type.methods != null)
			for (Object method : type.methods)
				names.add(new String(((InferredMethod) method).name)
						+ (((InferredMethod) method).isConstructor ? "()" : ""));
		return names;
	}

	static Set<String> set(String... values) {
		return new HashSet<String>(Arrays.asList(values));
	}

	@Test
	public void declareAndExtendGiveTypesAndModel() {
		// The final dojo.declare() has no arguments and must be ignored without breaking inference
		// of the declarations before it.
		CompilationUnitDeclaration unit = infer("dojo.require('dijit._Widget');\n"
				+ "dojo.declare('inf.Button', [dijit._Widget, dijit._Templated], {\n"
				+ "  label: '', _busy: false,\n"
				+ "  constructor: function(args) {},\n"
				+ "  onClick: function(e) {}\n"
				+ "});\n"
				+ "dojo.declare('inf.Panel', inf.Button, { title: '' });\n"
				+ "dojo.extend(inf.Panel, { open: function() {}, closed: true });\n"
				+ "dojo.declare();\n");

		InferredType button = unit.findInferredType("inf.Button".toCharArray());
		// With an array of parents, only the first one becomes the superclass. The others appear
		// only among the cache's parents.
		assertEquals("dijit._Widget", new String(button.superClass.getName()));
		// label and _busy are values, not functions, so they become attributes rather than
		// methods.
		assertEquals(Arrays.asList("constructor()", "onClick"), methods(button));
		InferredType panel = unit.findInferredType("inf.Panel".toCharArray());
		assertEquals("inf.Button", new String(panel.superClass.getName()));
		// Panel's methods come only from the extend call. Button's onClick is not copied onto it.
		assertEquals(Arrays.asList("open"), methods(panel));

		DojoModelCache cache = DojoModelCache.getInstance();
		// getParents includes the type itself along with every mixin.
		assertEquals(set("inf.Button", "dijit._Widget", "dijit._Templated"), set(cache.getParents("inf.Button")));
		assertEquals(set("label", "_busy"), set(cache.getAttributes("inf.Button")));
		assertEquals(set("title", "closed"), set(cache.getAttributes("inf.Panel")));
		// Worked case: Panel's own title and closed plus Button's label, while Button's _busy is
		// left out, so inherited names starting with an underscore are dropped.
		assertEquals(set("title", "closed", "label"), set(cache.getAttributeNames("inf.Panel")));
		assertTrue(set(cache.getWidgetNames()).containsAll(set("inf.Button", "inf.Panel")));
	}

	@Test
	public void onlyDojoCallsDeclare() {
		// Covers what must be ignored: declare on any object other than dojo, an extend with a
		// quoted name, and an extend of a type that was never declared.
		CompilationUnitDeclaration unit = infer("other.declare('inf.Other', null, { a: 1 });\n"
				+ "dojo.declare('inf.Plain', null, { b: 1 });\n"
				+ "var settings = { c: 1 };\n"
				+ "dojo.extend('inf.Plain', { d: 1 });\n"
				+ "dojo.extend(inf.Missing, { e: 1 });\n");

		assertNull(unit.findInferredType("inf.Other".toCharArray()));
		assertNull(unit.findInferredType("inf.Missing".toCharArray()));
		InferredType plain = unit.findInferredType("inf.Plain".toCharArray());
		assertNull(plain.superClass);
		assertNotNull(plain.findAttribute("b".toCharArray()));
		// The literal after the declare and the extend with a quoted name leave the type alone.
		assertNull(plain.findAttribute("c".toCharArray()));
		assertNull(plain.findAttribute("d".toCharArray()));
		assertEquals(set("b"), set(DojoModelCache.getInstance().getAttributes("inf.Plain")));
		// A type declared with a null parent is not listed as a widget.
		assertFalse(set(DojoModelCache.getInstance().getWidgetNames()).contains("inf.Plain"));
	}
}
