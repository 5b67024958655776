/*
 * Abstract base for similarity operators. Each subclass supplies init() for its flags and
 * getSimilarity() for a string that appendExpression passes to QueryOperationConfig. That string
 * goes alongside either the fuzzy or the fuzzyIgnoreCase operation name, chosen by ignoreCase.
 */
package com.lanrarix.spectrum.contextgraph.server.common.operator;

import com.lanrarix.spectrum.contextgraph.server.common.QueryOperationConfig;
import com.lanrarix.spectrum.contextgraph.server.common.argument.Argument;

import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;

@XmlType(name="FuzzyOperator")
@XmlSeeAlso({
	RoughlySimilarTo.class,
	SimilarTo.class,
	VerySimilarTo.class
	})
public abstract class FuzzyOperator extends Operator {
	
	// Package-visible type list held in one static mutable ArrayList, so a change through any
	// reference is seen by every user.
	static final ArrayList<String> SUPPORTED_TYPES = new ArrayList<>(Arrays.asList(
			"string", "int", "long", "double", "float", "bigdecimal", "boolean"));
	
	//CHECKSTYLE:OFF
	private static final long serialVersionUID = -6399824139146642226L;
	//CHECKSTYLE:ON
	
	/**
	 * Constructs a new FuzzyOperator operator.
	 */
	public FuzzyOperator() {
		// init() is abstract and runs inside this superclass constructor, before a subclass's own
		// field initializers. A subclass's init() therefore must not rely on its instance fields.
		init();
	}
	
	/**
	 * Initializes this operator.
	 */
	abstract void init();
	
	/**
	 * Returns the similarity.
	 * @return the similarity
	 */
	abstract String getSimilarity();
	
	@Override
	public StringBuilder appendExpression(StringBuilder sb, Argument arg1, Argument arg2, boolean ignoreCase,
			boolean trigger) {
		super.appendExpression(sb, arg1, arg2, ignoreCase, trigger);
		String operation = ignoreCase
			? "fuzzyIgnoreCase"
			: "fuzzy";
		return QueryOperationConfig.appendOperation(sb, arg1, arg2, getSimilarity(), operation, trigger);
	}
	
	// Because init() dispatches to the subclass, this single hook sets the subclass's flags after
	// deserialization.
	private void readObject(ObjectInputStream in) {
		init();
	}

}
