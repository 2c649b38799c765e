**free
// A copy shipped with the tests.
dcl-s TESTVAR char(10);
