**free
// Interface of B£K89G: insert (AziExe 01), update (02) and delete (04) an entity instance.
dcl-pi *n;
  £K89I_FU char(10);
  £K89I_ME char(10);
  £K89I_TP varchar(12);
  £K89I_CD varchar(50);
  £K89I_PA varchar(5000);
  £K89O_35 ind;
  £K89O_VA varchar(500);
end-pi;
