// System authentication store script: one command a line, for example
//   allow anonymous connections ["CLIENT"]
//   deny anonymous connections
//   abstain anonymous connections
//   add principal "admin" "password" ["ADMINISTRATOR"]
//   add principal "control" encrypted "<hash>" ["CONTROL"] locked by "admin"
//   set password "admin" "secret"
//   verify password "admin" "secret"
//   assign roles "admin" ["ADMINISTRATOR", "OPERATOR"]
//   remove principal "control"
//   trust client proposed property "Department" in ["Accounts", "Sales"]
//   trust client proposed property "Country" matches "[A-Z]{2}"
//   ignore client proposed property "Country"
// Parsed by SystemAuthenticationDSLParser. Keywords ignore case.
grammar SystemAuthentication;

options { caseInsensitive = true; }

commands : line* EOF ;

line : command ;

command
    : addPrincipal
    | addPrincipalEncrypted
    | addPrincipalLocked
    | addPrincipalEncryptedLocked
    | setPassword
    | verifyPassword
    | assignRoles
    | removePrincipal
    | allowAnonymous
    | denyAnonymous
    | abstainAnonymous
    | trustClientProposedPropertyIn
    | trustClientProposedPropertyMatches
    | ignoreClientProposedProperty
    ;

addPrincipal : K_ADD K_PRINCIPAL principal password roles ;

addPrincipalEncrypted : K_ADD K_PRINCIPAL principal K_ENCRYPTED password roles ;

addPrincipalLocked : K_ADD K_PRINCIPAL principal password roles K_LOCKED K_BY lockPrincipal ;

addPrincipalEncryptedLocked : K_ADD K_PRINCIPAL principal K_ENCRYPTED password roles K_LOCKED K_BY lockPrincipal ;

setPassword : K_SET K_PASSWORD principal password ;

verifyPassword : K_VERIFY K_PASSWORD principal password ;

assignRoles : K_ASSIGN K_ROLES principal roles ;

removePrincipal : K_REMOVE K_PRINCIPAL principal ;

allowAnonymous : K_ALLOW K_ANONYMOUS K_CONNECTIONS roles? ;

denyAnonymous : K_DENY K_ANONYMOUS K_CONNECTIONS ;

abstainAnonymous : K_ABSTAIN K_ANONYMOUS K_CONNECTIONS ;

trustClientProposedPropertyIn : K_TRUST K_CLIENT K_PROPOSED K_PROPERTY property K_IN propertyValues ;

trustClientProposedPropertyMatches : K_TRUST K_CLIENT K_PROPOSED K_PROPERTY property K_MATCHES regex ;

ignoreClientProposedProperty : K_IGNORE K_CLIENT K_PROPOSED K_PROPERTY property ;

principal : QUOTED_STRING ;

password : QUOTED_STRING ;

lockPrincipal : QUOTED_STRING ;

roles : LBRACKET (role (COMMA role)*)? RBRACKET ;

role : QUOTED_STRING ;

property : QUOTED_STRING ;

propertyValues : LBRACKET (propertyValue (COMMA propertyValue)*)? RBRACKET ;

propertyValue : QUOTED_STRING ;

regex : QUOTED_STRING ;

K_ADD : 'add' ;
K_PRINCIPAL : 'principal' ;
K_ENCRYPTED : 'encrypted' ;
K_LOCKED : 'locked' ;
K_BY : 'by' ;
K_SET : 'set' ;
K_VERIFY : 'verify' ;
K_PASSWORD : 'password' ;
K_ASSIGN : 'assign' ;
K_ROLES : 'roles' ;
K_REMOVE : 'remove' ;
K_ALLOW : 'allow' ;
K_DENY : 'deny' ;
K_ABSTAIN : 'abstain' ;
K_ANONYMOUS : 'anonymous' ;
K_CONNECTIONS : 'connections' ;
K_TRUST : 'trust' ;
K_IGNORE : 'ignore' ;
K_CLIENT : 'client' ;
K_PROPOSED : 'proposed' ;
K_PROPERTY : 'property' ;
K_IN : 'in' ;
K_MATCHES : 'matches' ;

LBRACKET : '[' ;
RBRACKET : ']' ;
COMMA : ',' ;
// Quoted text; a backslash escapes the next character.
QUOTED_STRING : '"' (~["\\\r\n] | '\\' .)* '"' | '\'' (~['\\\r\n] | '\\' .)* '\'' ;
WS : [ \t\r\n]+ -> skip ;
