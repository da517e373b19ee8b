/*
 * Defines a single callback that receives a string of data.
 */
package de.dalnovan.sisframework.sfl.messaging.utility;

public interface IUtilityAction 
{
    void action(String data);
}
