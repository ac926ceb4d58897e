/*
 * Callback that ModemClient.run invokes on its own thread once its UDP channel is bound.
 */
package com.brinovel.h5wrapper;

public interface ModemCommander {
   void initModem();
}
