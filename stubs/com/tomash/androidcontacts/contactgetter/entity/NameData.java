/*
 * Stand-in for androidcontacts (com.tomash:androidcontacts), which no registry here serves:
 * a contact's name.
 */
package com.tomash.androidcontacts.contactgetter.entity;

public class NameData {
    private final String fullName;

    public NameData(String fullName) {
        this.fullName = fullName;
    }

    public String getFullName() {
        return fullName;
    }
}
