/*
 * Implements TokenStore on top of SecureStorage under a fixed key. load reads from SecureStorage
 * when AppHelper reports a stored value, and otherwise reads CardDatabase's security row.
 */
package app.storage;

import android.content.Context;

import app.net.TokenStore;
import app.core.AppHelper;
import secure.SecureStorage;

public class SecurityDataStore implements TokenStore {



    private String securityDataColumn = "COLUMN_SECURITY_DATA";
    @Override
    public void save(Context context, byte[] newData) {
        try {
            // The bytes become a String using the platform charset and come back through getBytes.
            // Any exception is printed and the save is dropped.
            SecureStorage.putString(securityDataColumn, new String(newData), context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] load(Context context) {
        // prefer the value in secure storage, otherwise fall back to the database
        if(AppHelper.getStoredValue(context,securityDataColumn)!=null){
            return SecureStorage.getString(securityDataColumn, context, "").getBytes();
        }else{
            return CardDatabase.getSecurityData();
        }
    }


}
