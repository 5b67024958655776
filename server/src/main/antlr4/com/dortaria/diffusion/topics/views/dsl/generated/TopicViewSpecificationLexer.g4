// Tokens of a topic view specification; see TopicViewSpecificationParser. TopicViewParserImpl
// compares token types 5 (a literal path fragment), 7 (the ")" that ends a directive's
// parameters), 9 (a directive parameter) and 47 (the "," between parameters), so the tokens block
// fixes the order of the types. Keywords ignore case.
lexer grammar TopicViewSpecificationLexer;

options { caseInsensitive = true; }

tokens {
    MAP, FROM, TO, WITH, PATH_FRAGMENT, LPAREN, RPAREN, DIRECTIVE_OPEN, PARAMETER, DIRECTIVE_CLOSE,
    PATH_DIRECTIVE, SCALAR_DIRECTIVE, EXPAND_DIRECTIVE, VALUE_DIRECTIVE, PROPERTIES, THROTTLE,
    UPDATE, UPDATES, EVERY, DELAY, BY, AS, INSERT, KEY, AT, DEFAULT, PATCH, PRESERVE, TOPICS,
    SEPARATOR, TYPE, PROCESS, SECOND, MINUTE, HOUR, SECONDS, MINUTES, HOURS, JSON, BINARY,
    RECORD_V2, DOUBLE, INT64, T_STRING, TIME_SERIES, COLON, COMMA, INTEGER, DQUOTE, SQUOTE, STRING,
    PROCESS_OPEN, PROCESS_CLOSE, PROCESS_TEXT
}

@members {
    /** True between "throttle" and its "to", which starts no path template. */
    private boolean inThrottle;
}

MAP : 'map' ;
FROM : 'from' ;
// "to" starts the path template, except in a throttle clause.
TO : 'to' {
    if (inThrottle) {
        inThrottle = false;
    }
    else {
        pushMode(PATH_MODE);
    }
} ;
WITH : 'with' ;
PROPERTIES : 'properties' ;
THROTTLE : 'throttle' { inThrottle = true; } ;
UPDATES : 'updates' ;
UPDATE : 'update' ;
EVERY : 'every' ;
DELAY : 'delay' ;
BY : 'by' ;
AS : 'as' ;
// "insert" starts the path template of the inserted value.
INSERT : 'insert' -> pushMode(PATH_MODE) ;
KEY : 'key' ;
AT : 'at' ;
DEFAULT : 'default' ;
PATCH : 'patch' ;
PRESERVE : 'preserve' ;
TOPICS : 'topics' ;
SEPARATOR : 'separator' ;
TYPE : 'type' ;
PROCESS : 'process' ;
SECONDS : 'seconds' ;
MINUTES : 'minutes' ;
HOURS : 'hours' ;
SECOND : 'second' ;
MINUTE : 'minute' ;
HOUR : 'hour' ;
JSON : 'json' ;
BINARY : 'binary' ;
RECORD_V2 : 'record_v2' ;
DOUBLE : 'double' ;
INT64 : 'int64' ;
T_STRING : 'string' ;
TIME_SERIES : 'time_series' ;
COLON : ':' ;
COMMA : ',' ;
INTEGER : [0-9]+ ;
DIRECTIVE_OPEN : '<' -> pushMode(DIRECTIVE_MODE) ;
PROCESS_OPEN : '{' -> pushMode(PROCESS_MODE) ;
DQUOTE : '"' -> pushMode(DQ_MODE) ;
SQUOTE : '\'' -> pushMode(SQ_MODE) ;
// Unquoted text, such as a topic selector.
STRING : (~[ \t\r\n"'<>{},:\\] | '\\' .)+ ;
WS : [ \t\r\n]+ -> skip ;

// A path template: literal fragments and directives, up to the next white space.
mode PATH_MODE;
PATH_START : [ \t\r\n]+ -> skip ;
PATH_FRAGMENT : (~[ \t\r\n<\\] | '\\' .)+ -> mode(PATH_BODY_MODE) ;
PATH_DIRECTIVE_OPEN : '<' -> type(DIRECTIVE_OPEN), mode(PATH_BODY_MODE), pushMode(DIRECTIVE_MODE) ;

mode PATH_BODY_MODE;
PATH_BODY_FRAGMENT : (~[ \t\r\n<\\] | '\\' .)+ -> type(PATH_FRAGMENT) ;
PATH_BODY_DIRECTIVE_OPEN : '<' -> type(DIRECTIVE_OPEN), pushMode(DIRECTIVE_MODE) ;
PATH_END : [ \t\r\n]+ -> skip, popMode ;

// A directive such as <path(1)>, <scalar(/a, 2)>, <expand(/items, /id)> or <value(/a)>.
mode DIRECTIVE_MODE;
PATH_DIRECTIVE : 'path' ;
SCALAR_DIRECTIVE : 'scalar' ;
EXPAND_DIRECTIVE : 'expand' ;
VALUE_DIRECTIVE : 'value' ;
LPAREN : '(' ;
RPAREN : ')' ;
DIRECTIVE_COMMA : ',' -> type(COMMA) ;
DIRECTIVE_CLOSE : '>' -> popMode ;
// A JSON pointer or a number; a backslash escapes the next character.
PARAMETER : (~[ \t\r\n,()<>\\] | '\\' .)+ ;
DIRECTIVE_WS : [ \t\r\n]+ -> skip ;

mode DQ_MODE;
DQ_STRING : (~["\\] | '\\' .)+ -> type(STRING) ;
DQ_END : '"' -> type(DQUOTE), popMode ;

mode SQ_MODE;
SQ_STRING : (~['\\] | '\\' .)+ -> type(STRING) ;
SQ_END : '\'' -> type(SQUOTE), popMode ;

// The text of a process, up to the closing brace outside quotes.
mode PROCESS_MODE;
PROCESS_TEXT : (~[{}"'\\] | '\\' . | '"' (~["\\] | '\\' .)* '"' | '\'' (~['\\] | '\\' .)* '\'')+ ;
PROCESS_CLOSE : '}' -> popMode ;
