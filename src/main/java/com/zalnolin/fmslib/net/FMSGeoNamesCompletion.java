package com.zalnolin.fmslib.net;

/**
 * Receives the results of an FMSGeoNamesClient search, or its error, with the caller's tag.
 */
public interface FMSGeoNamesCompletion {

    void result(Object tag, FMSGeoNamesSearchResult[] results);

    void error(Object tag, FMSGeoNamesError error);
}
