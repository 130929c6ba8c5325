/*
 * Small stand-in for the rilixtech CountryCodePicker 1.x library, which no package registry
 * serves. It is written from this app's calls only.
 */
package com.rilixtech;

/**
 * A country the picker offers: ISO code, dialling code (digits, no "+") and name.
 */
public class Country {

    private final String iso;
    private final String phoneCode;
    private final String name;

    public Country(String iso, String phoneCode, String name) {
        this.iso = iso;
        this.phoneCode = phoneCode;
        this.name = name;
    }

    public String getIso() {
        return iso;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public String getName() {
        return name;
    }
}
