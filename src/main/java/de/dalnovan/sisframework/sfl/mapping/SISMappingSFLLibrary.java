package de.dalnovan.sisframework.sfl.mapping;

import android.content.Context;

import de.dalnovan.sisframework.LibraryInterface;
import de.dalnovan.sisframework.LibraryType;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.mapping.data.SISCategory;
import de.dalnovan.sisframework.sfl.mapping.data.SISDynamicPoiDataType;
import de.dalnovan.sisframework.sfl.mapping.data.SISMapDataType;
import de.dalnovan.sisframework.sfl.mapping.data.SISMapItem;
import de.dalnovan.sisframework.sfl.mapping.data.SISPoiMapItem;
import de.dalnovan.sisframework.sfl.mapping.data.SISRouteMapItem;
import de.dalnovan.sisframework.sfl.mapping.data.SISZoneMapItem;

import java.util.List;

/**
 * The SISMappingSFLLibrary handles the mapping data of the SIS framework
 * (points of interest (POIs), zones, routes and dynamic POIs) and the
 * statistics about queried map items.
 */

public abstract class SISMappingSFLLibrary
        extends LibraryInterface {

    /**
     * Every instance reports SFL as its type through getLibraryType().
     */
    private static final LibraryType LIBRARY_TYPE = LibraryType.SFL;
    /**
     * Fixed name returned by getName(); its javadoc promises exactly "mapping".
     */
    private static final String NAME = "mapping";

    /**
     * Static and created once when the class loads, so every caller shares the same data type
     * objects and they are reachable without an instance.
     */
    private static final SISMapDataType mMapDataType = new SISMapDataType();
    private static final SISDynamicPoiDataType mDynamicPoiDataType = new SISDynamicPoiDataType();

    /**
     * Protected, so instances only come from subclasses and callers go through getInstance(). The
     * logger receives this before the subclass constructor body has run, so subclass fields are
     * still unassigned at that point.
     */
    protected SISMappingSFLLibrary() {
        super();

        // registers this library at the logger
        SISLog.registerLibraryLogger(this);
    }

    /**
     * Returns the instance of SISMappingSFLLibrary.
     *
     * @param context      the calling context
     * @return the library instance
     */
    public static synchronized SISMappingSFLLibrary getInstance(Context context) {
        // Synchronized on the class, so concurrent calls enter one at a time. Which instance comes
        // back, and what is kept of the context, is decided by SISMappingSFLLibraryImpl.
        return SISMappingSFLLibraryImpl.getInstance(context);
    }

    /**
     * Static method to access the supported SISMapDataType.
     *
     * @return the SISMapDataType
     */
    public static SISMapDataType getSISMapDataType() {
        // Returns the shared static object, never a new one, and works before getInstance() is
        // called.
        return mMapDataType;
    }

    /**
     * Static method to access the supported SISDynamicPoiDataType.
     *
     * @return the SISDynamicPoiDataType
     */
    public static SISDynamicPoiDataType getSISDynamicPoiDataType() {
        // Returns the shared static object, never a new one, and works before getInstance() is
        // called.
        return mDynamicPoiDataType;
    }

    /**
     * Returns the type of this library.
     * 
     * @return SFL
     */
    @Override
    public LibraryType getLibraryType() {
        // Always SFL, whichever subclass is running.
        return LIBRARY_TYPE;
    }

    /**
     * Returns "mapping" for the library managing mapping related activities.
     * 
     * @return "mapping"
     */
    @Override
    public String getName() {
        // Always "mapping", whichever subclass is running.
        return NAME;
    }

    /**
     * Used to initialize the mapping library providing the caller with feedback
     * about result of the initialisation process
     * 
     * @return SISStatus containing status information
     */
    public abstract SISStatus initialize();

    /**
     * Register a listener {@link OnSISMappingSFLListener} in order to get 
     * informed about new map data, new dynamic POI data and the statistics
     * upload status.
     *
     * @param listener OnSISMappingSFLListener
     */
    public abstract void registerOnSISMappingSFLListener(OnSISMappingSFLListener listener);

    /**
     * Unregister a listener which was previously registered to report map-related
     * information to the caller.
     * @param listener OnSISMappingSFLListener
     */
    public abstract void unregisterOnSISMappingSFLListener(OnSISMappingSFLListener listener);

    /**
     * Return a complete list of all {@link SISMapItem} items currently available.
     * 
     * @return A list of SIS map information
     */
    public abstract List<SISMapItem> getCompleteMapData();

    /**
     * Returns the SISMapItem for the given ID
     * 
     * @param    mapItemId the item ID
     * @return a related SISMapItem
     */
    public abstract SISMapItem getMapDataItemById(String mapItemId);

    /**
     * Returns all categories for map data items
     *
     * @return A list of map categories
     */
    public abstract List<SISCategory> getDataCategories();

    /**
     * Returns a list of available SISMapItem objects of the requested
     * category.
     * An SISMapItem object can be for example a POI, a zone or a route.
     *
     * @param category The SISCategory to identify map items
     *
     * @return a list of related SISMapItem items
     */
    public abstract List<SISMapItem> getDataForDataCategory(SISCategory category);

    /**
     * Returns the SISPoiMapItem for the given ID
     * 
     * @param    poiItemId the item ID
     * @return a related SISPoiMapItem
     */
    public abstract SISPoiMapItem getPoiItemById(String poiItemId);

    /**
     * Returns a list of all poi items (SISPoiMapItem).
     * 
     * @return A list of SISPoiMapItem
     */
    public abstract List<SISPoiMapItem> getPois();

    /**
     * Returns a list of POIs of the related category (SISCategory).
     *
     * @param category The SISCategory to identify POIs
     *
     * @return A list of SISPoiMapItem
     */
    public abstract List<SISPoiMapItem> getPoisForCategory(SISCategory category);

    /**
     * Returns all SISPoiMapItem POIs categories
     *
     * @return A list of SISCategory
     */
    public abstract List<SISCategory> getPoiCategories();

    /**
     * Returns the item for dynamic poi identified with the related ID
     * 
     * @param    dynamicPoiItemId the dynamic poi item ID
     * @return a related SISPoiMapItem
     */
    public abstract SISPoiMapItem getDynamicPoiItemById(String dynamicPoiItemId);

    /**
     * Returns a list of all dynamic pois (SISPoiMapItem).
     * @return A list of SISPoiMapItem
     */
    public abstract List<SISPoiMapItem> getDynamicPois();

    /**
     * Returns a list of dynamic POIs of the related category (SISCategory).
     * 
     * @param category The SISCategory to identify POIs
     * @return A list of SISPoiMapItem
     */
    public abstract List<SISPoiMapItem> getDynamicPoisForCategory(SISCategory category);

    /**
     * Returns all dynamic POI categories
     * 
     * @return A list of SISCategory
     */
    public abstract List<SISCategory> getDynamicPoiCategories();

    /**
     * Returns the item for zone identified with the related ID
     *
     * @param zoneItemId the zone item ID
     * @return a related SISZoneMapItem
     */
    public abstract SISZoneMapItem getZoneItemById(String zoneItemId);

    /**
     * Returns a list of all SISZoneMapItem items
     * @return A list of SISZoneMapItem
     */
    public abstract List<SISZoneMapItem> getZones();

    /**
     * Returns a list of zones of the related category (SISCategory).
     * 
     * @param category The SISCategory to identify zones
     * @return A list of SISZoneMapItem
     */
    public abstract List<SISZoneMapItem> getZonesForCategory(SISCategory category);

    /**
     * Returns all zone categories
     *
     * @return A list of SISCategory
     */
    public abstract List<SISCategory> getZoneCategories();

    /**
     * Returns the item for route identified with the related ID
     *
     * @param routeItemId the route item ID
     * @return a related SISRouteMapItem
     */
    public abstract SISRouteMapItem getRouteItemById(String routeItemId);

    /**
     * Returns a list of SISRouteMapItem objects
     * @return A list of SISRouteMapItem
     */
    public abstract List<SISRouteMapItem> getRoutes();

    /**
     * Returns a list of all SISRouteMapItem objects for the related
     * category (SISCategory).
     *
     * @param category The SISCategory to identify routes
     * @return A list of SISRouteMapItem
     */
    public abstract List<SISRouteMapItem> getRoutesForCategory(SISCategory category);

    /**
     * Returns all SISRouteMapItem categories
     *
     * @return A list of SISCategory
     */
    public abstract List<SISCategory> getRouteCategories();

    /**
     * Notifies the SIS framework that a SISMapItem was queried by the user.
     * 
     * @param    mapItem the SISMapItem
     */
    public abstract void userQueriedMapItemInfo(SISMapItem mapItem);

    /**
     * Returns TRUE if the map statistics are active, otherwise FALSE
     * 
     * @return true if the map statistics are active
     */
    public abstract boolean areMapStatisticsActive();

    /**
     * Returns the size of the current statistics buffer queue
     * 
     * @return the size of the current statistics buffer queue
     */
    public abstract int getSizeOfStatisticsBufferQueue();

    /**
     * Returns the timestamp of the last statistics upload
     *
     * @return the timestamp of the last statistics upload
     */
    public abstract Double getTimeOfLastStatisticsUpload();

    /**
     * Returns the upload interval for uploads of statistics data
     * @return the upload interval
     */
    public abstract int getStatisticsUploadInterval();

}
