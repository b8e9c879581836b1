/*
 * Tokens of a geo analytics query (see SelectStatementParser.g4). Keywords are case insensitive
 * and reserved: a column of such a name is written in brackets, [select]. The numbers of the
 * token types are used by QueryParserListener: 16 inline data, 17 number, 18 string,
 * 20 identifier.
 */
lexer grammar QueryLexer;

options { caseInsensitive = true; }

K_SELECT : 'select' ;
K_FROM : 'from' ;
K_DATASOURCE : 'datasource' ;
K_CSV : 'csv' ;
K_GEOFILE : 'geofile' ;
K_INLINE : 'inline' ;
K_LOCATIONSERVICE : 'locationservice' ;
K_DATABASE : 'database' ;
K_INTABLE : 'intable' ;
K_PRELOAD : 'preload' ;

STAR : '*' ;
OPEN_PAR : '(' ;
CLOSE_PAR : ')' ;
COMMA : ',' ;
EQUALS : '=' ;

/** Inline CSV data between braces. */
INLINE_DATA : '{' ~[}]* '}' ;

NUMBER : '-'? [0-9]+ ( '.' [0-9]+ )? ( 'e' [+-]? [0-9]+ )? ;

/** A quoted string; a quote inside is written twice. */
STRING : '\'' ( ~'\'' | '\'\'' )* '\'' ;

/** A name in brackets, which may hold spaces and reserved words. */
BRACKETED_IDENTIFIER : '[' ~[\]]* ']' ;

IDENTIFIER : [\p{L}_] [\p{L}\p{N}_.]* ;

WS : [ \t\r\n]+ -> skip ;

COMMENT : ( '/*' .*? '*/' | '//' ~[\r\n]* ) -> skip ;
