package de.dalnovan.sisframework.sfl.command;

/**
 * Listener handler
 * 
 */
interface SISCommandSFLListenerHandler {
  
  /*------------------------------------------------------------------------------------------------*/
  
  /**
   * This method is called by <code>SISCommandSFLLibrary</code> to run a listener method
   * 
   * @param listener the listener on which the method will be called
   */
  public void run(OnSISCommandSFLListener listener);

  /*------------------------------------------------------------------------------------------------*/

}
