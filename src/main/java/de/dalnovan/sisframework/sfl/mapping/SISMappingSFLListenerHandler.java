package de.dalnovan.sisframework.sfl.mapping;

/**
 * <p>A common listener handler runnable</p>
 */
interface SISMappingSFLListenerHandler {

    /**
     * <p>The default runnable callback method</p>
     */
    void run(OnSISMappingSFLListener xiMappingSFLListener);

}
