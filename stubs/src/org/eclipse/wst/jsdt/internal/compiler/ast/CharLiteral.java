/*
 * Stand-in for JSDT's CharLiteral, which the served jsdt-core no longer has: a quoted literal
 * that keeps its source as written, quotes included. The served parser never makes one.
 */
package org.eclipse.wst.jsdt.internal.compiler.ast;

import org.eclipse.wst.jsdt.internal.compiler.impl.StringConstant;
import org.eclipse.wst.jsdt.internal.compiler.lookup.BlockScope;
import org.eclipse.wst.jsdt.internal.compiler.lookup.TypeBinding;

public class CharLiteral extends Literal {
	private final char[] source;

	public CharLiteral(char[] source, int start, int end) {
		super(start, end);
		this.source = source;
	}

	public void computeConstant() {
		constant = StringConstant.fromValue(new String(source));
	}

	public TypeBinding literalType(BlockScope scope) {
		return scope.getJavaLangString();
	}

	public char[] source() {
		return source;
	}
}
