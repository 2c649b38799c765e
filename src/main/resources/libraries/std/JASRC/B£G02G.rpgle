**free
// Interface of B£G02G: encrypt, decrypt and hash a string.
dcl-pi *n;
  £G02FU char(10);
  £G02ME char(10);
  £G02PL char(5000);
  £G02EN char(5000);
  £G0235 ind;
end-pi;
