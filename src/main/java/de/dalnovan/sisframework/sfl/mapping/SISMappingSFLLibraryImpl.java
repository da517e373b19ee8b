/*
 * Keeps a local database of map content in step with data delivered by the SIS connection manager,
 * and serves views of that content filtered by schedule. The content covers categories, POIs,
 * routes, zones and dynamic POIs. initialize attaches this library to SISManager, vacuums the
 * database and pulls incremental map and dynamic-POI data using stored ETags. It then registers
 * data-type listeners and an activity observer and starts the statistics upload; release undoes
 * these steps. Incoming payloads are written to the database and announced to weakly held library
 * listeners. A Timer recounts the currently scheduled items every minute and fires onSISNewMapData
 * when that count changes.
 */
package de.dalnovan.sisframework.sfl.mapping;

import android.content.Context;

import de.dalnovan.sisframework.DataType;
import de.dalnovan.sisframework.DataTypeParser;
import de.dalnovan.sisframework.DataTypeParserResult;
import de.dalnovan.sisframework.OnDataTypeListener;
import de.dalnovan.sisframework.SISActivityObserver;
import de.dalnovan.sisframework.SISConnectionManager;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.administrativemanager.SISAdministrativeData;
import de.dalnovan.sisframework.administrativemanager.SISAdministrativeDataType;
import de.dalnovan.sisframework.gpl.connectionmanager.SISConnectionManagerImpl;
import de.dalnovan.sisframework.internal.activitymanager.SISActivityManagerImpl;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.mapping.data.SISCategory;
import de.dalnovan.sisframework.sfl.mapping.data.SISDynamicPoiData;
import de.dalnovan.sisframework.sfl.mapping.data.SISDynamicPoiDataType;
import de.dalnovan.sisframework.sfl.mapping.data.SISMapData;
import de.dalnovan.sisframework.sfl.mapping.data.SISMapDataType;
import de.dalnovan.sisframework.sfl.mapping.data.SISMapDeletion;
import de.dalnovan.sisframework.sfl.mapping.data.SISMapItem;
import de.dalnovan.sisframework.sfl.mapping.data.SISPoiDataDeletion;
import de.dalnovan.sisframework.sfl.mapping.data.SISPoiMapItem;
import de.dalnovan.sisframework.sfl.mapping.data.SISRouteMapItem;
import de.dalnovan.sisframework.sfl.mapping.data.SISZoneMapItem;
import de.dalnovan.sisframework.utils.SISScheduleUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.fortuna.ical4j.filter.Filter;
import net.fortuna.ical4j.filter.PeriodRule;
import net.fortuna.ical4j.filter.Rule;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Period;

/**
 * This is the implementation class for the SIS Mapping SFL library.
 * 
 */

final class SISMappingSFLLibraryImpl extends SISMappingSFLLibrary {

    /**
     * Returned unchanged by getVersion.
     */
    private static final String VERSION = "0.1a";
    /**
     * Becomes OK only at the end of a successful initialize and returns to NOT_INITIALIZED in
     * release; while it is OK, a repeated initialize does nothing and just reports OK.
     */
    public SISStatus mInitializationStatus;
    /**
     * Created lazily by the synchronized getInstance, so at most one instance exists per class
     * loader.
     */
    private static SISMappingSFLLibraryImpl mInstance;
    private Context mContext;
    /**
     * Listeners are held through weak references, so registering does not keep a listener
     * reachable; cleared references are pruned during register, unregister and notify. The list
     * stays null until the first registration.
     */
    private List<WeakReference<OnSISMappingSFLListener>> mLibraryListeners;
    private SISMappingSFLLibraryDBHelper mSISMappingSFLLibraryDBHelper;
    private SISMappingSFLModulePrefs mModulePrefs;
    /**
     * Guards mLibraryListeners. It is separate from the instance monitor used by initialize and
     * release, so listener traffic does not wait on those calls.
     */
    private Object mLibraryListenersLock;
    /**
     * Null until initialize reads it. It is replaced whenever newer administrative data arrives,
     * and the activity observer reads it to decide whether uploads are allowed.
     */
    private SISAdministrativeData mAdministrativeData;
    private SISMappingSFLUploadHandler mSISMapSFLUploadHandler;
    
    /**
     * Snapshot of every stored item, whatever its schedule. RestartScheduleCheckLoop rebuilds it,
     * and the timer task reads it under mScheduleLock.
     */
    List<SISMapItem> allSISMapItems = new ArrayList<SISMapItem>();

