/*
 * One grammar for DUD contracts (.dud) and compositions (.cmp).
 * Top level: "KEY v1,v2;" properties, INPUTS/OUTPUTS sections, VISUALIZE sections, the GENERATES
 * section (its header line names the kind, the rest up to ENDGENERATES is the template),
 * INSTANCE blocks of a composition, and custom blocks "NAME key value; ... END".
 */
grammar Dude;

dude : item* EOF ;

item : property | section | visualize | generates | instance | custom ;

property : WORD values? ';' ;

values : value (',' value)* ;

value : WORD | STRING ;

section : ('INPUTS' | 'OUTPUTS') element* 'END' ;

visualize : 'VISUALIZE' WORD opts? element* 'END' ;

element : WORD WORD paren* opts? (';' | element+ 'END') ;

paren : '(' (pitem (',' pitem)*)? ')' ;

pitem : WORD record | value ('=' value)? ;

record : '{' (field (',' field)*)? '}' ;

field : WORD record | WORD '(' WORD ')' | WORD WORD? ;

opts : ':' option (',' option)* ;

option : WORD ('(' (oparam (',' oparam)*)? ')')? ;

oparam : WORD '(' (oparam (',' oparam)*)? ')' | value ('=' value)? ('->' value)? ;

generates : GENERATES ;

instance : 'INSTANCE' WORD '(' WORD ')' iprop* 'END' ;

iprop : WORD '=' values? ;

custom : WORD (property | custom)* 'END' ;

GENERATES : 'GENERATES' .*? 'ENDGENERATES' ;

STRING : '"' (~["\\\r\n] | '\\' .)* '"' | '\'' (~['\\\r\n] | '\\' .)* '\'' ;

WORD : '-'? [a-zA-Z0-9_.^|$#@*]+ ;

LINE_COMMENT : '//' ~[\r\n]* -> skip ;

BLOCK_COMMENT : '/*' .*? '*/' -> skip ;

WS : [ \t\r\n]+ -> skip ;
