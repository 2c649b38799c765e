**free
// Interface of B£CRNI: the next number of a numerator.
dcl-pi *n;
  N£SUBS char(2);
  N£NNUM char(15);
  N£DATA packed(8:0);
  N£NUME char(10);
  N£ERR char(1);
  N£COMM char(50);
end-pi;