    /**
     * Reacts to pushed map data. It pulls only the increment since the stored ETag, without binary
     * downloads, and then tells every library listener that new map data exists.
     */
    private OnDataTypeListener mOnMapDataTypeListener = new OnDataTypeListener() {
        @Override
        public void onDataTypeAvailable(DataType dataType) {
            SISLog.d(SISMappingSFLLibraryImpl.this, "onDataTypeAvailable(): dataType[%s]",dataType.getName());
            // The same callback could be given other types, so anything other than the map data
            // type is ignored here.
            if (SISMappingSFLLibrary.getSISMapDataType().equals(dataType)) {
                // Passing false skips binary downloads for pushed updates; only
                // checkForNewDataInCM, run during initialize, requests them.
                updateWithMapDataFromFromCM(false);
                notifyLibraryListener(new SISMappingSFLListenerHandler() {
                    @Override
                    public void run(OnSISMappingSFLListener listener) {
                        listener.onSISNewMapData();
                    }
                });
            }
        }
    };
    /**
     * Same flow as the map listener, but for dynamic POI data with its own ETag, ending in
     * onSISNewDynamicPoiData.
     */
    private OnDataTypeListener mOnDynamicPoiDataTypeListener = new OnDataTypeListener() {
        @Override
        public void onDataTypeAvailable(DataType dataType) {
            SISLog.d(SISMappingSFLLibraryImpl.this, "onDataTypeAvailable(): dataType[%s]",dataType.getName());
            if (SISMappingSFLLibrary.getSISDynamicPoiDataType().equals(dataType)) {
                updateWithDynamicPoiDataFromCM(false);
                notifyLibraryListener(new SISMappingSFLListenerHandler() {
                    @Override
                    public void run(OnSISMappingSFLListener listener) {
                        listener.onSISNewDynamicPoiData();
                    }
                });
            }
        }
    };
    /**
     * Ignores the delivered type apart from logging and re-reads the administrative data from the
     * connection manager. If that data is null, nothing changes. Otherwise the upload handler gets
     * the new data, and the statistics upload is started or stopped to match the map statistics
     * flag, acting only when its current state differs.
     */
    private OnDataTypeListener mOnAdministativeDataTypeListener = new OnDataTypeListener() {
        @Override
        public void onDataTypeAvailable(DataType dataType) {
            SISLog.d(SISMappingSFLLibraryImpl.this, "onDataTypeAvailable(): dataType[%s]",dataType.getName());
            SISAdministrativeDataType administrativeDataType = SISManager.GetSISAdministrativeDataTyp();
            SISAdministrativeData administrativeData = SISAdministrativeDataType.getSISAdministrativeData(SISManager.GetSISConnectionManager().getData(administrativeDataType));
            if(administrativeData != null) {
                mAdministrativeData = administrativeData;
                mSISMapSFLUploadHandler.setSISAdministrativeData(mAdministrativeData);
                if(mAdministrativeData.getMapStatisticsData().getMapStatistics()){
                    if(!mSISMapSFLUploadHandler.isMapStatisticsUploadProcessActive()){
                        mSISMapSFLUploadHandler.startMapStatisticsUploadProcess(false);
                    }
                } else {
                    if(mSISMapSFLUploadHandler.isMapStatisticsUploadProcessActive()){
                        mSISMapSFLUploadHandler.stopMapStatisticsUploadProcess();
                    }
                }
            }
        }
    };
    /**
     * Ties the statistics upload to app visibility. Entering the foreground starts it with true
     * when the administrative data allows statistics; entering the background stops it if it is
     * running.
     */
    private SISActivityObserver mActivityObserver = new SISActivityObserver() {
        
        @Override
        public void onForegroundMode() {
            // Before initialize has stored administrative data, a foreground event has no effect.
            if(mAdministrativeData != null){
                if(mAdministrativeData.getMapStatisticsData().getMapStatistics()){
                    SISLog.d(SISMappingSFLLibraryImpl.this, "onForegroundMode(): starting upload process");
                    mSISMapSFLUploadHandler.startMapStatisticsUploadProcess(true);
                } else {
                    SISLog.d(SISMappingSFLLibraryImpl.this, "onForegroundMode(): upload process disallowed");
                }
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
            }
           
        }
        @Override
        public void onBackgroundMode() {
            if(mSISMapSFLUploadHandler.isMapStatisticsUploadProcessActive()){
                SISLog.d(SISMappingSFLLibraryImpl.this, "onBackgroundMode(): stopping upload process");
                mSISMapSFLUploadHandler.stopMapStatisticsUploadProcess();
            }
        }
    };

    /**
     * Keeps the application context rather than the given one, so the long-lived singleton holds
     * no reference to a shorter-lived context such as an Activity. The status starts as
     * NOT_INITIALIZED.
     */
    private SISMappingSFLLibraryImpl(Context context) {
        SISLog.registerLibraryLogger(this);
        
        this.mContext = context.getApplicationContext();
        mModulePrefs = new SISMappingSFLModulePrefs(mContext);
        mSISMapSFLUploadHandler = new SISMappingSFLUploadHandler(mContext, this);
        mSISMappingSFLLibraryDBHelper = new SISMappingSFLLibraryDBHelper(mContext, this);
        mLibraryListenersLock = new Object();
        mInitializationStatus = SISStatus.NOT_INITIALIZED;
    }

