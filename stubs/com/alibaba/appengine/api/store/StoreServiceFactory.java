/*
 * Stand-in for the platform's file store, which can't be had here: a small working replacement,
 * written from what ACEFileServiceHelper calls. It keeps each file's bytes in a folder of this
 * machine (see StoreService).
 */
package com.alibaba.appengine.api.store;

public class StoreServiceFactory {
    private static final StoreService storeService = new StoreService();

    public static StoreService getStoreService() {
        return storeService;
    }
}
