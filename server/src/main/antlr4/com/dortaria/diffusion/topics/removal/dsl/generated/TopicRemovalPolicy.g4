// Topic removal policy, for example
//   when no updates for 10m after 1h and subscriptions < 1 for 20m remove '?a/b//'
// Parsed by TopicRemovalParserImpl (TopicRemovalVisitor) and rewritten by TopicRemovalPreVisitor,
// whose output ("when ..." with " and ", " or ", " remove ") this grammar reads again.
grammar TopicRemovalPolicy;

statement : K_WHEN condition (K_REMOVE removeSelector)? EOF ;

removeSelector : STRING | K_BRANCH ;

condition : union | intersection ;

// OR binds looser than AND.
union
    : union K_OR intersection               # unionOrIntersect
    | intersection K_OR intersection        # intersectOrIntersect
    | '(' union ')'                         # braces
    ;

intersection
    : intersection K_AND criterion          # intersectAndCriterion
    | criterion K_AND criterion             # criterionAndCriterion
    | criterion K_AND union                 # criterionAndUnion
    | criterion                             # singleCriterion
    ;

criterion
    : K_TIME K_AFTER time                                               # timeAfter
    | K_LOCAL? K_SUBSCRIPTIONS '<' subscriptions forAfter               # subscriptionsLessThan
    | K_NO K_UPDATES forAfter                                           # noUpdates
    | K_NO K_LOCAL? K_SESSION K_HAS sessionCriteria optionalForAfter    # noSessionHas
    | K_THIS K_SESSION K_CLOSES                                         # thisSessionCloses
    ;

// Milliseconds since the epoch, or a quoted date.
time : NUMBER | STRING ;

subscriptions : NUMBER ;

// A session filter, quoted.
sessionCriteria : STRING ;

forAfter : K_FOR forPeriod (K_AFTER afterPeriod)? ;

optionalForAfter : (K_FOR forPeriod)? (K_AFTER afterPeriod)? ;

forPeriod : PERIOD ;

afterPeriod : PERIOD ;

K_WHEN : 'when' ;
K_REMOVE : 'remove' ;
K_BRANCH : 'branch' ;
K_AND : 'and' ;
K_OR : 'or' ;
K_TIME : 'time' ;
K_AFTER : 'after' ;
K_FOR : 'for' ;
K_LOCAL : 'local' ;
K_SUBSCRIPTIONS : 'subscriptions' ;
K_NO : 'no' ;
K_UPDATES : 'updates' ;
K_SESSION : 'session' ;
K_HAS : 'has' ;
K_THIS : 'this' ;
K_CLOSES : 'closes' ;

// A whole number and a unit: s, m, h or d.
PERIOD : [0-9]+ [smhd] ;
NUMBER : [0-9]+ ;
STRING : '"' (~["\\] | '\\' .)* '"' | '\'' (~['\\] | '\\' .)* '\'' ;
WS : [ \t\r\n]+ -> skip ;