    /**
     * Only the first caller's context is used; the contexts of later calls are ignored once the
     * instance exists.
     */
    public synchronized static SISMappingSFLLibrary getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SISMappingSFLLibraryImpl(context);
        }

        return mInstance;
    }

    @Override
    public synchronized SISStatus isInitilized() {
        return mInitializationStatus;
    }

    /**
     * Teardown runs only if initialize had succeeded. Detaching from SISManager happens whenever
     * SISManager itself is initialized, even if this library never reached OK.
     */
    @Override
    public synchronized void release() {
        SISLog.d(this, "release()");
        
        if(mInitializationStatus == SISStatus.OK) {
            mInitializationStatus = SISStatus.NOT_INITIALIZED;
            
            // Uploads stop first, so no statistics upload keeps running after the observers below
            // are gone.
            mSISMapSFLUploadHandler.stopMapStatisticsUploadProcess();
            
            ((SISActivityManagerImpl) SISManager.GetSISActivityManager()).unregisterActivityObserver(mActivityObserver);
            SISConnectionManager cm = SISManager.GetSISConnectionManager();
            cm.unregisterDataTypeListener(SISManager.GetSISAdministrativeDataTyp(), mOnAdministativeDataTypeListener);
            cm.unregisterDataTypeListener(SISMappingSFLLibrary.getSISDynamicPoiDataType(), mOnDynamicPoiDataTypeListener);
            cm.unregisterDataTypeListener(SISMappingSFLLibrary.getSISMapDataType(), mOnMapDataTypeListener);
            // Taken under mScheduleLock because RestartScheduleCheckLoop replaces
            // mapScheduleChecker under the same lock. After this, no schedule ticks fire until the
            // next initialize.
            synchronized(mScheduleLock) {
                if(mapScheduleChecker != null){
                    mapScheduleChecker.cancel();
                    mapScheduleChecker = null;
                }
            }
        }
        if(SISManager.IsInitilized() == SISStatus.OK) {
            SISManager.DetachSFLLibrary(this);
        }
    }

    /**
     * The first failure decides the result: SISManager's own status, then NO_DATA_PROVIDED when
     * there is no administrative data, then the status from AttachSFLLibrary. On any failure,
     * mInitializationStatus stays unchanged, so a later call retries the full sequence.
     */
    @Override
    public synchronized SISStatus initialize() {
        SISStatus status = SISStatus.OK;
        if(mInitializationStatus != SISStatus.OK) {
            status = SISManager.IsInitilized();
            if(status == SISStatus.OK) {
                
                mAdministrativeData = getSISAdministrativeDataFromCM();
                if(mAdministrativeData == null) {
                    status = SISStatus.NO_DATA_PROVIDED;
                    SISLog.e(this, "initialize(): No administrative data available");
                } else {
                    status = SISManager.AttachSFLLibrary(this);
                    if(status == SISStatus.OK) {
                        // The database is compacted before any new data is written to it.
                        mSISMappingSFLLibraryDBHelper.vacuum();
                        // Pulls pending data, with binaries, before the listeners are registered,
                        // so the database is current before push updates start arriving.
                        checkForNewDataInCM();
                        SISConnectionManager cm = SISManager.GetSISConnectionManager();
                        cm.registerDataTypeListener(getSISDynamicPoiDataType(), mOnDynamicPoiDataTypeListener);
                        cm.registerDataTypeListener(SISMappingSFLLibrary.getSISMapDataType(), mOnMapDataTypeListener);
                        cm.registerDataTypeListener(SISManager.GetSISAdministrativeDataTyp(), mOnAdministativeDataTypeListener);
                        
                        ((SISActivityManagerImpl) SISManager.GetSISActivityManager()).registerActivityObserver(mActivityObserver);
                        
                        // Set before the upload starts, so the status already reads OK while the
                        // upload handler runs.
                        mInitializationStatus = SISStatus.OK;
                        mSISMapSFLUploadHandler.setSISAdministrativeData(mAdministrativeData);
                        mSISMapSFLUploadHandler.startMapStatisticsUploadProcess(false);
                    } else {
                        SISLog.e(this, "initialize(): SISManager: Failed to attach sfl library [%s]",status);    
                    }
                }
                
            } else {
                SISLog.e(this, "initialize(): SISManager not initialized [%s]",status);
            }
        }
        
        SISLog.d(this, "initialize(): result[%s]",status);
        return status;
    }
    
    /**
     * Can return null when the connection manager holds no administrative data; initialize treats
     * that as NO_DATA_PROVIDED.
     */
    private SISAdministrativeData getSISAdministrativeDataFromCM(){
        SISAdministrativeDataType administrativeDataType = SISManager.GetSISAdministrativeDataTyp();
        SISAdministrativeData administrativeData = SISAdministrativeDataType.getSISAdministrativeData(SISManager.GetSISConnectionManager().getData(administrativeDataType));
        return administrativeData;
    }
    
    /**
     * Asks the connection manager for the entries that changed since the stored ETag and applies
     * each one to the database. The new ETag is then stored. Example: with stored ETag A, two
     * returned entries and etagOut holding B, both entries are applied, then B is saved, so the
     * next call asks only for changes after B.
     */
    private void updateWithMapDataFromFromCM(boolean downloadBinaries){
        // A one-element array serves as an out parameter for the ETag returned by
        // getIncrementalData.
        String[] etagOut = new String[1];
        SISConnectionManagerImpl cm = (SISConnectionManagerImpl)SISManager.GetSISConnectionManager();
        List<String> mapData = cm.getIncrementalData(getSISMapDataType(), mModulePrefs.getETagForMapData(), etagOut);
        DataTypeParser parser = getSISMapDataType().getDataTypeParser();
        if(mapData != null){
            SISLog.d(this,"updateWithMapDataFromFromCM(): mapData items: [%d]",mapData.size());
            for (String string : mapData) {
                
                if(downloadBinaries)
                {
                    List<String> binariesHashs = new ArrayList<String>();
                    List<DataType> iconHashs = new ArrayList<DataType>();
                    // This parse only gathers the binary hashes the entry refers to. Downloads
                    // start unless the parser reports PARSER_ERROR.
                    DataTypeParserResult result = parser.parseText(string, binariesHashs, iconHashs);
                    if(result != DataTypeParserResult.PARSER_ERROR){
                        cm.startDownloadingBinariesIfNeeded(binariesHashs);
                    }
                }
                
                // A separate parse turns the same text into SISMapData; a null result is ignored
                // by updateWithNewMapData.
                SISMapData mapItem = SISMapDataType.getSISMapData(string); 
                updateWithNewMapData(mapItem);
            }
        }
        // The ETag moves forward only after every entry has been applied, and only when the
        // connection manager supplied one; otherwise the old ETag is used again next time.
        if(etagOut[0] != null){
            mModulePrefs.setETagForMapData(etagOut[0]);
        }
    }
    
    /**
     * Same flow as updateWithMapDataFromFromCM, using the dynamic POI type, its parser and its own
     * stored ETag.
     */
    private void updateWithDynamicPoiDataFromCM(boolean downloadBinaries){
        String[] etagOut = new String[1];
        SISConnectionManagerImpl cm = (SISConnectionManagerImpl)SISManager.GetSISConnectionManager();
        List<String> dynamicPoiData = cm.getIncrementalData(getSISDynamicPoiDataType(), mModulePrefs.getETagForDynamicPoiData(), etagOut);
        DataTypeParser parser = getSISDynamicPoiDataType().getDataTypeParser();
        if(dynamicPoiData != null){
            SISLog.d(this,"updateWithDynamicPoiDataFromCM(): dynamic poi data items: [%d]",dynamicPoiData.size());
            for (String string : dynamicPoiData) {
                
                if(downloadBinaries)
                {
                    List<String> binariesHashs = new ArrayList<String>();
                    List<DataType> iconHashs = new ArrayList<DataType>();
                    DataTypeParserResult result = parser.parseText(string, binariesHashs,iconHashs);
                    if(result != DataTypeParserResult.PARSER_ERROR){
                        cm.startDownloadingBinariesIfNeeded(binariesHashs);
                    }
                }
                SISDynamicPoiData poiItem = SISDynamicPoiDataType.getSISDynamicPoiData(string); 
                updateWithNewDynamicPoiData(poiItem);
            }
        }
        if(etagOut[0] != null){
            mModulePrefs.setETagForDynamicPoiData(etagOut[0]);
        }
    }
    
    /**
     * Used during initialize; it downloads binaries for both data kinds and then rebuilds the
     * schedule snapshot from the database.
     */
    private void checkForNewDataInCM(){
        SISLog.d(this,"checkForNewDataInCM()");
        updateWithMapDataFromFromCM(true);
        updateWithDynamicPoiDataFromCM(true);
        RestartScheduleCheckLoop();
    }

    /**
     * Applies one map payload. Categories are stored first, then POIs, routes and zones, and the
     * deletions come last. An id that is both stored and deleted in one payload therefore ends up
     * removed. A null list of any kind is skipped, and the result of each store is only logged.
     */
    private void updateWithNewMapData(SISMapData mapData){
        if(mapData == null) return;
        List<SISCategory> categories = mapData.getCategories();
        if(categories != null){
            for (SISCategory sisCategory : categories) {
                boolean result = mSISMappingSFLLibraryDBHelper.storeSISCategory(sisCategory);
                SISLog.d(this,"updateWithNewMapData(): category[%s], [%b]",sisCategory.getId(),result);
            }
        }
        List<SISPoiMapItem> pois = mapData.getPois();
        if(pois != null){
            for (SISPoiMapItem sisPoiMapItem : pois) {
                boolean result = mSISMappingSFLLibraryDBHelper.storeSISPoi(sisPoiMapItem);
                SISLog.d(this,"updateWithNewMapData(): poi[%s], [%b]",sisPoiMapItem.getId(),result);
            }
        }
        List<SISRouteMapItem> routes = mapData.getRoutes();
        if(routes != null){
            for (SISRouteMapItem sisRouteMapItem : routes) {
                boolean result = mSISMappingSFLLibraryDBHelper.storeSISRoute(sisRouteMapItem);
                SISLog.d(this,"updateWithNewMapData(): route[%s], [%b]",sisRouteMapItem.getId(),result);
            }
        }
        List<SISZoneMapItem> zones = mapData.getZones();
        if(zones != null){
            for (SISZoneMapItem sisZoneMapItem : zones) {
                boolean result = mSISMappingSFLLibraryDBHelper.storeSISMapZone(sisZoneMapItem);
                SISLog.d(this,"updateWithNewMapData(): zone[%s], [%b]",sisZoneMapItem.getId(),result);
            }
        }
        // Deletions carry only ids, and each list is handled independently.
        SISMapDeletion deletions = mapData.getDeletions();
        if(deletions != null){
            List<String> deletedCategories = deletions.getCategories();
            if(deletedCategories != null){
                for (String sisCategory : deletedCategories) {
                    mSISMappingSFLLibraryDBHelper.removeSISCategory(sisCategory);
                }
            }
            List<String> deletedPois = deletions.getPois();
            if(deletedPois != null){
                for (String sisPoiMapItem : deletedPois) {
                    mSISMappingSFLLibraryDBHelper.removeSISPoi(sisPoiMapItem);
                }
            }
            List<String> deletedRoutes = deletions.getRoutes();
            if(deletedRoutes != null){
                for (String sisRouteMapItem : deletedRoutes) {
                    mSISMappingSFLLibraryDBHelper.removeSISRoute(sisRouteMapItem);
                }
            }
            List<String> deletedZones = deletions.getZones();
            if(deletedZones != null){
                for (String sisZoneMapItem : deletedZones) {
                    mSISMappingSFLLibraryDBHelper.removeSISMapZone(sisZoneMapItem);
                }
            }
        }
        // Each payload rebuilds the schedule snapshot and resets its baseline, so the next tick
        // only records a new count.
        RestartScheduleCheckLoop();
    }
    
    /**
     * Dynamic POIs go through storeSISItem/removeSISItem rather than the POI calls. Categories use
     * the same storeSISCategory/removeSISCategory calls as map data. Like map data, this restarts
     * the schedule check loop once per payload.
     */
    private void updateWithNewDynamicPoiData(SISDynamicPoiData poiData){
        if(poiData == null) return;
        List<SISCategory> categories = poiData.getCategories();
        if(categories != null){
            for (SISCategory sisCategory : categories) {
                boolean result = mSISMappingSFLLibraryDBHelper.storeSISCategory(sisCategory);
                SISLog.d(this,"updateWithNewMapData(): category[%s], [%b]",sisCategory.getId(),result);
            }
        }
        // Dynamic POIs arrive as plain SISPoiMapItem objects and are stored through storeSISItem.
        List<SISPoiMapItem> dynamicPois = poiData.getDynamicPois();
        if(dynamicPois != null){
            for (SISPoiMapItem sisPoiMapItem : dynamicPois) {
                boolean result = mSISMappingSFLLibraryDBHelper.storeSISItem(sisPoiMapItem);
                SISLog.d(this,"updateWithNewMapData(): dynamic poi[%s], [%b]",sisPoiMapItem.getId(),result);
            }
        }
        // Runs after the stores, so ids deleted here override items stored earlier in the same
        // payload.
        SISPoiDataDeletion deletions = poiData.getDeletions();
        if(deletions != null){
            List<String> deletedCategories = deletions.getCategoriesId();
            if(deletedCategories != null){
                for (String sisCategory : deletedCategories) {
                    mSISMappingSFLLibraryDBHelper.removeSISCategory(sisCategory);
                }
            }
            List<String> deletedPois = deletions.getItemsId();
            if(deletedPois != null){
                for (String sisPoiMapItem : deletedPois) {
                    mSISMappingSFLLibraryDBHelper.removeSISItem(sisPoiMapItem);
                }
            }
        }
        RestartScheduleCheckLoop();
    }
    
    /**
     * Adds the listener once, compared by identity. The same pass drops references whose listener
     * has been collected; registering an already present listener only prunes.
     */
    @Override
    public void registerOnSISMappingSFLListener(OnSISMappingSFLListener listener) {
        synchronized(mLibraryListenersLock) {
            if(mLibraryListeners == null) {
                mLibraryListeners = new ArrayList<WeakReference<OnSISMappingSFLListener>>();
            }
            
            boolean bFound = false;
            Iterator<WeakReference<OnSISMappingSFLListener>> iterator = mLibraryListeners.iterator();
            while(iterator.hasNext()) {
                OnSISMappingSFLListener listenerRefenence = iterator.next().get();
                if(listenerRefenence == null) {
                    iterator.remove();
                } else if (listenerRefenence == listener) {
                    bFound = true;
                }
            }
            if(!bFound) {
                mLibraryListeners.add(new WeakReference<OnSISMappingSFLListener>(listener));
            }
        }
        
    }
    
    /**
     * Removes the given listener, matched by identity, together with any cleared references. It is
     * a no-op if nothing was ever registered.
     */
    @Override
    public void unregisterOnSISMappingSFLListener(OnSISMappingSFLListener listener) {
        synchronized(mLibraryListenersLock) {
            if(mLibraryListeners == null) {
                return;
            }
            Iterator<WeakReference<OnSISMappingSFLListener>> iterator = mLibraryListeners.iterator();
            while(iterator.hasNext()) {
                OnSISMappingSFLListener listenerRefenence = iterator.next().get();
                if(listenerRefenence == null || listenerRefenence == listener) {
                    iterator.remove();
                } 
            }
        }
    }
    
    /**
     * Callbacks run synchronously on the calling thread, which can be a connection-manager
     * callback or the Timer thread, while mLibraryListenersLock is held. Collected listeners are
     * pruned as they are met.
     */
    void notifyLibraryListener(SISMappingSFLListenerHandler handler) {
        synchronized(mLibraryListenersLock) {
            if(mLibraryListeners == null) {
                return;
            }
            Iterator<WeakReference<OnSISMappingSFLListener>> iterator = mLibraryListeners.iterator();
            while(iterator.hasNext()) {
                OnSISMappingSFLListener listenerRefenence = iterator.next().get();
                if(listenerRefenence == null) {
                    iterator.remove();
                } else {
                    handler.run(listenerRefenence);
                }
            }
        }
    }
    
    void notifyStateChange() {
        // Read before the listener lock is taken: the upload handler's lock is held while it
        // notifies, so taking the two in the other order here could deadlock.
        final Double timeOfLastUpload = getTimeOfLastStatisticsUpload();
        final int sizeOfBufferQueue = getSizeOfStatisticsBufferQueue();
        // Both values are captured once, so every listener receives the same pair.
        notifyLibraryListener(new SISMappingSFLListenerHandler() {
            @Override
            public void run(OnSISMappingSFLListener listener) {
                listener.onSISMapInfoChanged(timeOfLastUpload, sizeOfBufferQueue);
            }
        });
    }
    
    @Override
    public Double getTimeOfLastStatisticsUpload() {
        return mSISMapSFLUploadHandler.getTimeOfLastUpload();
    }
    
    @Override
    public int getSizeOfStatisticsBufferQueue() {
        return mSISMapSFLUploadHandler.getSizeOfBufferQueue();
    }
    
    /**
     * The handler's interval is in milliseconds and is truncated to whole seconds; for example,
     * 90500 ms gives 90.
     */
    @Override
    public int getStatisticsUploadInterval() {
        return (int) (mSISMapSFLUploadHandler.getUploadInterval()/1000);
    }
    
    /**
     * Forwarded to the upload handler, which records the query for the statistics upload.
     */
    @Override
    public void userQueriedMapItemInfo(SISMapItem mapItem) {
        mSISMapSFLUploadHandler.userQueriedMapItemInfo(mapItem);
    }
    
    /**
     * Results are in a fixed order: dynamic POIs, then POIs, routes and zones. Each group contains
     * only items with no calendar or with a calendar scheduled right now.
     */
    @Override
    public List<SISMapItem> getCompleteMapData() {
        List<SISMapItem> completeMapData = new ArrayList<SISMapItem>();
        completeMapData.addAll(getDynamicPois());
        completeMapData.addAll(getPois());
        completeMapData.addAll(getRoutes());
        completeMapData.addAll(getZones());
        return completeMapData;
    }
    
    /**
     * A null category asks the database for every dynamic POI. The filter then keeps items that
     * have no calendar or are scheduled at the current time.
     */
    @Override
    public List<SISPoiMapItem> getDynamicPois() {
        SISMappingDateFilterHandler<SISPoiMapItem> filterHandler = new SISMappingDateFilterHandler<SISPoiMapItem>();
        
        List<SISPoiMapItem> dynamicPois = mSISMappingSFLLibraryDBHelper.getDynamicPois(null);
        for (SISPoiMapItem sisPoiMapItem : dynamicPois) {
            filterHandler.handleSISMapItemSchedule(sisPoiMapItem);
        }
        return filterHandler.getCurrentMapItems();
    }
    
    /**
     * Same schedule filtering as getDynamicPois, applied to the static POIs.
     */
    @Override
    public List<SISPoiMapItem> getPois() {
        SISMappingDateFilterHandler<SISPoiMapItem> filterHandler = new SISMappingDateFilterHandler<SISPoiMapItem>();
        
        List<SISPoiMapItem> pois = mSISMappingSFLLibraryDBHelper.getPois(null);
        for (SISPoiMapItem sisPoiMapItem : pois) {
            filterHandler.handleSISMapItemSchedule(sisPoiMapItem);
        }
        return filterHandler.getCurrentMapItems();
    }
    
    /**
     * Same schedule filtering, applied to routes.
     */
    @Override
    public List<SISRouteMapItem> getRoutes() {
        SISMappingDateFilterHandler<SISRouteMapItem> filterHandler = new SISMappingDateFilterHandler<SISRouteMapItem>();
        
        List<SISRouteMapItem> routes = mSISMappingSFLLibraryDBHelper.getRoutes(null);
        for (SISRouteMapItem sisRouteMapItem : routes) {
            filterHandler.handleSISMapItemSchedule(sisRouteMapItem);
        }
        return filterHandler.getCurrentMapItems();
    }
    
    /**
     * Same schedule filtering, applied to zones.
     */
    @Override
    public List<SISZoneMapItem> getZones() {
        SISMappingDateFilterHandler<SISZoneMapItem> filterHandler = new SISMappingDateFilterHandler<SISZoneMapItem>();
        
        List<SISZoneMapItem> zones = mSISMappingSFLLibraryDBHelper.getZones(null);
        for (SISZoneMapItem sisZoneMapItem : zones) {
            filterHandler.handleSISMapItemSchedule(sisZoneMapItem);
        }
        
        return filterHandler.getCurrentMapItems();
    }
    
    /**
     * Category lists come straight from the database and are not filtered by any schedule.
     */
    @Override
    public List<SISCategory> getDataCategories() {
        return mSISMappingSFLLibraryDBHelper.getCategories();
    }
    
    @Override
    public List<SISCategory> getPoiCategories() {
        return mSISMappingSFLLibraryDBHelper.getPoiCategories();
    }
    
    @Override
    public List<SISCategory> getDynamicPoiCategories() {
        return mSISMappingSFLLibraryDBHelper.getDynamiPoiCategories();
    }
    
    @Override
    public List<SISCategory> getRouteCategories() {
        return mSISMappingSFLLibraryDBHelper.getRouteCategories();
    }
    
    @Override
    public List<SISCategory> getZoneCategories() {
        return mSISMappingSFLLibraryDBHelper.getZoneCategories();
    }
    
    /**
     * Combines the per-category lookups in the same order as getCompleteMapData, each filtered by
     * schedule.
     */
    @Override
    public List<SISMapItem> getDataForDataCategory(SISCategory category) {
        List<SISMapItem> sisMapItems = new ArrayList<SISMapItem>();
        
        sisMapItems.addAll(getDynamicPoisForCategory(category));
        sisMapItems.addAll(getPoisForCategory(category));
        sisMapItems.addAll(getRoutesForCategory(category));
        sisMapItems.addAll(getZonesForCategory(category));
        
        return sisMapItems;
    }
    
    
    @Override
    public List<SISPoiMapItem> getPoisForCategory(SISCategory category) {
        SISMappingDateFilterHandler<SISPoiMapItem> filterHandler = new SISMappingDateFilterHandler<SISPoiMapItem>();
        
        List<SISPoiMapItem> pois = mSISMappingSFLLibraryDBHelper.getPois(category);
        for (SISPoiMapItem sisPoiMapItem : pois) {
            filterHandler.handleSISMapItemSchedule(sisPoiMapItem);
        }
        return filterHandler.getCurrentMapItems();
    }
    
    @Override
    public List<SISPoiMapItem> getDynamicPoisForCategory(SISCategory category) {
        SISMappingDateFilterHandler<SISPoiMapItem> filterHandler = new SISMappingDateFilterHandler<SISPoiMapItem>();
        
        List<SISPoiMapItem> dynamicPois = mSISMappingSFLLibraryDBHelper.getDynamicPois(category);
        for (SISPoiMapItem sisPoiMapItem : dynamicPois) {
            filterHandler.handleSISMapItemSchedule(sisPoiMapItem);
        }
        return filterHandler.getCurrentMapItems();
    }
    
    @Override
    public List<SISRouteMapItem> getRoutesForCategory(SISCategory category) {
        SISMappingDateFilterHandler<SISRouteMapItem> filterHandler = new SISMappingDateFilterHandler<SISRouteMapItem>();
        
        List<SISRouteMapItem> routes = mSISMappingSFLLibraryDBHelper.getRoutes(category);
        for (SISRouteMapItem sisRouteMapItem : routes) {
            filterHandler.handleSISMapItemSchedule(sisRouteMapItem);
        }
        return filterHandler.getCurrentMapItems();
    }
    
    @Override
    public List<SISZoneMapItem> getZonesForCategory(SISCategory category) {
        SISMappingDateFilterHandler<SISZoneMapItem> filterHandler = new SISMappingDateFilterHandler<SISZoneMapItem>();
        
        List<SISZoneMapItem> zones = mSISMappingSFLLibraryDBHelper.getZones(category);
        for (SISZoneMapItem sisZoneMapItem : zones) {
            filterHandler.handleSISMapItemSchedule(sisZoneMapItem);
        }
        return filterHandler.getCurrentMapItems();
    }

    /**
     * Searches dynamic POIs, then POIs, routes and zones, and returns the first match, so an id
     * present in several tables resolves to the earliest. Unlike the list queries, it does not
     * check schedules.
     */
    @Override
    public SISMapItem getMapDataItemById(String itemId) {
        SISPoiMapItem dynamicPoiItem = getDynamicPoiItemById(itemId);
        if(dynamicPoiItem != null) return dynamicPoiItem;
        SISPoiMapItem poiItem = getPoiItemById(itemId);
        if(poiItem != null) return poiItem;
        SISRouteMapItem routeItem = getRouteItemById(itemId);
        if(routeItem != null) return routeItem;
        SISZoneMapItem zoneItem = getZoneItemById(itemId);
        if(zoneItem != null) return zoneItem;
        return null;
    }

    @Override
    public SISPoiMapItem getPoiItemById(String itemId) {
        return mSISMappingSFLLibraryDBHelper.getPoi(itemId);
    }

    @Override
    public SISPoiMapItem getDynamicPoiItemById(String itemId) {
        return mSISMappingSFLLibraryDBHelper.getDynamicPoi(itemId);
    }

    @Override
    public SISRouteMapItem getRouteItemById(String itemId) {
        return mSISMappingSFLLibraryDBHelper.getRoute(itemId);
    }

    @Override
    public SISZoneMapItem getZoneItemById(String itemId) {
        return mSISMappingSFLLibraryDBHelper.getZone(itemId);
    }
    
    /**
     * Reports whether the upload process is running, which can differ from the administrative
     * statistics flag; for example, the process is stopped in the background.
     */
    @Override
    public boolean areMapStatisticsActive() {
        return mSISMapSFLUploadHandler.isMapStatisticsUploadProcessActive();
    }
    
    @Override
    public String getVersion() {
        return VERSION;
    }

    
    /**
     * Replaced by RestartScheduleCheckLoop and cancelled in release; always accessed under
     * mScheduleLock.
     */
    Timer mapScheduleChecker;
    /**
     * Guards mapScheduleChecker, allSISMapItems and currentItems, which are shared between the
     * data-update threads and the Timer thread.
     */
    private final Object mScheduleLock = new Object();
    
    /**
     * 1*60*1000 ms is 60000 ms, one minute, used as both the first delay and the period of the
     * schedule check.
     */
    int scheduleDelay = 1*60*1000;
    int minutesPeriod = 10;
    
    /**
     * -1 means no baseline yet, so the next tick only records the count and sends no notification.
     */
    int currentItems = -1;
    
    /**
     * Cancels any running timer, reloads every stored item regardless of schedule, clears the
     * baseline and starts a new timer. All of this happens under mScheduleLock, so a tick never
     * sees a half-built snapshot.
     */
    public void RestartScheduleCheckLoop(){
        synchronized(mScheduleLock) {
        if(mapScheduleChecker != null){
            mapScheduleChecker.cancel();
            mapScheduleChecker = null;
        }
        // A new list is assigned rather than the old one cleared; a tick always takes its own copy
        // under the same lock.
        allSISMapItems = new ArrayList<SISMapItem>();
        allSISMapItems.addAll(mSISMappingSFLLibraryDBHelper.getDynamicPois(null));
        allSISMapItems.addAll(mSISMappingSFLLibraryDBHelper.getPois(null));
        allSISMapItems.addAll(mSISMappingSFLLibraryDBHelper.getRoutes(null));
        allSISMapItems.addAll(mSISMappingSFLLibraryDBHelper.getZones(null));
        
        currentItems = -1;
        startSCheduleCheckLoop();
        }
    }
    
    /**
     * Each call creates a new Timer with its own background thread. It does not cancel an earlier
     * timer, which RestartScheduleCheckLoop handles before calling it. The task first runs after
     * scheduleDelay and then every scheduleDelay at a fixed rate.
     */
    public void startSCheduleCheckLoop(){
        mapScheduleChecker = new Timer();
        mapScheduleChecker.scheduleAtFixedRate(new TimerTask() {
            
            @Override
            public void run() {
                // A new filter handler on each tick, so the current-item list starts empty and is
                // judged against the time of this tick.
                SISMappingDateFilterHandler<SISMapItem> handler = new SISMappingDateFilterHandler<SISMapItem>();
                boolean changed = false;
                synchronized(mScheduleLock) {
                    // Copies the snapshot so the filter loop works on a stable list.
                    List<SISMapItem> mapItems = new ArrayList<SISMapItem>(allSISMapItems);
                    for (SISMapItem sisMapItem : mapItems) {
                        handler.handleSISMapItemSchedule(sisMapItem);
                    }
                    
                    // Only the count is compared. Example: a baseline of 5 followed by a count of
                    // 4 sets changed and stores 4. If one item leaves and another enters in the
                    // same tick, the count stays the same and no notification is sent.
                    if(currentItems == -1){
                        currentItems = handler.getCurrentMapItems().size();
                    } else {
                        if(currentItems != handler.getCurrentMapItems().size()){
                            changed = true;
                        }
                        currentItems = handler.getCurrentMapItems().size();
                    }
                }
                // Listeners are notified after mScheduleLock is released, so listener code never
                // runs while that lock is held.
                if(changed){
                    notifyLibraryListener(new SISMappingSFLListenerHandler() {
                        @Override
                        public void run(OnSISMappingSFLListener listener) {
                            listener.onSISNewMapData();
                        }
                    });
                }
            }
        },scheduleDelay,scheduleDelay);
    }
    
    public void removeOldMapItems(List<? extends SISMapItem> mapItems){
        mapItems.size();
    }
    
    private void MapScheduleLoop(){
        
    }
    
    /**
     * Collects the items that are current at the moment of each call. An item counts as current
     * when it has no calendar or when SISScheduleUtils reports it scheduled for the present time.
     * Each query creates its own instance.
     */
    private class SISMappingDateFilterHandler <X extends SISMapItem> {
        
        /**
         * 36500 days is 100 years of 365 days, the length of the far-future period built in the
         * constructor.
         */
        private static final int VALIDATION_DAYS_LIMIT = 36500;

        List<X> currentMapItems = new ArrayList<X>();
        
        List<X> oldMapItems = new ArrayList<X>();
        
        private Filter mFilter;
        private Filter mFutureFilter;
        
        /**
         * Both filters start at the current instant in UTC. The first uses a period of
         * Dur(0,0,0,1), which is one second, and the second a period of VALIDATION_DAYS_LIMIT
         * days. If construction throws, the stack trace is printed and both filters stay null.
         */
        public SISMappingDateFilterHandler() {
            try {
                DateTime now = new DateTime(new Date());
                now.setUtc(true);
                
                Period period1 = new Period(now, new Dur(0, 0, 0, 1));
                Rule[] rules1 = new Rule[] { new PeriodRule(period1) };
                mFilter = new Filter(rules1, Filter.MATCH_ANY);
                
                Period period2 = new Period(now, new Dur(VALIDATION_DAYS_LIMIT, 0, 0, 0));
                Rule[] rules2 = new Rule[] { new PeriodRule(period2) };
                mFutureFilter = new Filter(rules2, Filter.MATCH_ANY);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        
        /**
         * The current time is taken anew for each item. An item without a calendar is always kept.
         * If the schedule check throws, the item is silently left out of currentMapItems.
         */
        public void handleSISMapItemSchedule(X mapItem) {
            try {
                boolean isCurrent = true;
                if(  mapItem.getCalendar() != null &&
                     ! SISScheduleUtils.isScheduledForDateTime(mapItem.getCalendar(), new DateTime())) {
                    isCurrent = false;
                }
                
                if(isCurrent) {
                    currentMapItems.add(mapItem);
                }
            } catch (Exception e) {
                //do nothing
            }
        }
        
        /**
         * Returns the handler's own list rather than a copy; callers receive the list that was
         * filled in.
         */
        public List<X> getCurrentMapItems() {
            return currentMapItems;
        }
        
        public List<X> getOldMapItems() {
            return oldMapItems;
        }
        
    }

}
