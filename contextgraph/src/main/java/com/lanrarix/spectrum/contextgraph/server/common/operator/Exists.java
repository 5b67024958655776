/*
 * Presence-test operator that writes the first argument followed by a null check. Neither the
 * second argument nor ignoreCase shapes the text here, and init() sets only the display name.
 */
package com.lanrarix.spectrum.contextgraph.server.common.operator;

import com.lanrarix.spectrum.contextgraph.server.common.argument.Argument;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.ObjectInputStream;

@XmlRootElement
@XmlType(name="Exists")
public class Exists extends Operator {
	
	//CHECKSTYLE:OFF
	private static final long serialVersionUID = -5494487527298092720L;
	//CHECKSTYLE:ON

	/**
	 * Constructs a new Exists operator.
	 */
	public Exists() {
		init();
	}
	
	private void init() {
		name = "Exists";
	}
	
	@Override
	public StringBuilder appendExpression(StringBuilder sb, Argument arg1, Argument arg2, boolean ignoreCase,
			boolean trigger) {
		super.appendExpression(sb, arg1, arg2, ignoreCase, trigger);
		// For an argument rendered as v, the fragment is "v != null", and sb itself is returned.
		arg1.appendArgument(sb, true, trigger);
		sb.append(" != null");
		return sb;
	}
	
	/**
	 * Deserialization hook that reruns init() to set the name.
	 */
	private void readObject(ObjectInputStream in) {
		init();
	}

}
