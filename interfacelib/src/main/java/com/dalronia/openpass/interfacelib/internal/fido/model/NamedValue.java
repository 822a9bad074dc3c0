/*
 * A plain key and value pair with package-visible fields and bean accessors; both stay null until
 * set, and nothing here checks or joins them.
 */
package com.dalronia.openpass.interfacelib.internal.fido.model;

/**
 * Serves as transport structure for named strings.
 */
@SuppressWarnings("ALL")
public class NamedValue {
    public NamedValue(){
    }

    String key;
    String value;

    public String getKey(){
        return key;
    }

    public void setKey(String key){
        this.key = key;
    }

    public String getValue(){
        return value;
    }

    public void setValue(String value){
        this.value = value;
    }
}
