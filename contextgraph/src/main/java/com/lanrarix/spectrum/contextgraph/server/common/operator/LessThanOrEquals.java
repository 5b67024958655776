/*
 * Less-than-or-equal operator for numeric and temporal types. init() marks it numeric-only,
 * requires a comparison value and points supportedTypes at a static list. appendExpression passes
 * QueryOperationConfig the fixed name lessThanOrEquals.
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
@XmlType(name="LessThanOrEquals")
public class LessThanOrEquals extends Operator {
	
	//CHECKSTYLE:OFF
	private static final long serialVersionUID = -304982395901169311L;
	//CHECKSTYLE:ON
	private static final ArrayList<String> SUPPORTED_TYPES = new ArrayList<>(Arrays.asList(
			"int", "long", "double", "float", "bigdecimal", "date", "datetime", "time"));

	/**
	 * Constructs a new LessThanOrEquals operator.
	 */
	public LessThanOrEquals() {
		init();
	}
	
	private void init() {
		name = "Less Than Or Equals";
		numericOnly = true;
		comparisonValueIgnored = false;
		supportedTypes = SUPPORTED_TYPES;
	}
	
	@Override
	public StringBuilder appendExpression(StringBuilder sb, Argument arg1, Argument arg2, boolean ignoreCase,
			boolean trigger) {
		super.appendExpression(sb, arg1, arg2, ignoreCase, trigger);
		// The operation name is the same whether or not ignoreCase is set, since only the
		// superclass call receives that flag.
		return QueryOperationConfig.appendOperation(sb, arg1, arg2, "lessThanOrEquals", trigger);
	}
	
	/**
	 * Deserialization reruns init() so the flags and the type list are set on the restored object.
	 */
	private void readObject(ObjectInputStream in) {
		init();
	}

}
