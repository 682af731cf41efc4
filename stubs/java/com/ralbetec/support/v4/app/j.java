// Stands in for support-v4 DialogFragment under its second minified name.
package com.ralbetec.support.v4.app;

public class j extends DialogFragment { }
