// Stands in for support-v4 content.Loader (minified): marks the loaders that app.r hands to the platform LoaderManager.
package com.ralbetec.support.v4.a;

public interface k<D> { }
