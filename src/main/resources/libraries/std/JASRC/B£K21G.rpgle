**free
// Interface of B£K21G: business events. Function EVE submits the event £K21I_EV,
// TE(type) UT(user) TS(ms) CL(class) IS(code) DT(data).
dcl-ds £K21DSI_T;
  £K21I_FU char(10);
  £K21I_ME char(10);
  £K21I_EV char(5000);
end-ds;
dcl-ds £K21DSO_T;
  £K21O_35 ind;
  £K21O_VA char(500);
end-ds;
dcl-pi *n;
  £K21DSI likeds(£K21DSI_T);
  £K21DSO likeds(£K21DSO_T);
end-pi;
