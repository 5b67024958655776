// Range of a time series topic's subscription or retained history, for example "limit 10" or
// "last 30s limit 100". Parsed by TimeSeriesRangeParserImpl.
grammar TimeSeriesSubscriptionRange;

expression : (limit | last)* EOF ;

// The most recent events, counted.
limit : LIMIT INT ;

// The events within a trailing window: ms, s or h.
last : LAST INT TIME_UNIT ;

LIMIT : [lL] [iI] [mM] [iI] [tT] ;
LAST : [lL] [aA] [sS] [tT] ;
TIME_UNIT : [mM] [sS] | [sS] | [hH] ;
INT : [0-9]+ ;
WS : [ \t\r\n]+ -> skip ;
