/*
 * Numeric change operator that, unlike Exceeded, also turns on supportsTimeSpan. It requires a
 * comparison value, turns off source/target properties and writes its text through
 * QueryOperationConfig.appendChangeOperation with the name increasedBy.
 */
package com.lanrarix.spectrum.contextgraph.server.common.operator;

import com.lanrarix.spectrum.contextgraph.server.common.QueryOperationConfig;
import com.lanrarix.spectrum.contextgraph.server.common.argument.Argument;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.ObjectInputStream;

@XmlRootElement
@XmlType(name="IncreasedBy")
public class IncreasedBy extends Operator {
	
	//CHECKSTYLE:OFF
	private static final long serialVersionUID = -3908107049463238087L;
	//CHECKSTYLE:ON

	/**
	 * Constructs a new IncreasedBy operator.
	 */
	public IncreasedBy() {
		init();
	}
	
	private void init() {
		name = "Increased By";
		numericOnly = true;
		supportsTimeSpan = true;
		comparisonValueIgnored = false;
		supportsSourceTargetProperties = false;
	}
	
	@Override
	public StringBuilder appendExpression(StringBuilder sb, Argument arg1, Argument arg2, boolean ignoreCase,
			boolean trigger) {
		super.appendExpression(sb, arg1, arg2, ignoreCase, trigger);
		// The operation name is fixed, so ignoreCase matters only to the superclass call.
		return QueryOperationConfig.appendChangeOperation(sb, arg1, arg2, "increasedBy", trigger);
	}
	
	/**
	 * Deserialization reruns init() so all five assignments, including supportsTimeSpan, are
	 * applied.
	 */
	private void readObject(ObjectInputStream in) {
		init();
	}

}
