package com.belmeno.mgpa.bgdownload.constant;

public class Constants {
    /**
     * Folder under the app's external files dir that holds the pre-download data.
     */
    public static final String ROOT_DIR_NAME = "MGPA";
}
