**free
// Interface of B£G00A: read (IN) and write (OUT) a variable of the user's session.
dcl-ds £G00DA_T;
  £G00TE char(50);
  £G00RE char(1000);
end-ds;
dcl-pi *n;
  £G00FU char(10);
  £G00DA likeds(£G00DA_T);
  £G0035 ind;
  £G0036 ind;
end-pi;
