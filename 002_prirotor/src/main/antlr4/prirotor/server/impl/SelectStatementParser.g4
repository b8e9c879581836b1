/*
 * A geo analytics query: the operation, the columns of its result and its data sources.
 *
 *   SELECT [Points.Id], Areas_Id FROM Within(enclosed='Points', enclosing='Areas')
 *   DATASOURCE Points INLINE tableFields='Id,Point', geometryType='POINT' {Id	Point ...}
 *   DATASOURCE Areas GEOFILE url='http://host/areas.geojson'
 *   SELECT Id FROM Areas
 *
 * Without a column list (SELECT * FROM Within(...), or Within(...) alone) every column of the
 * result is returned. A SELECT after the data sources picks the columns of one data set.
 */
parser grammar SelectStatementParser;

options { tokenVocab = QueryLexer; }

statement
    : ( selectStatement fromPart | sseFromPart ) datasource* subSelectStatement* EOF
    ;

selectStatement
    : K_SELECT columnDef ( COMMA columnDef )*
    ;

columnDef
    : ( IDENTIFIER | BRACKETED_IDENTIFIER )+
    ;

fromPart
    : K_FROM IDENTIFIER OPEN_PAR datasourceParams CLOSE_PAR
    ;

sseFromPart
    : ( K_SELECT STAR K_FROM )? IDENTIFIER OPEN_PAR datasourceParams CLOSE_PAR
    ;

datasourceParams
    : ( parameter ( COMMA parameter )* )?
    ;

parameter
    : IDENTIFIER EQUALS value
    ;

value
    : STRING
    | NUMBER
    ;

datasource
    : K_DATASOURCE IDENTIFIER ( csv | geofile | inline | locationService | database | intable )
    ;

csv : K_CSV datasourceParams ;

geofile : K_GEOFILE datasourceParams ;

inline : K_INLINE datasourceParams INLINE_DATA ;

locationService : K_LOCATIONSERVICE datasourceParams ;

database : K_DATABASE datasourceParams ;

intable : K_INTABLE datasourceParams ;

subSelectStatement
    : ( K_SELECT STAR | selectStatement ) K_FROM IDENTIFIER
    ;
