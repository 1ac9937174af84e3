/*
 * Links the phone's contacts provider with the app's TblUser table, matching on the Phone.DATA4
 * column, the provider's normalized-number column. Names are resolved either one number at a time
 * (getContactNameByPhone) or by fetching a batch once with getContactNameByPhoneList and then
 * searching it in memory with getContactName. loadContactUserItem searches contacts by text,
 * collects their numbers into one IN list, reads matching TblUser rows, then walks the contact
 * cursor a second time to build ContactUserItem entries with user ID and token attached. On API 21
 * and later the contact queries ask the provider to drop duplicate entries.
 */
package com.dormetro.utility;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.dormetro.ContactSelectAdapter;
import com.dormetro.ContactSelectAdapter.ContactUserItem;
import com.dormetro.UserDB;

import java.util.ArrayList;
import java.util.List;

public class PhoneContact {

    /**
     * One contact row: its display name and its DATA4 number.
     */
    public static class ContactNameByPhone {
        public String _szUserName;
        public String _szPhoneNum;
    }

    /**
     * Reads the user's phone number from UserDB, then does a single-number lookup; the result is
     * "" when no contact matches.
     */
    public static String getContactNameByUserID(Context context, long lUsrID)
    {
        UserDB ux = new UserDB(context);
        String szPhoneNum = ux.getUserPhone(lUsrID);

        return getContactNameByPhone(context, szPhoneNum);
    }

    /**
     * szRefPhoneNum is placed unchanged inside IN (...), so it must already be a comma-separated
     * list of quoted SQL literals, such as '+6012','+6013'. Rows are sorted by display name.
     * Returns null if the provider gives no cursor, and an empty list if nothing matches.
     */
    public static List<ContactNameByPhone> getContactNameByPhoneList(Context context, String szRefPhoneNum) {

        Cursor people;
        if (Build.VERSION.SDK_INT < 21) {
            people = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.DATA4},
                    ContactsContract.CommonDataKinds.Phone.DATA4 + " IN (" + szRefPhoneNum + ")",
                    null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        } else {
            // The remove_duplicate_entries query parameter asks the provider to collapse repeated
            // rows for the same number.
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI.buildUpon().appendQueryParameter("remove_duplicate_entries", "1").build();
            people = context.getContentResolver().query(
                    uri,
                    new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.DATA4},
                    ContactsContract.CommonDataKinds.Phone.DATA4 + " IN (" + szRefPhoneNum + ")",
                    null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        }

        if (people == null) return null;

