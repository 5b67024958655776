/*
 * Inverse of IsBlank for strings. It writes an expression that is true only when the first
 * argument is non-null and, after trimming, has at least one character. The second argument is not
 * used.
 */
package com.lanrarix.spectrum.contextgraph.server.common.operator;

import com.lanrarix.spectrum.contextgraph.server.common.argument.Argument;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;

@XmlRootElement
@XmlType(name="IsNotBlank")
public class IsNotBlank extends Operator {
	
	//CHECKSTYLE:OFF
	private static final long serialVersionUID = -7600813923648230437L;
	//CHECKSTYLE:ON
	
	private static final ArrayList<String> SUPPORTED_TYPES = new ArrayList<>(Arrays.asList("string"));

	/**
	 * Constructs a new IsNotBlank operator.
	 */
	public IsNotBlank() {
		init();
	}
	
	private void init() {
		name = "Is Not Blank";
		supportedTypes = SUPPORTED_TYPES;
	}
	
	@Override
	public StringBuilder appendExpression(StringBuilder sb, Argument arg1, Argument arg2, boolean ignoreCase,
		boolean trigger) {
		super.appendExpression(sb, arg1, arg2, ignoreCase, trigger);
		// The && short-circuits, so toString() is never reached for null. For v the result is "v
		// != null && v.toString().trim().length() != 0", and unlike IsBlank it has no surrounding
		// parentheses.
		arg1.appendArgument(sb, true, trigger);
		sb.append(" != null && ");
		arg1.appendArgument(sb, true, trigger);
		sb.append(".toString().trim().length() != 0");
		return sb;
	}
	
	/**
	 * Deserialization reruns init() to set the name and the type list.
	 */
	private void readObject(ObjectInputStream in) {
		init();
	}

}
