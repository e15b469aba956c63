/*
 * Stand-in for androidcontacts (com.tomash:androidcontacts), which no registry here serves:
 * one of a contact's phone numbers.
 */
package com.tomash.androidcontacts.contactgetter.entity;

public class PhoneNumber {
    private final String mainData;

    public PhoneNumber(String mainData) {
        this.mainData = mainData;
    }

    public String getMainData() {
        return mainData;
    }
}
