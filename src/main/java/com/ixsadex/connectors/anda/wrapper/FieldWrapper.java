/*
 * Pairs a propertyName with a solrFieldName in two public mutable fields set only by the
 * constructor.
 */
package com.ixsadex.connectors.anda.wrapper;

public class FieldWrapper {

    public String propertyName;
    public String solrFieldName;

    public FieldWrapper(String propertyName, String solrFieldName){
        this.propertyName = propertyName;
        this.solrFieldName = solrFieldName;
    }
}
