package com.calvivia.messenger.model;

/**
 * One entry of the country list: the country name and its dialing code without "+", e.g. "994".
 */
public class CountryCode {

    private String name;
    private String code;

    public CountryCode() {
    }

    public CountryCode(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return name + " (+" + code + ")";
    }
}
