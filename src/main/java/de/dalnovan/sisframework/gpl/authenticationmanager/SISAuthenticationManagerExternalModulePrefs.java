/*
 * Stores Serializable objects as strings in a private SharedPreferences file named AUTH_ plus the
 * library's name, so libraries with different names use separate files. ObjectSerializerUtils
 * converts values to and from strings. A missing key hands null to stringToObject.
 */
package de.dalnovan.sisframework.gpl.authenticationmanager;

import android.content.Context;
import android.content.SharedPreferences;

import de.dalnovan.sisframework.LibraryInterface;
import de.dalnovan.sisframework.utils.ObjectSerializerUtils;

import java.io.Serializable;

class SISAuthenticationManagerExternalModulePrefs {
    
    private SharedPreferences mAppPreferences = null;
    
    SISAuthenticationManagerExternalModulePrefs(Context aContext, LibraryInterface aLibraryInterface) {
        String appPrefs = String.format("AUTH_%s", aLibraryInterface.getName());
        mAppPreferences = aContext.getApplicationContext().getSharedPreferences(appPrefs, Context.MODE_PRIVATE);
    }
    
    <T extends Serializable> T getSerializableObject(String aKey, Class<T> aClass) {
        return ObjectSerializerUtils.stringToObject(mAppPreferences.getString(aKey, null), aClass);
    }
    
    boolean setSerializableObject(String aKey, Serializable aValue) {
        SharedPreferences.Editor appFileEditor = mAppPreferences.edit();
        // A null value deletes the key instead of storing a serialized null.
        if (aValue == null) {
            appFileEditor.remove(aKey);
        } else {
            String value = ObjectSerializerUtils.objectToString(aValue);
            appFileEditor.putString(aKey, value);
        }
        // commit writes synchronously and returns whether the write succeeded.
        return appFileEditor.commit();
    }

}
