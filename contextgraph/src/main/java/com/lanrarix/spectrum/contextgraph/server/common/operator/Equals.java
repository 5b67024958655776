/*
 * Equality operator that turns two arguments into a comparison fragment. It picks a case-sensitive
 * or case-insensitive operation name and lets QueryOperationConfig write the text. Its flags are
 * set in init(), which runs from both the constructor and deserialization.
 */
package com.lanrarix.spectrum.contextgraph.server.common.operator;

import com.lanrarix.spectrum.contextgraph.server.common.QueryOperationConfig;
import com.lanrarix.spectrum.contextgraph.server.common.argument.Argument;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.ObjectInputStream;

@XmlRootElement
@XmlType(name="Equals")
public class Equals extends Operator {
	
	//CHECKSTYLE:OFF
	private static final long serialVersionUID = 7499125538534238353L;
	//CHECKSTYLE:ON

	/**
	 * Constructs a new Equals operator.
	 */
	public Equals() {
		init();
	}
	
	private void init() {
		name = "Equals";
		comparisonValueIgnored = false;
	}
	
	@Override
	public StringBuilder appendExpression(StringBuilder sb, Argument arg1, Argument arg2, boolean ignoreCase,
			boolean trigger) {
		// The superclass call runs first, so anything it adds to sb comes before the comparison.
		super.appendExpression(sb, arg1, arg2, ignoreCase, trigger);
		String operation = ignoreCase
			? "equalsIgnoreCase"
			: "equals";
		return QueryOperationConfig.appendOperation(sb, arg1, arg2, operation, trigger);
	}
	
	/**
	 * Deserialization reruns init() so that name and comparisonValueIgnored are set on the
	 * restored object.
	 */
	private void readObject(ObjectInputStream in) {
		init();
	}

}
