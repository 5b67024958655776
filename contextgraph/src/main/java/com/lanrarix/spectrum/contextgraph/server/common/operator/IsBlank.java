/*
 * Blank-string test limited to the string type. It writes a self-contained boolean expression that
 * is true when the first argument is null or only whitespace, and it does not use the second
 * argument.
 */
package com.lanrarix.spectrum.contextgraph.server.common.operator;

import com.lanrarix.spectrum.contextgraph.server.common.argument.Argument;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;

@XmlRootElement
@XmlType(name="IsBlank")
public class IsBlank extends Operator {
	
	//CHECKSTYLE:OFF
	private static final long serialVersionUID = -9095525022636152458L;
	//CHECKSTYLE:ON
	private static final ArrayList<String> SUPPORTED_TYPES = new ArrayList<>(Arrays.asList("string"));

	/**
	 * Constructs a new IsBlank operator.
	 */
	public IsBlank() {
		init();
	}
	
	private void init() {
		name = "Is Blank";
		supportedTypes = SUPPORTED_TYPES;
	}
	
	@Override
	public StringBuilder appendExpression(StringBuilder sb, Argument arg1, Argument arg2, boolean ignoreCase,
		boolean trigger) {
		super.appendExpression(sb, arg1, arg2, ignoreCase, trigger);
		// The parentheses keep the || pair together if the caller joins this fragment with other
		// clauses using &&.
		sb.append('(');
		arg1.appendArgument(sb, true, trigger);
		// The null check comes first so that short-circuit evaluation stops before toString() is
		// called on null. For v, the output is "(v == null || v.toString().trim().length() == 0)".
		sb.append(" == null || ");
		arg1.appendArgument(sb, true, trigger);
		sb.append(".toString().trim().length() == 0").append(')');
		return sb;
	}
	
	/**
	 * Reruns init() on deserialization to set the name and the type list.
	 */
	private void readObject(ObjectInputStream in) {
		init();
	}

}
