/*
 * Greater-than-or-equal operator for numeric and temporal types. init() marks it numeric-only,
 * requires a comparison value and shares a static type list. appendExpression passes
 * QueryOperationConfig the fixed operation name greaterThanOrEquals.
 */
package com.lanrarix.spectrum.contextgraph.server.common.operator;

import com.lanrarix.spectrum.contextgraph.server.common.QueryOperationConfig;
import com.lanrarix.spectrum.contextgraph.server.common.argument.Argument;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;

@XmlRootElement
@XmlType(name="GreaterThanOrEquals")
public class GreaterThanOrEquals extends Operator {
	
	//CHECKSTYLE:OFF
	private static final long serialVersionUID = -5599531279569909711L;
	//CHECKSTYLE:ON
	private static final ArrayList<String> SUPPORTED_TYPES = new ArrayList<>(Arrays.asList(
			"int", "long", "double", "float", "bigdecimal", "date", "datetime", "time"));

	/**
	 * Constructs a new GreaterThanOrEquals operator.
	 */
	public GreaterThanOrEquals() {
		init();
	}
	
	private void init() {
		name = "Greater Than Or Equals";
		numericOnly = true;
		comparisonValueIgnored = false;
		supportedTypes = SUPPORTED_TYPES;
	}
	
	@Override
	public StringBuilder appendExpression(StringBuilder sb, Argument arg1, Argument arg2, boolean ignoreCase,
			boolean trigger) {
		super.appendExpression(sb, arg1, arg2, ignoreCase, trigger);
		// The operation name does not depend on ignoreCase, which only reaches the superclass
		// call.
		return QueryOperationConfig.appendOperation(sb, arg1, arg2, "greaterThanOrEquals", trigger);
	}
	
	/**
	 * Deserialization reruns init() so the flags and the shared type list are set again.
	 */
	private void readObject(ObjectInputStream in) {
		init();
	}

}
