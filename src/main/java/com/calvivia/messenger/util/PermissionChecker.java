/*
 * Holds a camera request code and a log tag; checkCameraPermission returns false without checking
 * anything.
 */
package com.calvivia.messenger.util;

public class PermissionChecker {

    private static final int MY_PERMISSION_REQUEST_CAMERA=100;
    private static final String LOG_TAG ="PermissionChecker" ;

    private void checkExternalDataPermissions(){


    }

    public boolean checkCameraPermission(){


        return false;
    }
}
