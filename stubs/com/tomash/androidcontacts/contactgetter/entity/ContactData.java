/*
 * Stand-in for androidcontacts (com.tomash:androidcontacts), which no registry here serves:
 * one contact of the device, with the fields that were asked for.
 */
package com.tomash.androidcontacts.contactgetter.entity;

import java.util.ArrayList;
import java.util.List;

public class ContactData {
    private NameData nameData = new NameData(null);
    private final List<PhoneNumber> phoneList = new ArrayList<>();

    public NameData getNameData() {
        return nameData;
    }

    public void setNameData(NameData nameData) {
        this.nameData = nameData;
    }

    public List<PhoneNumber> getPhoneList() {
        return phoneList;
    }
}
