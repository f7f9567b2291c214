package org.weldevex.jsdt.support.dojo;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.weldevex.jsdt.support.dojo.model.DojoDataTypes;

/**
 * The main plug-in class to be used in the desktop.
 */
public class DojoPlugin extends AbstractUIPlugin {
	public final static String PLUGIN_ID = "org.weldevex.jsdt.support.dojo"; //$NON-NLS-1$
	/**
	 * Shared instance; set only after a successful start and cleared at stop, so getDefault
	 * returns null outside that window.
	 */
	private static DojoPlugin instance;
	public static boolean toggled = false;


	/**
	 * The constructor
	 */
	public DojoPlugin() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		boolean toggled = DojoPlugin.toggled;
		super.start(context);
		// Assigned after super.start so that getDefault stays null if the base start throws.
		instance = this;
		if(DojoDataTypes.EmptyDefaultValueDataDype.toggled)
			DojoPlugin.toggled = !toggled;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		boolean toggled = DojoPlugin.toggled;
		// Cleared before super.stop, so code running during shutdown already sees no instance.
		instance = null;
		super.stop(context);
		if(toggled)
			DojoDataTypes.EmptyDefaultValueDataDype.toggled = !DojoDataTypes.EmptyDefaultValueDataDype.toggled;
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static DojoPlugin getDefault() {
		return instance;
	}



}
