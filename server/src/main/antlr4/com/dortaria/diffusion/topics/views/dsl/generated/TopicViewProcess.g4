// Process of a topic view, the text between the braces of a "process" clause, for example
//   if "/price > 100" set(/band, 'high'); remove(/tmp)
//   elseif "/price > 10" set(/band, calc "/price / 10" format "scale=2")
//   else set(/copy, scalar /price); continue
// Parsed by ProcessParserImpl. The Visitor and Listener classes are held in the part.
grammar TopicViewProcess;

expression : option EOF ;

option : statement | operations ;

statement : IF condition operations (ELSF condition operations)* (ELSE operations)? ;

operations : operation (';' operation)* ;

operation : setToValue | setToCalc | setToScalar | remove | cont ;

setToValue : SET '(' pointer ',' value ')' ;

setToCalc : SET '(' pointer ',' CALC calculation (FORMAT format)? ')' ;

setToScalar : SET '(' pointer ',' SCALAR pointer (FORMAT format)? ')' ;

remove : REMOVE '(' pointer ')' ;

cont : CONTINUE ;

pointer : POINTER ;

value : LONG_VALUE | DECIMAL_VALUE | string | BOOLEAN_VALUE | NULL_VALUE ;

// A condition in quotes, parsed by the TopicViewCondition grammar.
condition : stringValue ;

stringValue : string ;

// A calculation in quotes, parsed by the TopicViewCalculation grammar.
calculation : string ;

// Formatting options in quotes, such as "scale=2,round=half_up,type=string".
format : string ;

string : STRING ;

IF : 'if' ;
ELSF : 'elseif' ;
ELSE : 'else' ;
SET : 'set' ;
REMOVE : 'remove' ;
CONTINUE : 'continue' ;
CALC : 'calc' ;
SCALAR : 'scalar' ;
FORMAT : 'format' ;
BOOLEAN_VALUE : 'true' | 'false' ;
NULL_VALUE : 'null' ;
DECIMAL_VALUE : '-'? [0-9]+ '.' [0-9]+ ([eE] [+\-]? [0-9]+)? ;
LONG_VALUE : '-'? [0-9]+ ;
// A JSON pointer; a backslash escapes the next character.
POINTER : ('/' (~[ \t\r\n/,;()'"\\] | '\\' .)*)+ ;
STRING : '"' (~["\\] | '\\' .)* '"' | '\'' (~['\\] | '\\' .)* '\'' ;
WS : [ \t\r\n]+ -> skip ;
