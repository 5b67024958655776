// Topic view specification, for example
//   map ?sensors// from server1 to views/<path(1)>/<scalar(/name)>
//       with properties 'TIME_SERIES_RETAINED_RANGE':'limit 10'
//       throttle to 2 updates every 5 seconds delay by 2 minutes
//       as <value(/reading)> type json separator '_' preserve topics
//       process {if "/level > 3" set(/alarm, true)}
//       insert other/<path(1)> key '/id' at '/details' default '{}'
//       patch '[{"op": "remove", "path": "/tmp"}]'
// Parsed by TopicViewParserImpl; the tokens come from TopicViewSpecificationLexer.
parser grammar TopicViewSpecificationParser;

options { tokenVocab = TopicViewSpecificationLexer; }

specification : source server? TO pathMapping clause* EOF ;

source : MAP string ;

server : FROM string ;

pathMapping : pathTemplate ;

// Literal fragments and directives, with no white space between them.
pathTemplate : (PATH_FRAGMENT | directive)+ ;

directive : pathDirective | scalarDirective | expandDirective ;

pathDirective : DIRECTIVE_OPEN PATH_DIRECTIVE LPAREN PARAMETER (COMMA PARAMETER)? RPAREN DIRECTIVE_CLOSE ;

scalarDirective : DIRECTIVE_OPEN SCALAR_DIRECTIVE LPAREN PARAMETER? (COMMA PARAMETER?)? RPAREN DIRECTIVE_CLOSE ;

expandDirective : DIRECTIVE_OPEN EXPAND_DIRECTIVE LPAREN PARAMETER? (COMMA PARAMETER?)? RPAREN DIRECTIVE_CLOSE ;

clause
    : properties
    | throttle
    | delay
    | valueMapping
    | insert
    | patch
    | process
    | preserve
    | separator
    | topicType
    ;

properties : WITH PROPERTIES propertyMapping (COMMA propertyMapping)* ;

propertyMapping : string COLON string ;

throttle : THROTTLE TO throttleCount EVERY (duration | timeUnit) ;

throttleCount : INTEGER? (UPDATE | UPDATES) ;

delay : DELAY BY (duration | timeUnit) ;

duration : INTEGER timeUnits ;

timeUnits : SECONDS | MINUTES | HOURS ;

timeUnit : SECOND | MINUTE | HOUR ;

valueMapping : AS valueTemplate ;

valueTemplate : valueDirective ;

valueDirective : DIRECTIVE_OPEN VALUE_DIRECTIVE LPAREN PARAMETER? RPAREN DIRECTIVE_CLOSE ;

// The keys are JSON pointers in quotes.
insert : INSERT pathMapping (KEY sourceKey)? (AT insertionKey)? defaultClause? ;

sourceKey : string ;

insertionKey : string ;

defaultClause : DEFAULT defaultValue ;

defaultValue : string ;

patch : PATCH patchString ;

// A JSON patch in quotes.
patchString : string ;

preserve : PRESERVE TOPICS ;

separator : SEPARATOR string ;

topicType : TYPE topicTypeName ;

topicTypeName : JSON | BINARY | RECORD_V2 | DOUBLE | INT64 | T_STRING | TIME_SERIES ;

process : PROCESS processTemplate ;

processTemplate : PROCESS_OPEN processString PROCESS_CLOSE ;

// Parsed by the TopicViewProcess grammar.
processString : PROCESS_TEXT ;

// Unquoted text, or text in double or single quotes; an empty quoted string has no STRING token.
string : STRING | DQUOTE STRING? DQUOTE | SQUOTE STRING? SQUOTE ;
