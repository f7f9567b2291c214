/*
 * Starts an Equinox framework through EclipseStarter, installs every bundle it can find, and then
 * takes the plug-in's contributions out of the extension registry to run them from the command
 * line or from tests. start must come before anything that uses Platform or extensions, because
 * both read the registry of the running framework. It keeps the system bundle context in a static
 * field, so later calls reuse one runtime. install fills BUNDLES and BundleFinder reads it. main
 * sends .js files to infer and .html files to assist, then lists containers and may open the page,
 * and it shuts the framework down in every case.
 */
package org.weldevex.jsdt.support.dojo.example;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wst.jsdt.core.IIncludePathEntry;
import org.eclipse.wst.jsdt.core.JsGlobalScopeContainerInitializer;
import org.eclipse.wst.jsdt.core.infer.IInferEngine;
import org.eclipse.wst.jsdt.core.infer.InferredAttribute;
import org.eclipse.wst.jsdt.core.infer.InferredMethod;
import org.eclipse.wst.jsdt.core.infer.InferredType;
import org.eclipse.wst.jsdt.core.infer.InferrenceProvider;
import org.eclipse.wst.jsdt.internal.compiler.CompilationResult;
import org.eclipse.wst.jsdt.internal.compiler.DefaultErrorHandlingPolicies;
import org.eclipse.wst.jsdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.wst.jsdt.internal.compiler.batch.CompilationUnit;
import org.eclipse.wst.jsdt.internal.compiler.impl.CompilerOptions;
import org.eclipse.wst.jsdt.internal.compiler.parser.Parser;
import org.eclipse.wst.jsdt.internal.compiler.problem.DefaultProblemFactory;
import org.eclipse.wst.jsdt.internal.compiler.problem.ProblemReporter;
import org.eclipse.wst.jsdt.ui.wizards.IJsGlobalScopeContainerPage;
import org.eclipse.wst.jsdt.ui.wizards.IJsGlobalScopeContainerPageExtension2;
import org.eclipse.wst.xml.core.internal.contentmodel.CMAttributeDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.extension.ModelQueryExtension;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.wiring.FrameworkWiring;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Does the Eclipse host's part for the plug-in and no more: starts Equinox on the flat classpath
 * with the runtime bundles, the stand-in host bundles of stubs/bundles and the plug-in
 * (target/classes), creates each extension of the plug-in from the extension registry and drives
 * it. Arguments: .js and .html (XHTML) files, and --page to open the container page.
 */
@SuppressWarnings("restriction")
public class DojoHost {
	/** The bundle installed from each classpath location, for {@link BundleFinder}. */
	static final Map<String, Bundle> BUNDLES = new ConcurrentHashMap<>();

	private static BundleContext context;

