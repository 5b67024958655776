// Calculation of a topic view process, written inside the quotes of "calc": operands are JSON
// pointers or numbers, for example
//   /price * 1.2 + (/fee - 1)
// A "/" that divides stands apart from its operands. Parsed by CalculationParserImpl, which orders
// the operators by precedence itself.
grammar TopicViewCalculation;

statement : expression EOF ;

expression
    : '(' expression ')'                # braces
    | OPERAND OPERATOR OPERAND          # opop
    | OPERAND OPERATOR expression       # opex
    | expression OPERATOR expression    # exex
    | expression OPERATOR OPERAND       # exop
    ;

OPERATOR : [+\-*/] ;
OPERAND
    : ('/' (~[ \t\r\n/()\\] | '\\' .)*)+
    | [0-9]+ ('.' [0-9]+)? ([eE] [+\-]? [0-9]+)?
    ;
WS : [ \t\r\n]+ -> skip ;