        int indexName = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        int indexNumber = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA4);

        List<ContactNameByPhone> listcn  = new ArrayList<>();

        if (people.moveToFirst()) {
            do {
                ContactNameByPhone cn = new ContactNameByPhone();
                cn._szUserName = people.getString(indexName);
                cn._szPhoneNum = people.getString(indexNumber);

                listcn.add(cn);

            } while (people.moveToNext());
        }
        people.close();

        return listcn;
    }

    /**
     * Returns the name of the first entry whose number equals the reference or the reference minus
     * its first character. For example, "+6012" matches a stored "+6012" or "6012". Because the
     * list is in display-name order, the earliest name wins. Returns "" for a null list or no
     * match.
     */
    public static String getContactName(List<ContactNameByPhone> listCn, String szRefPhoneNum) {

        if (listCn == null) return "";

        for( ContactNameByPhone cn : listCn) {
            if (cn._szPhoneNum.equals(szRefPhoneNum) || cn._szPhoneNum.equals(szRefPhoneNum.substring(1)))
                return cn._szUserName;
        }

        return "";
    }

    /**
     * Binds the number as a parameter and returns the first row's name. No sort order is given, so
     * when several contacts share the number the provider decides which comes first. Returns "" if
     * there is no cursor or no row.
     */
    public static String getContactNameByPhone(Context context, String szRefPhoneNum) {

        Cursor people = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.DATA4},
                ContactsContract.CommonDataKinds.Phone.DATA4 + " = ?",
                new String[] { szRefPhoneNum },
                null);

        if (people == null) return "";

        int indexName = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

        String szRet = "";

        // On an empty cursor moveToFirst simply returns false; getString is reached only when a
        // row exists.
        people.moveToFirst();
        if (people.getCount() > 0) {
            szRet = people.getString(indexName);
        }
        people.close();

        return szRet;

    }

    /**
     * An empty search text lists every contact with a non-empty DATA4. Otherwise it keeps contacts
     * whose name or number contains the text (LIKE %text%), sorted by display name. The same
     * cursor is read twice, once to build the number list for TblUser and once to build the items,
     * so it stays open until the end.
     */
    public static List<ContactUserItem> loadContactUserItem(Context context, String szTextSch) {

        Cursor people;
        if (Build.VERSION.SDK_INT < 21) {

            if (szTextSch.length() > 0) {
                people = context.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI
                        , new String[]{CommonDataKinds.Phone._ID,CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.DATA4}
                        , " (" + CommonDataKinds.Phone.DISPLAY_NAME + " like ? OR  " +
                                CommonDataKinds.Phone.DATA4 + " like ?) "
                        , new String[]{"%" + szTextSch + "%", "%" + szTextSch + "%"}
                        , CommonDataKinds.Phone.DISPLAY_NAME);
            } else {
                // No _ID is projected here; only the name and number are read later.
                people = context.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI
                        , new String[]{CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.DATA4}
                        , CommonDataKinds.Phone.DATA4 + " <> ''"
                        , null
                        , CommonDataKinds.Phone.DISPLAY_NAME);
            }
        } else {

            Uri uri = CommonDataKinds.Phone.CONTENT_URI.buildUpon().appendQueryParameter("remove_duplicate_entries", "1").build();
            if (szTextSch.length() > 0) {
                people = context.getContentResolver().query(uri
                        , new String[]{CommonDataKinds.Phone._ID,CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.DATA4}
                        , " (" + CommonDataKinds.Phone.DISPLAY_NAME + " like ? OR  " +
                                CommonDataKinds.Phone.DATA4 + " like ?) "
                        , new String[]{"%" + szTextSch + "%", "%" + szTextSch + "%"}
                        , CommonDataKinds.Phone.DISPLAY_NAME);
            } else {
                people = context.getContentResolver().query(uri
                        , new String[]{CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.DATA4}
                        , CommonDataKinds.Phone.DATA4 + " <> ''"
                        , null
                        , CommonDataKinds.Phone.DISPLAY_NAME);
            }
        }

        // The name column must exist or this throws; the number column uses the non-throwing
        // lookup.
        int indexName = people.getColumnIndexOrThrow(CommonDataKinds.Phone.DISPLAY_NAME);
        int indexNumber = people.getColumnIndex(CommonDataKinds.Phone.DATA4);

        StringBuilder szPhoneNum = new StringBuilder();

        if (people.moveToFirst()) {
            do
            {
                // String.valueOf turns a null number into the text "null", so every row adds one
                // literal. sqlEscapeString wraps the value in single quotes and doubles any inner
                // quote, so +6012 becomes '+6012'.
                String szNum = DatabaseUtils.sqlEscapeString(String.valueOf(people.getString(indexNumber)));
                if (szPhoneNum.length() != 0)
                    szPhoneNum.append("," + szNum);
                else
                    szPhoneNum.append(szNum);

            } while (people.moveToNext());
        }

        UserDB userDB = new UserDB(context);
        SQLiteDatabase sqlite = userDB.getReadableDatabase();

        List<String> listPhone = new ArrayList<>();
        List<String> listTNFileToken = new ArrayList<>();
        List<Long> listUserID = new ArrayList<>();

        // The escaped numbers fill the IN list, so only TblUser rows whose PhoneNum exactly equals
        // a contact's DATA4 are returned.
        Cursor cur = sqlite.rawQuery("select UserID,PhoneNum,TNFileToken from TblUser where PhoneNum IN (" + szPhoneNum + ")", null);
        if (cur.moveToFirst()) {
            do
            {
                // The three lists are filled in step, so one index from listPhone.indexOf gives
                // the matching user ID and token. If a number appears twice, indexOf returns its
                // first row.
                listPhone.add(cur.getString(1));
                listUserID.add(cur.getLong(0));
                listTNFileToken.add(cur.getString(2));

            } while (cur.moveToNext());
        }
        cur.close();
        // Only the UserDB handle is closed here; the contact cursor is still needed for the second
        // pass.
        sqlite.close();

        Long lUserID;

        List<ContactUserItem> listContactUser = new ArrayList<>();

        // The own number is compared with DATA4 after a "+" is added, so the stored number is
        // expected without the plus sign.
        String szMyNum = "+" + Comm.getMyFullPhoneNum(context);

        String szTNFileToken;

        if (people.moveToFirst()) {
            do
            {
                // Reset for each contact: a user ID of 0 and an empty token mark a contact with no
                // TblUser row.
                lUserID = 0L;
                szTNFileToken = "";
                int nIndex = listPhone.indexOf(people.getString(indexNumber));
                if (nIndex != -1) {
                    lUserID = listUserID.get(nIndex);

                    szTNFileToken = listTNFileToken.get(nIndex);
                }
                // My number shouldn't be included in list
                if (!szMyNum.equals(people.getString(indexNumber))) {
                    ContactSelectAdapter.ContactUserItem cu = new ContactSelectAdapter.ContactUserItem(lUserID, people.getString(indexNumber), "", people.getString(indexName), szTNFileToken);
                    listContactUser.add(cu);
                }

            } while (people.moveToNext());
        }

        people.close();

        return listContactUser;
    }
}
