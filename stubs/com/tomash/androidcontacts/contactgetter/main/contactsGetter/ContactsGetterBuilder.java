/*
 * Stand-in for androidcontacts (com.tomash:androidcontacts), which no registry here serves:
 * reads the device's contacts through ContactsContract and the ContentResolver.
 */
package com.tomash.androidcontacts.contactgetter.main.contactsGetter;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.tomash.androidcontacts.contactgetter.entity.ContactData;
import com.tomash.androidcontacts.contactgetter.entity.NameData;
import com.tomash.androidcontacts.contactgetter.entity.PhoneNumber;
import com.tomash.androidcontacts.contactgetter.main.FieldType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactsGetterBuilder {
    private final Context context;
    private final EnumSet<FieldType> fields = EnumSet.noneOf(FieldType.class);

    public ContactsGetterBuilder(Context context) {
        this.context = context;
    }

    public ContactsGetterBuilder addField(FieldType... fieldTypes) {
        fields.addAll(Arrays.asList(fieldTypes));
        return this;
    }

    public List<ContactData> buildList() {
        Map<Long, ContactData> contacts = new LinkedHashMap<>();
        String[] projection = {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1};
        String selection = ContactsContract.Data.MIMETYPE + " IN (?, ?)";
        String[] args = {StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE};
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, args, null)) {
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String mimeType = cursor.getString(1);
                String data = cursor.getString(2);
                ContactData contact = contacts.get(id);
                if (contact == null) {
                    contact = new ContactData();
                    contacts.put(id, contact);
                }
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType) && fields.contains(FieldType.NAME_DATA)) {
                    contact.setNameData(new NameData(data));
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType) && fields.contains(FieldType.PHONE_NUMBERS)) {
                    contact.getPhoneList().add(new PhoneNumber(data));
                }
            }
        }
        return new ArrayList<>(contacts.values());
    }
}
