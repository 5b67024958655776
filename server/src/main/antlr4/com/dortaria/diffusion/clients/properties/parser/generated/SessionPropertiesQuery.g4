// Session filter over session properties, for example
//   $Principal is "admin" and (Department in ['Sales', 'IT'] or not has Country)
//   hasRoles ["ADMIN", "OPERATOR"]      all
// Parsed by CQSessionPropertiesQueryParserImpl (CQSessionPropertiesQueryVisitor).
grammar SessionPropertiesQuery;

options { caseInsensitive = true; }

query : statement EOF ;

// NOT binds tightest, then AND, then OR.
statement
    : clause                        # clauz
    | negation                      # negate
    | statement K_AND statement     # intersect
    | statement K_OR statement      # union
    ;

negation : K_NOT clause             # notEqual ;

clause
    : '(' statement ')'             # braces
    | ID K_IS STRING                # is
    | ID K_IS K_NOT STRING          # isNot
    | ID K_IN list                  # in
    | ID K_MATCHES STRING           # matches
    | K_HAS ID                      # hasProperty
    | K_HAS_ROLES list              # hasRoles
    | K_ALL                         # all
    ;

list : '[' (STRING (',' STRING)*)? ']' ;

K_AND : 'and' ;
K_OR : 'or' ;
K_NOT : 'not' ;
K_IS : 'is' ;
K_IN : 'in' ;
K_MATCHES : 'matches' ;
K_HAS_ROLES : 'hasRoles' ;
K_HAS : 'has' ;
K_ALL : 'all' ;

// A property name; names of fixed properties start with $.
ID : [a-z_$] [a-z0-9_$\-]* ;
STRING : '"' (~["\\] | '\\' .)* '"' | '\'' (~['\\] | '\\' .)* '\'' ;
WS : [ \t\r\n]+ -> skip ;
