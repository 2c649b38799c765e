**free
// Interface of B£K04G: the tooltip flag and the graphic form of an object type.
dcl-ds £K04DI_T;
  £K04I_TP char(2);
  £K04I_PA char(10);
end-ds;
dcl-ds £K04DO_T;
  £K04O_FG char(3);
  £K04O_TT char(1);
end-ds;
dcl-pi *n;
  £K04DI likeds(£K04DI_T);
  £K04DO likeds(£K04DO_T);
end-pi;
