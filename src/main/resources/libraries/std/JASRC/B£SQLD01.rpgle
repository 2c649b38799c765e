**free
// Interface of B£SQLD01: OPEN a query, NXTREC its next value, EXEC an update, CLOSE.
dcl-ds £SQLD_ERROR_T;
  £SQLD35 ind;
  £SQLDCOD int(10);
end-ds;
dcl-pi *n;
  £SQLD_FUNFU char(10);
  £SQLD_FUNME char(10);
  £SQLDString varchar(5000);
  £SQLDTable char(10);
  £SQLD_ERROR likeds(£SQLD_ERROR_T);
end-pi;
