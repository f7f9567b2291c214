/*
 * Extends the JSDT inference engine to understand calls made on the global name dojo. A
 * dojo.declare call opens a context, finds or creates the named type and makes it current; in the
 * first pass it also links superclasses and fills the type from the member object literal, and
 * endVisit closes the context again. A dojo.extend call adds members from a literal to a type that
 * was already inferred, but only in the second pass. Members are filled and the current type is
 * set through reflection on the base engine's populateType method and currentContext field, which
 * the constructor looks up once. Superclass relations and the names of non-function members go to
 * the shared DojoModelCache.
 */
package org.weldevex.jsdt.support.dojo.inference;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.wst.jsdt.core.ast.IAssignment;
import org.eclipse.wst.jsdt.core.ast.IExpression;
import org.eclipse.wst.jsdt.core.ast.IFunctionCall;
import org.eclipse.wst.jsdt.core.ast.IObjectLiteral;
import org.eclipse.wst.jsdt.core.compiler.CharOperation;
import org.eclipse.wst.jsdt.core.infer.InferEngine;
import org.eclipse.wst.jsdt.core.infer.InferredMethod;
import org.eclipse.wst.jsdt.core.infer.InferredType;
import org.eclipse.wst.jsdt.internal.compiler.ast.ASTNode;
import org.eclipse.wst.jsdt.internal.compiler.ast.AllocationExpression;
import org.eclipse.wst.jsdt.internal.compiler.ast.ArrayInitializer;
import org.eclipse.wst.jsdt.internal.compiler.ast.Assignment;
import org.eclipse.wst.jsdt.internal.compiler.ast.CharLiteral;
import org.eclipse.wst.jsdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.wst.jsdt.internal.compiler.ast.Expression;
import org.eclipse.wst.jsdt.internal.compiler.ast.FieldReference;
import org.eclipse.wst.jsdt.internal.compiler.ast.FunctionExpression;
import org.eclipse.wst.jsdt.internal.compiler.ast.Javadoc;
import org.eclipse.wst.jsdt.internal.compiler.ast.MethodDeclaration;
import org.eclipse.wst.jsdt.internal.compiler.ast.ObjectLiteral;
import org.eclipse.wst.jsdt.internal.compiler.ast.ObjectLiteralField;
import org.eclipse.wst.jsdt.internal.compiler.ast.SingleNameReference;
import org.eclipse.wst.jsdt.internal.compiler.ast.StringLiteral;
import org.weldevex.jsdt.support.dojo.model.DojoDataTypes;
import org.weldevex.jsdt.support.dojo.model.DojoModelCache;

public class DojoInferenceEngine extends InferEngine {
	/**
	 * These names are compared with CharOperation.equals against receiver tokens and call
	 * selectors, because the JSDT AST stores identifiers as char arrays.
	 */
	protected final static char[] DOJO = "dojo".toCharArray(); //$NON-NLS-1$
	protected final static char[] DECLARE = "declare".toCharArray(); //$NON-NLS-1$
	protected final static char[] PROVIDE = "provide".toCharArray(); //$NON-NLS-1$
	protected final static char[] REQUIRE = "require".toCharArray(); //$NON-NLS-1$
	protected final static char[] EXTEND = "extend".toCharArray(); //$NON-NLS-1$
	protected final static char[] CONSTRUCTOR = "constructor".toCharArray(); //$NON-NLS-1$

	/**
	 * Kept here so handleDeclare, handleExtend and handleFunctionExpressionAssignment can call
	 * findInferredType on the unit being inferred.
	 */
	protected CompilationUnitDeclaration compilationUnit;
	/**
	 * Holds the type of the dojo.declare call being visited. In pass 1, visit(IObjectLiteral)
	 * gives it to any literal that has no inferred type yet, and endVisit of the declare call sets
	 * it back to null.
	 */
	private InferredType lastType;

	/**
	 * Found by name during construction. It stays null if the base engine declares no populateType
	 * method, and populateFromLiteral then does nothing.
	 */
	private Method populateTypeMethod;
	private Field currentTypeField;
	private Field currentContextField;
	/**
	 * True when populateType takes three parameters. In that case a trailing false is passed as
	 * the third argument.
	 */
	private boolean populateTakesFlag = false;
	public static int counter;