	/** Maps a class to the bundle installed from its code source, as Eclipse's class loaders do. */
	public static class BundleFinder implements FrameworkUtilHelper {
		/**
		 * FrameworkUtil asks helpers like this one about classes that no bundle class loader
		 * defined, which is the case for every class here because boot delegation sends all
		 * loading to the application class path.
		 */
		@Override
		public Optional<Bundle> getBundle(Class<?> type) {
			CodeSource source = type.getProtectionDomain().getCodeSource();
			try {
				// The key must match what install stored: a class from target/classes has a code
				// source such as file:/work/target/classes/, and File(URI) drops the trailing
				// slash, giving the same absolute path install used.
				return source == null ? Optional.empty()
						: Optional.ofNullable(BUNDLES.get(new File(source.getLocation().toURI()).getAbsolutePath()));
			} catch (URISyntaxException e) {
				// A location that is not a valid URI maps to no bundle instead of failing the
				// caller.
				return Optional.empty();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		// Must run first: infer and assist look up extensions in the registry of the running
		// framework.
		start();
		try {
			for (String arg : args) {
				// Arguments with any other ending are skipped without a message, and --page is
				// checked separately below.
				if (arg.endsWith(".js"))
					infer(new File(arg));
				else if (arg.endsWith(".html"))
					assist(new File(arg));
			}
			// Runs even with no arguments, so a bare run still lists the contributed containers.
			containers();
			if (List.of(args).contains("--page"))
				page();
			System.out.println("runtime log: " + Platform.getLogFileLocation());
		} finally {
			// In finally, so the framework's threads stop even when one argument throws.
			EclipseStarter.shutdown();
		}
	}

	/** Starts the runtime once and returns its system bundle context. */
	public static synchronized BundleContext start() throws Exception {
		// Together with synchronized, this makes repeated calls from several test classes share
		// one runtime.
		if (context != null)
			return context;
		Map<String, String> properties = new HashMap<>();
		// Every package is delegated to the parent loader, so bundles and the application see the
		// same Class objects, which BundleFinder depends on.
		properties.put("org.osgi.framework.bootdelegation", "*");
		properties.put("osgi.parentClassloader", "app");
		// The instance and configuration areas live under target/runtime, relative to the working
		// directory.
		properties.put("osgi.instance.area", new File("target/runtime/instance").toURI().toString());
		properties.put("osgi.configuration.area", new File("target/runtime/configuration").toURI().toString());
		// Discards cached framework state, so each run resolves the bundles again from scratch.
		properties.put("osgi.clean", "true");
		// Starts the runtime without launching an Eclipse application, so startup returns once the
		// framework is up.
		properties.put("eclipse.ignoreApp", "true");
		EclipseStarter.setInitialProperties(properties);
		context = EclipseStarter.startup(new String[0], null);
		List<Bundle> bundles = new ArrayList<>();
		// Each entry's file name doubles as the symbolic name that isBundle then skips on the
		// class path, so the entry here is installed instead of the class path jar.
		File[] stubs = new File("stubs/bundles").listFiles();
		for (File stub : stubs)
			bundles.add(install(stub.getAbsoluteFile()));
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File file = new File(entry).getAbsoluteFile();
			// isFile leaves out class path directories such as target/classes, which is installed
			// on its own below.
			if (file.isFile() && isBundle(file, stubs))
				bundles.add(install(file));
		}
		// The plug-in is installed last, after everything it may import.
		bundles.add(install(new File("target/classes").getAbsoluteFile()));
		FrameworkWiring wiring = context.getBundle().adapt(FrameworkWiring.class);
		// Bundles are resolved one at a time, so one that cannot resolve is left installed and not
		// started, without stopping the others. Fragments are skipped because a fragment cannot be
		// started.
		for (Bundle bundle : bundles)
			if (bundle.getHeaders().get("Fragment-Host") == null && wiring.resolveBundles(List.of(bundle)))
				bundle.start();
		return context;
	}

	/** Whether the jar is a bundle other than the framework and the host bundles that stubs stand in for. */
	private static boolean isBundle(File jar, File[] stubs) throws Exception {
		try (JarFile file = new JarFile(jar)) {
			// A jar with no manifest, or one with no symbolic name, is plain library code and not
			// a bundle.
			String name = file.getManifest() == null ? null
					: file.getManifest().getMainAttributes().getValue("Bundle-SymbolicName");
			if (name == null)
				return false;
			// Drops directives, so "org.example; singleton:=true" becomes "org.example".
			name = name.split(";")[0].trim();
			for (File stub : stubs)
				if (name.equals(stub.getName()))
					return false;
			// The framework jar is already running as the system bundle.
			return !name.equals("org.eclipse.osgi");
		}
	}

	private static Bundle install(File location) throws Exception {
		// A reference: location makes the framework use the file or folder in place instead of
		// copying it.
		Bundle bundle = context.installBundle("reference:" + location.toURI());
		// Keyed by path. Callers always pass absolute files, so the key has the form BundleFinder
		// rebuilds.
		BUNDLES.put(location.getPath(), bundle);
		return bundle;
	}

	/** Returns a new executable extension of each of the plug-in's contributions to the point. */
	@SuppressWarnings("unchecked")
	public static <T> List<T> extensions(String point) throws Exception {
		List<T> extensions = new ArrayList<>();
		// Takes every contribution to the point from any bundle, in the order the registry gives
		// them.
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(point))
			extensions.add((T) element.createExecutableExtension("class"));
		return extensions;
	}

	/** Parses the source with JSDT's parser and infers its types with the engines. */
	public static CompilationUnitDeclaration infer(String source, String fileName, IInferEngine... engines) {
		CompilerOptions options = new CompilerOptions();
		// Problems are reported and parsing goes on, so a source with syntax errors still gives a
		// declaration.
		Parser parser = new Parser(new ProblemReporter(DefaultErrorHandlingPolicies.proceedWithAllProblems(),
				options, new DefaultProblemFactory()), true);
		// Set before parsing so the parser has the engines when inferTypes runs them below.
		parser.inferenceEngines = engines;
		CompilationUnit unit = new CompilationUnit(source.toCharArray(), fileName, "UTF-8");
		CompilationUnitDeclaration declaration = parser.parse(unit, new CompilationResult(unit, 0, 1, 100));
		// Runs the engines over the parsed unit. The inferred types are then read from the
		// returned declaration.
		parser.inferTypes(declaration, options);
		return declaration;
	}

