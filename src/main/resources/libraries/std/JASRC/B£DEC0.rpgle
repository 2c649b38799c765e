**free
// Interface of B£DEC0: the existence and description of an object.
dcl-ds £DECDO_T;
  £DECO_DESC char(100);
end-ds;
dcl-pi *n;
  £DECTP char(2);
  £DECPA char(10);
  £DECCD char(50);
  £DECDE char(100);
  £DECDO likeds(£DECDO_T);
  £DEC35 char(1);
  £DEC36 char(1);
end-pi;
