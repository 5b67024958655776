/*
 * Change-detection operator for numeric values. init() marks it numeric-only, requires a
 * comparison value and turns off source/target properties. It writes its expression through
 * QueryOperationConfig.appendChangeOperation rather than the plain comparison helper that Equals
 * uses.
 */
package com.lanrarix.spectrum.contextgraph.server.common.operator;

import com.lanrarix.spectrum.contextgraph.server.common.QueryOperationConfig;
import com.lanrarix.spectrum.contextgraph.server.common.argument.Argument;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.ObjectInputStream;

@XmlRootElement
@XmlType(name="Exceeded")
public class Exceeded extends Operator {
	
	//CHECKSTYLE:OFF
	private static final long serialVersionUID = 6830034594549980349L;
	//CHECKSTYLE:ON

	/**
	 * Constructs a new Exceeded operator.
	 */
	public Exceeded() {
		init();
	}
	
	private void init() {
		name = "Exceeded";
		numericOnly = true;
		comparisonValueIgnored = false;
		supportsSourceTargetProperties = false;
	}
	
	@Override
	public StringBuilder appendExpression(StringBuilder sb, Argument arg1, Argument arg2, boolean ignoreCase,
			boolean trigger) {
		super.appendExpression(sb, arg1, arg2, ignoreCase, trigger);
		// ignoreCase reaches only the superclass call, because the operation name here is fixed.
		return QueryOperationConfig.appendChangeOperation(sb, arg1, arg2, "exceeded", trigger);
	}
	
	/**
	 * Runs init() again after deserialization so that all four assignments are applied.
	 */
	private void readObject(ObjectInputStream in) {
		init();
	}

}
