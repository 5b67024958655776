/*
 * Greater-than operator for numeric and temporal types. init() sets numericOnly, requires a
 * comparison value and points supportedTypes at a static list. appendExpression hands
 * QueryOperationConfig the fixed name greaterThan.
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
@XmlType(name="GreaterThan")
public class GreaterThan extends Operator {
	
	//CHECKSTYLE:OFF
	private static final long serialVersionUID = 285759225380915265L;
	//CHECKSTYLE:ON
	private static final ArrayList<String> SUPPORTED_TYPES = new ArrayList<>(Arrays.asList(
			"int", "long", "double", "float", "bigdecimal", "date", "datetime", "time"));

	/**
	 * Constructs a new GreaterThan operator.
	 */
	public GreaterThan() {
		init();
	}
	
	private void init() {
		name = "Greater Than";
		numericOnly = true;
		comparisonValueIgnored = false;
		supportedTypes = SUPPORTED_TYPES;
	}
	
	@Override
	public StringBuilder appendExpression(StringBuilder sb, Argument arg1, Argument arg2, boolean ignoreCase,
			boolean trigger) {
		super.appendExpression(sb, arg1, arg2, ignoreCase, trigger);
		// ignoreCase is forwarded only to the superclass call, and the operation name does not
		// vary with it.
		return QueryOperationConfig.appendOperation(sb, arg1, arg2, "greaterThan", trigger);
	}
	
	/**
	 * Reruns init() after deserialization, which also reattaches the shared type list.
	 */
	private void readObject(ObjectInputStream in) {
		init();
	}
	
}
