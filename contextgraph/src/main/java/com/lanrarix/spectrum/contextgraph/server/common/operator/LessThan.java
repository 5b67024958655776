/*
 * Less-than operator for numeric and temporal types. init() sets numericOnly, requires a
 * comparison value and shares a static type list. appendExpression delegates to
 * QueryOperationConfig with the fixed operation name lessThan.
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
@XmlType(name="LessThan")
public class LessThan extends Operator {
	
	//CHECKSTYLE:OFF
	private static final long serialVersionUID = -8440441320438846006L;
	//CHECKSTYLE:ON
	private static final ArrayList<String> SUPPORTED_TYPES = new ArrayList<>(Arrays.asList(
			"int", "long", "double", "float", "bigdecimal", "date", "datetime", "time"));

	/**
	 * Constructs a new LessThan operator.
	 */
	public LessThan() {
		init();
	}
	
	private void init() {
		name = "Less Than";
		numericOnly = true;
		comparisonValueIgnored = false;
		supportedTypes = SUPPORTED_TYPES;
	}
	
	@Override
	public StringBuilder appendExpression(StringBuilder sb, Argument arg1, Argument arg2, boolean ignoreCase,
			boolean trigger) {
		super.appendExpression(sb, arg1, arg2, ignoreCase, trigger);
		// ignoreCase goes only to the superclass call, and the operation name stays lessThan
		// either way.
		return QueryOperationConfig.appendOperation(sb, arg1, arg2, "lessThan", trigger);
	}
	
	/**
	 * Reruns init() after deserialization, restoring the flags and the shared list reference.
	 */
	private void readObject(ObjectInputStream in) {
		init();
	}

}
