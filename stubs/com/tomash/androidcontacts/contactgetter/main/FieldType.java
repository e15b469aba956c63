/*
 * Stand-in for androidcontacts (com.tomash:androidcontacts), which no registry here serves:
 * the contact fields that ContactsGetterBuilder can read.
 */
package com.tomash.androidcontacts.contactgetter.main;

public enum FieldType {
    NAME_DATA, PHONE_NUMBERS
}
