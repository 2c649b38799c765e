**free
// Interface of B£K11G: webservice integrations. Function SND with method REQ (to the gateway of
// the loa38 script of the section before the first dot of £K11I_SB) or FIL (to the K11 endpoint,
// £K11I_SB being section.config). $K11SK and $K11EK hold the variables sent: a 50-character name,
// then the value.
dcl-ds £K11DI_T;
  £K11I_FU char(10);
  £K11I_ME char(10);
  £K11I_SB char(100);
  £K11I_PL char(5000);
end-ds;
dcl-ds £K11DO_T;
  £K11O_35 ind;
  £K11O_36 ind;
  £K11O_RC char(10);
  £K11O_ST char(10);
  £K11O_M5 char(32);
end-ds;
dcl-pi *n;
  £K11DI likeds(£K11DI_T);
  £K11DO likeds(£K11DO_T);
  £K11SO varchar(30000);
  £K11HO varchar(5000);
  £K11GO char(1000);
  $K11SK char(1050) dim(20);
  $K11EK char(5050) dim(20);
end-pi;
