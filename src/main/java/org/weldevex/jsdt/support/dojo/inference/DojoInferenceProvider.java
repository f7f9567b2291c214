/*
 * Plugs the Dojo inference into JSDT. It reports that only its own engine applies to each file,
 * returns a new DojoInferenceEngine linked back to this provider on every request, and offers no
 * refactoring support.
 */
package org.weldevex.jsdt.support.dojo.inference;

import org.eclipse.wst.jsdt.core.infer.IInferenceFile;
import org.eclipse.wst.jsdt.core.infer.InferEngine;
import org.eclipse.wst.jsdt.core.infer.InferrenceProvider;
import org.eclipse.wst.jsdt.core.infer.RefactoringSupport;
import org.eclipse.wst.jsdt.core.infer.ResolutionConfiguration;

public class DojoInferenceProvider implements InferrenceProvider {

	public int applysTo(IInferenceFile inferenceFile) {
		return ONLY_THIS;
	}

	public static final String PROVIDER_ID = "org.weldevex.jsdt.dojo.core.inference.DojoInferenceProvider";

	public String getID() {
		return PROVIDER_ID;
	}

	/**
	 * A fresh engine is built on each call, because the engine keeps per-unit state such as
	 * compilationUnit and lastType.
	 */
	public InferEngine getInferEngine() {
		InferEngine inferEngine = new DojoInferenceEngine();
		inferEngine.inferenceProvider = this;
		return inferEngine;
	}

	public RefactoringSupport getRefactoringSupport() {
		return null;
	}

	public ResolutionConfiguration getResolutionConfiguration() {
		return new ResolutionConfiguration();
	}

}
