// Condition of a topic view process, written inside the quotes of "if": for example
//   /price > 100 & (/currency = 'GBP' | not(/region = null))
// Parsed by ConditionParserImpl. The symbols are those of Condition.Operator.
grammar TopicViewCondition;

statement : condition EOF ;

// & binds tighter than |.
condition
    : '(' condition ')'             # braces
    | clause                        # clauz
    | negation                      # negate
    | condition AND condition       # and
    | condition OR condition        # or
    ;

negation : NOT '(' clause ')'       # not ;

clause : JSON_POINTER operator value # comparison ;

operator
    : EQUALS | NOT_EQUALS | GREATER_THAN | GREATER_THAN_OR_EQUALS | LESS_THAN | LESS_THAN_OR_EQUALS
    ;

value : JSON_POINTER | STRING_VALUE | DECIMAL_VALUE | LONG_VALUE | BOOLEAN_VALUE | NULL_VALUE ;

AND : '&' ;
OR : '|' ;
NOT : 'not' ;
EQUALS : '=' ;
NOT_EQUALS : '!=' ;
GREATER_THAN_OR_EQUALS : '>=' ;
GREATER_THAN : '>' ;
LESS_THAN_OR_EQUALS : '<=' ;
LESS_THAN : '<' ;
BOOLEAN_VALUE : [tT] [rR] [uU] [eE] | [fF] [aA] [lL] [sS] [eE] ;
NULL_VALUE : 'null' ;
DECIMAL_VALUE : '-'? [0-9]+ '.' [0-9]+ ([eE] [+\-]? [0-9]+)? ;
LONG_VALUE : '-'? [0-9]+ ;
// A JSON pointer; a backslash escapes the next character.
JSON_POINTER : ('/' (~[ \t\r\n/()=<>!&|'"\\] | '\\' .)*)+ ;
STRING_VALUE : '\'' (~['\\] | '\\' .)* '\'' | '"' (~["\\] | '\\' .)* '"' ;
WS : [ \t\r\n]+ -> skip ;
