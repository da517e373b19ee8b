package de.dalnovan.sisframework.sfl.mapping;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Diese Klasse enthält + liest.schreibt die Einstellungen, Paramater etc. für das Modul.
 */
class SISMappingSFLModulePrefs {

    private static final String NAME = SISMappingSFLModulePrefs.class.getSimpleName();

    private static final String KEY_ETAG_MAP_DATA = "key_etag_map_data";

    private static final String KEY_ETAG_DYNAMIC_POI_DATA = "key_etag_dynamic_poi_data";

    private SharedPreferences mAppPreferences = null;

    /**
     * Standard-Konstruktor.
     *
     * @param xiContext - die Context ist wichtig für das Laden der Einstellungen
     */
    public SISMappingSFLModulePrefs(Context xiContext) {
        // The application context keeps the preferences from holding on to an Activity. The file
        // name is the class's simple name.
        mAppPreferences = xiContext.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Liest den gespeicherten Wert für Map-Daten-ETag
     *
     * @return - null oder String
     */
    public String getETagForMapData() {
        // Returns null when no ETag was ever stored or after it was cleared with null.
        return mAppPreferences.getString(KEY_ETAG_MAP_DATA, null);
    }

    /**
     * Setzt einen Wert für den Map-Daten-ETag
     *
     * @param xiETag - null oder gültiger String
     * @return true, wenn erfolgreich gespeichert
     */
    public boolean setETagForMapData(String xiETag) {
        SharedPreferences.Editor vEditor = mAppPreferences.edit();
        // A null ETag removes the key, so the getter falls back to its null default.
        if (xiETag == null) {
            vEditor.remove(KEY_ETAG_MAP_DATA);
        } else {
            vEditor.putString(KEY_ETAG_MAP_DATA, xiETag);
        }
        // commit writes synchronously and reports success, which this method returns.
        return vEditor.commit();
    }

    /**
     * Liest den gespeicherten Wert für Dynamic-Poi-Daten-ETag
     *
     * @return - null oder String
     */
    public String getETagForDynamicPoiData() {
        return mAppPreferences.getString(KEY_ETAG_DYNAMIC_POI_DATA, null);
    }

    /**
     * Setzt einen Wert für den Dynamic-Poi-Daten-ETag
     *
     * @param xiETag - null oder gültiger String
     * @return true, wenn erfolgreich gespeichert
     */
    public boolean setETagForDynamicPoiData(String xiETag) {
        SharedPreferences.Editor vEditor = mAppPreferences.edit();
        // This follows the same null handling as setETagForMapData: a null value removes the key.
        if (xiETag == null) {
            vEditor.remove(KEY_ETAG_DYNAMIC_POI_DATA);
        } else {
            vEditor.putString(KEY_ETAG_DYNAMIC_POI_DATA, xiETag);
        }
        return vEditor.commit();
    }

}