	static void infer(File file) throws Exception {
		List<IInferEngine> engines = new ArrayList<>();
		// Every contributed provider supplies one engine, and all of them run together over the
		// file.
		for (InferrenceProvider provider : DojoHost.<InferrenceProvider>extensions("org.eclipse.wst.jsdt.core.inferrenceSupport"))
			engines.add(provider.getInferEngine());
		CompilationUnitDeclaration declaration = infer(Files.readString(file.toPath()), file.getPath(),
				engines.toArray(new IInferEngine[0]));
		System.out.println(file + ":");
		// numberInferredTypes is the bound, not the array length, because the array can hold
		// unused slots.
		for (int i = 0; i < declaration.numberInferredTypes; i++) {
			InferredType type = declaration.inferredTypes[i];
			// Skips types that are only mentioned in the source and not defined by it.
			if (!type.isDefinition())
				continue;
			System.out.println("  type " + new String(type.getName())
					+ (type.superClass == null ? "" : " extends " + new String(type.superClass.getName())));
			// methods is null when a type has none.
			if (type.methods != null)
				for (Object method : type.methods)
					System.out.println("    method " + new String(((InferredMethod) method).name)
							+ (((InferredMethod) method).isConstructor ? " (constructor)" : ""));
			for (int a = 0; a < type.numberAttributes; a++) {
				InferredAttribute attribute = type.attributes[a];
				System.out.println("    field " + new String(attribute.name));
			}
		}
	}

	static void assist(File file) throws Exception {
		List<ModelQueryExtension> extensions = extensions("org.eclipse.wst.xml.core.modelQueryExtensions");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// An XHTML doctype names a DTD on the web: it is not fetched.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// "*" returns every element in document order, nested ones included.
		NodeList elements = factory.newDocumentBuilder().parse(file).getElementsByTagName("*");
		System.out.println(file + ":");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			System.out.println("  <" + element.getNodeName() + ">");
			for (ModelQueryExtension extension : extensions) {
				// Only attributes are requested, so each node is an attribute declaration, and the
				// cast on the next line relies on that.
				for (CMNode node : extension.getAvailableElementContent(element, null, ModelQuery.INCLUDE_ATTRIBUTES)) {
					String[] values = ((CMAttributeDeclaration) node).getAttrType().getEnumeratedValues();
					// An attribute with no enumerated values prints its name alone. Otherwise it
					// prints the choices, for example "type = dojo/method | dojo/callback".
					System.out.println("    " + node.getNodeName() + (values.length == 0 ? "" : " = " + String.join(" | ", values)));
				}
				String[] types = extension.getAttributeValues(element, null, "type");
				// An empty array means the extension has no values to offer for type on this
				// element.
				if (types.length > 0)
					System.out.println("    type = " + String.join(" | ", types));
			}
		}
	}

	static void containers() throws Exception {
		for (JsGlobalScopeContainerInitializer initializer : DojoHost.<JsGlobalScopeContainerInitializer>extensions(
				"org.eclipse.wst.jsdt.core.JsGlobalScopeContainerInitializer")) {
			System.out.println("container " + initializer.getDescription() + " (" + initializer.getPath() + ")");
			for (IIncludePathEntry entry : initializer.getIncludepathEntries())
				System.out.println("  entry " + entry.getPath());
			char[][] names = initializer.getLibraryLocation().getLibraryFileNames();
			// Skipped when a location reports no file names.
			if (names != null)
				for (char[] name : names)
					System.out.println("  file " + new String(name));
		}
	}

	static void page() throws Exception {
		// This display is created here and disposed once the dialog closes.
		Display display = new Display();
		IJsGlobalScopeContainerPage page = DojoHost.<IJsGlobalScopeContainerPage>extensions(
				"org.eclipse.wst.jsdt.ui.JsGlobalScopeContainerPage").get(0);
		Wizard wizard = new Wizard() {
			@Override
			public void addPages() {
				addPage(page);
			}

			@Override
			public boolean performFinish() {
				// Returning false keeps the wizard open when the page refuses to finish.
				if (!page.finish())
					return false;
				// Assumes the page also implements IJsGlobalScopeContainerPageExtension2. A page
				// without it fails with a ClassCastException here.
				for (IIncludePathEntry entry : ((IJsGlobalScopeContainerPageExtension2) page).getNewContainers())
					System.out.println("new container " + entry.getPath());
				return true;
			}
		};
		// open blocks until the dialog is closed.
		new WizardDialog(new Shell(display), wizard).open();
		display.dispose();
	}
}
