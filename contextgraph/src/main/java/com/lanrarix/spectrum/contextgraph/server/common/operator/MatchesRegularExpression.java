/*
 * Regular-expression operator for strings. Case-insensitive matching is handed to
 * QueryOperationConfig, while case-sensitive matching is written inline as a null-guarded
 * String.matches call. In that call, the second argument is the pattern.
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
@XmlType(name="MatchesRegularExpression")
public class MatchesRegularExpression extends Operator {
	
	//CHECKSTYLE:OFF
	private static final long serialVersionUID = 319404282781154244L;
	//CHECKSTYLE:ON
	private static final ArrayList<String> SUPPORTED_TYPES = new ArrayList<>(Arrays.asList("string"));

	/**
	 * Constructs a new MatchesRegularExpression operator.
	 */
	public MatchesRegularExpression() {
		init();
	}
	
	private void init() {
		name = "Matches Regular Expression";
		comparisonValueIgnored = false;
		supportedTypes = SUPPORTED_TYPES;
	}
	
	@Override
	public StringBuilder appendExpression(StringBuilder sb, Argument arg1, Argument arg2, boolean ignoreCase,
			boolean trigger) {
		super.appendExpression(sb, arg1, arg2, ignoreCase, trigger);
		// Only the case-insensitive branch goes through the shared helper, and the other branch
		// builds its text directly.
		if (ignoreCase) {
			return QueryOperationConfig.appendOperation(sb, arg1, arg2, "matchesIgnoreCase", trigger);
		}
		else {
			// For v and pattern p this writes "v != null && v.toString().matches(p)". The guard
			// short-circuits on null, and String.matches succeeds only when the whole value
			// matches.
			arg1.appendArgument(sb, true, trigger);
			sb.append(" != null && ");
			arg1.appendArgument(sb, true, trigger);
			sb.append(".toString().matches(");
			arg2.appendArgument(sb, true, trigger);
			sb.append(')');
			return sb;
		}
	}
	
	/**
	 * Reruns init() after deserialization to set the name, the comparison flag and the type list.
	 */
	private void readObject(ObjectInputStream in) {
		init();
	}

}