	/**
	 * The first declared method named populateType is used. currentType is looked up on the
	 * declared type of the currentContext field, not on InferEngine. If a lookup throws, the stack
	 * trace is printed and the remaining fields stay null, so setCurrentType and getCurrentType
	 * quietly do nothing.
	 */
	public DojoInferenceEngine() {
		super();
		try {
			Method[] methods = InferEngine.class.getDeclaredMethods();
			for (Method method : methods) {
				if ("populateType".equals(method.getName())) { //$NON-NLS-1$
					method.setAccessible(true);
					populateTakesFlag = method.getParameterTypes().length == 3;
					populateTypeMethod = method;
					break;
				}
			}
			currentContextField = InferEngine.class.getDeclaredField("currentContext");  //$NON-NLS-1$
			currentContextField.setAccessible(true);
			currentTypeField = currentContextField.getType().getDeclaredField("currentType");  //$NON-NLS-1$
			currentTypeField.setAccessible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setCompilationUnit(CompilationUnitDeclaration compilationUnit) {
		this.compilationUnit = compilationUnit;
		super.setCompilationUnit(compilationUnit);
	}

	/**
	 * Returns the type name of the expression, falling back to the source of
	 * a string or char literal.
	 */
	protected char[] resolveTypeName(IExpression expression) {
		// Falls back to the literal's source only when no dotted type name can be built. Char
		// literal sources are unquoted first, so 'my.Widget' becomes my.Widget.
		char[] name = constructTypeName(expression);
		if (name == null) {
			if (expression instanceof StringLiteral) {
				name = ((StringLiteral) expression).source();
			}
			if (expression instanceof CharLiteral) {
				name = unquote(((CharLiteral) expression).source());
			}
		}
		return name;
	}

	@Override
	public boolean visit(IObjectLiteral objectLiteral) {
		if (passNumber == 1) {
			if (objectLiteral.getInferredType() == null && lastType != null) {
				objectLiteral.setInferredType(lastType);
			}
		}
		return super.visit(objectLiteral);
	}

	@Override
	protected boolean isKnownType(char[] typeName) {
		// Makes the base engine treat the bare name dojo as a known type.
		if (CharOperation.equals(typeName, DOJO))
			return true;
		return super.isKnownType(typeName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.wst.jsdt.core.infer.InferEngine#visit(org.eclipse.wst.jsdt.core.ast.IFunctionCall )
	 */
	@Override
	public boolean visit(IFunctionCall functionCall) {

		// Any call whose receiver is not the plain name dojo is left to the base engine. Every
		// dojo call returns false, so the base traversal never visits its arguments, even when the
		// selector is not handled or there are no arguments.
		IExpression receiver = functionCall.getReceiver();
		if (!(receiver instanceof SingleNameReference)
				|| !CharOperation.equals(DOJO,
						((SingleNameReference) receiver).token)) {
			return super.visit(functionCall);
		}
		IExpression[] arguments = functionCall.getArguments();
		if (arguments != null && arguments.length > 0) {
			char[] selector = functionCall.getSelector();

			if (CharOperation.equals(DECLARE, selector)) {
				// This push is matched by popContext in endVisit, which tests the same receiver,
				// argument and selector conditions so that pushes and pops stay paired.
				pushContext();
				handleDeclare(arguments);
				return false;
			}

			if (CharOperation.equals(PROVIDE, selector)) {
				handleProvide(functionCall, arguments);
				return false;
			}

			if (CharOperation.equals(REQUIRE, selector)) {
				handleRequire(functionCall, arguments);
				return false;
			}
			if (CharOperation.equals(EXTEND, selector)) {
				handleExtend(arguments);
				return false;
			}
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.wst.jsdt.core.infer.InferEngine#endVisit(org.eclipse.wst.jsdt.core.ast.IFunctionCall )
	 */
	@Override
	public void endVisit(IFunctionCall functionCall) {
		IExpression receiver = functionCall.getReceiver();
		if (receiver instanceof SingleNameReference
				&& CharOperation.equals(DOJO,
						((SingleNameReference) receiver).token)) {
			IExpression[] arguments = functionCall.getArguments();
			if (arguments != null && arguments.length > 0) {
				char[] selector = functionCall.getSelector();
				if (CharOperation.equals(DECLARE, selector)) {
					popContext();
					lastType = null;
				}
			}
		}
		super.endVisit(functionCall);
		if(DojoDataTypes.EmptyDefaultValueDataDype.toggled){
			DojoInferenceEngine.counter++;
		}
		
	}

	protected void handleDeclare(IExpression[] arguments) {
		// The first argument is the class name. When it cannot be resolved, the method returns
		// without setting a current type, but endVisit still pops the context that visit pushed.
		IExpression name = arguments[0];
		char[] nameChars = resolveTypeName(name);

		if (nameChars == null) {
			return;
		}
		InferredType type = compilationUnit.findInferredType(nameChars);
		if (type == null) {
			type = addType(nameChars, true);
			// Adding 1 to the start and taking 1 from the end leaves out the quote characters. For
			// example, a name literal spanning 10..16 with its quotes is positioned at 11..15.
			type.updatePositions(name.sourceStart() + 1, name.sourceEnd() - 1);
		}
		setCurrentType(type);
		lastType = type;

		if (passNumber == 1) {
			if (arguments.length > 1) {
				IExpression superClassExpression = arguments[1];
				DojoModelCache cache = DojoModelCache.getInstance();
				// In the array form, the first entry that resolves becomes superClass, and every
				// resolvable entry, including the first, is recorded in the cache as a relation of
				// the declared class.
				if (superClassExpression instanceof ArrayInitializer) {
					Expression[] entries = ((ArrayInitializer) superClassExpression).expressions;
					if (entries != null && entries.length > 0) {
						char[] superclassName = resolveTypeName(entries[0]);
						if (superclassName != null) {
							type.superClass = addType(superclassName);
						}
						for (int i = 0; i < entries.length; i++) {
							char[] className = resolveTypeName(entries[i]);
							if (className != null) {
								cache.addRelation(new String(nameChars), new String(className));
							}
						}

					}
				} else if (superClassExpression instanceof FieldReference) {
					char[] superclassName = resolveTypeName(superClassExpression);
					if (superclassName != null) {
						type.superClass = addType(superclassName);
						cache.addRelation(new String(nameChars), new String(superclassName));
					}
				}
			}
			if (arguments.length > 2) {
				IExpression expression = arguments[2];
				if (expression instanceof ObjectLiteral) {
					ObjectLiteral literal = (ObjectLiteral) expression;
					literal.inferredType = null;
					populateFromLiteral(type, literal);
					
					// A member named constructor is marked as the type's constructor. Every
					// method's function declaration is tied back to the declared type.
					ArrayList methods = type.methods;
					if (methods != null) {
						for (Iterator<InferredMethod> iterator = methods
								.iterator(); iterator.hasNext();) {
							InferredMethod method = iterator.next();
							if (CharOperation.equals(CONSTRUCTOR, method.name)) {
								method.isConstructor = true;
							}
							method.getFunctionDeclaration()
									.setInferredType(type);
						}
					}
					
					// Only names of plain fields are stored; methods are left out, as
					// recordFieldNames explains.
					recordFieldNames(nameChars, literal);
				}
			}
		}
	}

	/**
	 * Left empty, yet visit still returns false for dojo.provide, so its arguments are never
	 * traversed.
	 */
	protected void handleProvide(IFunctionCall functionCall, IExpression[] arguments) {
		// nothing to do
	}

	/**
	 * Empty as well; dojo.require arguments are likewise not traversed.
	 */
	protected void handleRequire(IFunctionCall functionCall, IExpression[] arguments) {
		// nothing to do
	}

	/**
	 * Unlike handleDeclare, this method never creates a type and builds the name without the
	 * literal fallback. A call such as dojo.extend(my.Widget, {...}) only adds to my.Widget if
	 * that type was already inferred.
	 */
	protected void handleExtend(IExpression[] arguments) {
		// 0 - type to extend, 1 - object literal
		if (arguments.length != 2) {
			return;
		}
		if (passNumber != 2) {
			return;
		}
		IExpression expression = arguments[0];
		char[] name = constructTypeName(expression);
		if (name == null) {
			return;
		}

		InferredType type = compilationUnit.findInferredType(name);
		if (type == null) {
			return;
		}

		expression = arguments[1];
		if (expression instanceof ObjectLiteral) {
			ObjectLiteral literal = (ObjectLiteral) expression;
			literal.inferredType = null;
			populateFromLiteral(type, literal);
			recordFieldNames(name, literal);
		}
	}

	/**
	 * For an assignment whose right side is an allocation expression, a type named after the left
	 * side is created if none exists yet. After that, the base engine handles the assignment as
	 * usual.
	 */
	@Override
	protected boolean handleFunctionExpressionAssignment(IAssignment iAssignment) {
		Assignment assignment = (Assignment) iAssignment;
		AllocationExpression allocation = null;
		MethodDeclaration method = null;
		InferredType argument = null;
		if (assignment.expression instanceof AllocationExpression) {
			allocation = (AllocationExpression) assignment.expression;
			method = ((FunctionExpression) allocation.member).methodDeclaration;
		}
		if (allocation != null) {
			char[] newInfType = constructTypeName(assignment.lhs);
			if (newInfType != null) {
				InferredType declaringType = compilationUnit
						.findInferredType(newInfType);
				if (declaringType == null) {
					declaringType = this.addType(newInfType, true);
				}
				if (declaringType == null
						&& method.getJsDoc() != null
						&& ((Javadoc) method.getJsDoc()).isConstructor) {
					argument = addType(newInfType, true);
					handleJSDocConstructor(argument, method,
							assignment.sourceStart);
				}
			}
		}
		return super.handleFunctionExpressionAssignment(assignment);
	}

	/**
	 * Calls the base engine's populateType through reflection. Exceptions are printed and
	 * swallowed, which leaves the type without the literal's members.
	 */
	protected void populateFromLiteral(InferredType type, ObjectLiteral literal) {
		try {
			if (populateTypeMethod != null) {
				if (populateTakesFlag) {
					populateTypeMethod.invoke(this, type, literal, false);
				} else {
					populateTypeMethod.invoke(this, type, literal);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the type into the base engine's current context object, so members found afterwards
	 * attach to it.
	 */
	protected void setCurrentType(InferredType type) {
		if (currentTypeField != null) {
			try {
				currentTypeField.set(currentContextField.get(this), type);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null if the reflective lookup failed or if reading the field throws.
	 */
	protected InferredType getCurrentType() {
		if (currentTypeField != null) {
			try {
				return (InferredType) currentTypeField.get(currentContextField
						.get(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Collects fields keyed by a plain identifier whose initializer is not a function expression.
	 * For {label: "x", onClick: function(){}}, only label is recorded. Nothing is sent to the
	 * cache when no names qualify.
	 */
	private void recordFieldNames(char[] theInferredNameChars,
			ObjectLiteral literal) {

		List<String> labels = new LinkedList<String>();
		if (literal.fields != null) {
			for (ObjectLiteralField field : literal.fields) {
				if(field.fieldName instanceof SingleNameReference){
					if(!(field.initializer instanceof FunctionExpression)){
						labels.add(new String(((SingleNameReference)field.fieldName).token));						
					}
				}
			}
		}
		if (labels.size() > 0) {
			DojoModelCache.getInstance().addAttributes(new String(theInferredNameChars),
					labels);
		}
	}


	/**
	 * Removes one pair of matching single or double quotes: 'abc' and "abc" both become abc, and
	 * '' becomes an empty array. Mismatched quotes such as 'abc", or arrays shorter than two
	 * characters, come back unchanged.
	 */
	protected static char[] unquote(char[] characters) {
		if (characters.length > 1
				&& ((characters[0] == '\'' && characters[characters.length - 1] == '\'') || (characters[0] == '"' && characters[characters.length - 1] == '"'))) {
			char[] unquoted = new char[characters.length - 2];
			System.arraycopy(characters, 1, unquoted, 0, characters.length - 2);
			return unquoted;
		}
		return characters;
	}

}
