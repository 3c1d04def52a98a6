/*
 * Callbacks reporting a network load or push result: error flag plus message.
 */
package com.calteto.reps.data;

public interface DataHandlerInterface {
    void onHandleGetDATA(boolean bError, String sError);
    void onHandlePushDATA(boolean bError, String sError);
}
