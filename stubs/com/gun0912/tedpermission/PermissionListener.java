/*
 * Stand-in for TedPermission's listener (gun0912.ted:tedpermission 2.x), which no registry
 * here serves: told whether the asked permissions were granted.
 */
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
