/*
 * Static helpers that check and request runtime permissions through the support-library compat
 * classes, from an Activity or a Fragment; both request methods use request code 100.
 */
package com.brinovel.h5wrapper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {

	private static final int RESULT_PERMISSION = 100;

	/**
	 * 是否缺失权限
	 * 
	 * @param context
	 * @param permissions
	 * @return 缺失返回True
	 */
	public static boolean lacksPermissions(Context context, String... permissions) {
		// Stops at the first denied permission; an empty list yields false.
		boolean isLack = false;
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
				isLack = true;
				break;
			}
		}
		return isLack;
	}

	/**
	 * Counts permissions that are denied and have no rationale to show, and is true only when that
	 * holds for all of them. shouldShowRequestPermissionRationale is false both before any request
	 * and after the user chose not to be asked again, so both cases count. An empty list gives 0
	 * == 0, so true.
	 */
	public static boolean hasDeniedAllPermissionsFromAct(Activity activity, String... permissions) {
		boolean lacksPermission=false;
		int count = 0;
		for (String permission : permissions) {
			if(!ActivityCompat.shouldShowRequestPermissionRationale(activity,permission)){
				//应用没有申请过权限
				if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
					//并且用户还拒绝了
					count++;
				}
			}
		}
		if(count==permissions.length){
			lacksPermission=true;
		}
		return lacksPermission;
	}

	/**
	 * Same test as hasDeniedAllPermissionsFromAct, using the Fragment's rationale check and
	 * context.
	 */
	public static boolean hasDeniedAllPermissionsFromFrag(Fragment fragment, String... permissions) {
		boolean lacksPermission=false;
		int count = 0;
		for (String permission : permissions) {
			if(!fragment.shouldShowRequestPermissionRationale(permission)){
				//应用没有申请过权限
				if (ContextCompat.checkSelfPermission(fragment.getContext(), permission) == PackageManager.PERMISSION_DENIED) {
					//并且用户还拒绝了
					count++;
				}
			}
		}
		if(count==permissions.length){
			lacksPermission=true;
		}
		return lacksPermission;
	}

	/**
	 * 请求权限兼容低版本
	 * 
	 * @param act
	 * @param permissions
	 */
	public static void requestPermissionsFromAct(Activity act, String... permissions) {
		ActivityCompat.requestPermissions(act, permissions, RESULT_PERMISSION);
	}

	public static void requestPermissionsFromFrag(Fragment frag, String... permissions) {
		frag.requestPermissions(permissions, RESULT_PERMISSION);
	}
}
