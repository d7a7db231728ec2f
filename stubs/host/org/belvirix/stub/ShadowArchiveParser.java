/*
 * Host setting: the Robolectric host can read a package archive's manifest but cannot collect
 * its signing certificates, and then gives no package info at all. This shadow reads the archive
 * without them, so the package name is known and the signatures stay unknown (null).
 */
package org.belvirix.stub;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowArchiveParser extends ShadowApplicationPackageManager {

	@Implementation
	@Override
	protected PackageInfo getPackageArchiveInfo(String path, int flags) {
		return super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
	}
}
