// Security store script: one command a line, for example
//   version 2
//   set roles for anonymous sessions ["CLIENT"]
//   set roles for named sessions ["CLIENT"]
//   set "ADMINISTRATOR" permissions [CONTROL_SERVER, VIEW_SERVER, MODIFY_SECURITY]
//   set "CLIENT" default path permissions [READ_TOPIC, SELECT_TOPIC]
//   set "CLIENT" path "a/b" permissions [UPDATE_TOPIC]
//   remove "CLIENT" permissions for path "a/b"
//   set "OPERATOR" includes ["CLIENT"]
//   set "ADMINISTRATOR" locked by "admin"
//   isolate path "a"
//   deisolate path "a"
// Parsed by SecurityDSLParser, which reads permissions by token type (AUTHENTICATE is 18 through
// EXPOSE_BRANCH at 38), so the order of the lexer rules is fixed. Keywords ignore case.
grammar Security;

options { caseInsensitive = true; }

commands : line* EOF ;

line : command ;

command
    : version
    | setRolesForAnonymousSessions
    | setRolesForNamedSessions
    | setPermissions
    | setDefaultPathPermissions
    | setPathPermissions
    | removePermissionsForPath
    | setRoleIncludes
    | setLockingPrincipalForRole
    | isolatePath
    | deisolatePath
    ;

version : K_VERSION K_V2 ;

setRolesForAnonymousSessions : K_SET K_ROLES K_FOR K_ANONYMOUS K_SESSIONS roles ;

setRolesForNamedSessions : K_SET K_ROLES K_FOR K_NAMED K_SESSIONS roles ;

setPermissions : setRole K_PERMISSIONS globalPermissions ;

setDefaultPathPermissions : setRole K_DEFAULT K_PATH K_PERMISSIONS pathPermissions ;

// The role, the path and the permissions are children 0, 2 and 4.
setPathPermissions : setRole K_PATH path K_PERMISSIONS pathPermissions ;

removePermissionsForPath : K_REMOVE role K_PERMISSIONS K_FOR K_PATH path ;

setRoleIncludes : setRole K_INCLUDES roles ;

setLockingPrincipalForRole : K_SET role K_LOCKED K_BY lock ;

isolatePath : K_ISOLATE K_PATH path ;

deisolatePath : K_DEISOLATE K_PATH path ;

setRole : K_SET QUOTED_STRING ;

roles : LBRACKET (role (COMMA role)*)? RBRACKET ;

role : QUOTED_STRING ;

path : QUOTED_STRING ;

lock : QUOTED_STRING ;

globalPermissions : LBRACKET (globalPermission (COMMA globalPermission)*)? RBRACKET ;

globalPermission
    : AUTHENTICATE | VIEW_SESSION | MODIFY_SESSION | REGISTER_HANDLER | CONTROL_SERVER | VIEW_SERVER
    | VIEW_SECURITY | MODIFY_SECURITY | READ_TOPIC_VIEWS | MODIFY_TOPIC_VIEWS
    ;

pathPermissions : LBRACKET (pathPermission (COMMA pathPermission)*)? RBRACKET ;

pathPermission
    : READ_TOPIC | SELECT_TOPIC | UPDATE_TOPIC | MODIFY_TOPIC | SEND_TO_MESSAGE_HANDLER | SEND_TO_SESSION
    | QUERY_OBSOLETE_TIME_SERIES_EVENTS | EDIT_TIME_SERIES_EVENTS | EDIT_OWN_TIME_SERIES_EVENTS
    | ACQUIRE_LOCK | EXPOSE_BRANCH
    ;

// Token types 1 to 17.
K_SET : 'set' ;
K_ROLES : 'roles' ;
K_FOR : 'for' ;
K_ANONYMOUS : 'anonymous' ;
K_NAMED : 'named' ;
K_SESSIONS : 'sessions' ;
K_PERMISSIONS : 'permissions' ;
K_DEFAULT : 'default' ;
K_PATH : 'path' ;
K_INCLUDES : 'includes' ;
K_REMOVE : 'remove' ;
K_LOCKED : 'locked' ;
K_BY : 'by' ;
K_ISOLATE : 'isolate' ;
K_DEISOLATE : 'deisolate' ;
K_VERSION : 'version' ;
K_V2 : '2' ;

// Global permissions, token types 18 to 27.
AUTHENTICATE : 'AUTHENTICATE' ;
VIEW_SESSION : 'VIEW_SESSION' ;
MODIFY_SESSION : 'MODIFY_SESSION' ;
REGISTER_HANDLER : 'REGISTER_HANDLER' ;
CONTROL_SERVER : 'CONTROL_SERVER' ;
VIEW_SERVER : 'VIEW_SERVER' ;
VIEW_SECURITY : 'VIEW_SECURITY' ;
MODIFY_SECURITY : 'MODIFY_SECURITY' ;
READ_TOPIC_VIEWS : 'READ_TOPIC_VIEWS' ;
MODIFY_TOPIC_VIEWS : 'MODIFY_TOPIC_VIEWS' ;

// Path permissions, token types 28 to 38.
READ_TOPIC : 'READ_TOPIC' ;
SELECT_TOPIC : 'SELECT_TOPIC' ;
UPDATE_TOPIC : 'UPDATE_TOPIC' ;
MODIFY_TOPIC : 'MODIFY_TOPIC' ;
SEND_TO_MESSAGE_HANDLER : 'SEND_TO_MESSAGE_HANDLER' ;
SEND_TO_SESSION : 'SEND_TO_SESSION' ;
QUERY_OBSOLETE_TIME_SERIES_EVENTS : 'QUERY_OBSOLETE_TIME_SERIES_EVENTS' ;
EDIT_TIME_SERIES_EVENTS : 'EDIT_TIME_SERIES_EVENTS' ;
EDIT_OWN_TIME_SERIES_EVENTS : 'EDIT_OWN_TIME_SERIES_EVENTS' ;
ACQUIRE_LOCK : 'ACQUIRE_LOCK' ;
EXPOSE_BRANCH : 'EXPOSE_BRANCH' ;

LBRACKET : '[' ;
RBRACKET : ']' ;
COMMA : ',' ;
// Quoted text; a backslash escapes the next character.
QUOTED_STRING : '"' (~["\\\r\n] | '\\' .)* '"' | '\'' (~['\\\r\n] | '\\' .)* '\'' ;
WS : [ \t\r\n]+ -> skip ;
