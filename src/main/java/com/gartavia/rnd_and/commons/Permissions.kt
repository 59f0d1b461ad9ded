/*
 * Requests runtime permissions through Dexter, shows error dialogs for denied ones, and sends the
 * device's first location fix to the server. isPermissionLocation asks for fine and coarse
 * location when either is denied, then calls getLocationData at once. The Dexter callback calls
 * getLocationData again and sets the shared isPermissionLocation flag, but only when both
 * permissions come back granted. getLocationData registers a listener on each enabled provider.
 * Each listener writes coordinates into CommonData and sends them once through HttpClient. A
 * denial is mapped to one of two alert dialogs whose button only dismisses them.
 */
package com.gartavia.rnd_and.commons

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.android.volley.Response
import com.gartavia.rnd_and.commons.http.HttpClient
import com.gartavia.rnd_and.dialog.RNDAlertClickListener
import com.gartavia.rnd_and.dialog.RNDAlertDialog
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.labters.lottiealertdialoglibrary.DialogTypes
import org.json.JSONObject

/**
 * Holds only companion members, so callers use it without creating an instance.
 */
class Permissions {

    companion object
    {
        // Set to true only in the Dexter callback, once both location permissions are reported
        // granted. No code in this file sets it back to false.
        var isPermissionLocation = false

        // Despite its name, it returns nothing. It only starts a Dexter request when INTERNET is
        // currently denied.
        fun isPermissionInternet(activity: Activity) {
            val isPermissionInternet = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.INTERNET)
            if (isPermissionInternet == PackageManager.PERMISSION_DENIED) {
                permission(activity, listOf<String>(android.Manifest.permission.INTERNET))
            }
        }

        // Requests both permissions when either one is denied. The call to getLocationData runs
        // before the user answers, so on a first run it returns early, and registration then comes
        // from the Dexter callback.
        fun isPermissionLocation(activity: Activity) {
            val isPermissionFineLocation = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
            val isPermissionCoarseLocation = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            if (isPermissionFineLocation == PackageManager.PERMISSION_DENIED || isPermissionCoarseLocation == PackageManager.PERMISSION_DENIED)
            {
                permission(activity,
                        listOf<String>(
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                )
            }
            getLocationData(activity)
        }

        // Results arrive asynchronously in onPermissionsChecked, so nothing about the outcome is
        // known when this method returns.
        fun permission(activity: Activity, permission: List<String>)
        {
            Dexter.withActivity(activity)
                    .withPermissions(permission)
                    .withListener(object : MultiplePermissionsListener {
                        override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                            // Each denied entry shows its own dialog. For example, denying both
                            // fine and coarse location calls showDeniedLocationPermission twice,
                            // which stacks two dialogs.
                            for (declinedPermission in report.getDeniedPermissionResponses()) {
                                val permissionName = declinedPermission.permissionName
                                if (permissionName != null) {
                                    when (permissionName) {
                                        android.Manifest.permission.ACCESS_COARSE_LOCATION -> { showDeniedLocationPermission(activity) }
                                        android.Manifest.permission.ACCESS_FINE_LOCATION -> { showDeniedLocationPermission(activity) }
                                        android.Manifest.permission.INTERNET -> { showDeniedInternet(activity) }
                                    }
                                }
                            }
                            // Both fine and coarse must be among the granted responses. If only
                            // one is granted, location updates are not started from here and the
                            // flag stays unchanged.
                            if(report.grantedPermissionResponses.contains(
                                            PermissionGrantedResponse(
                                                    PermissionRequest(android.Manifest.permission.ACCESS_FINE_LOCATION)))
                                    && report.grantedPermissionResponses.contains(
                                            PermissionGrantedResponse(
                                                    PermissionRequest(android.Manifest.permission.ACCESS_COARSE_LOCATION))))
                            {
                                getLocationData(activity)
                                isPermissionLocation = true
                            }
                        }
                        // Left empty, so no rationale is shown and the token is not used.
                        override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>, token: PermissionToken) {
                        }
                    }).check()
        }

        // Logs the currently stored coordinates, then registers one listener per enabled provider.
        // Each listener stays registered until it handles a fix while the stored longitude still
        // counts as empty.
        fun getLocationData(activity: Activity)
        {
            Log.d("Permissions", "getLocationData")
            Log.d("Permissions", "gpsLongitude" + CommonData.gpsLongitude)
            Log.d("Permissions", "gpsLatitude" + CommonData.gpsLatitude)

            // GPS and network listeners are registered separately. When both providers are on,
            // both write the shared coordinates and only the first fix is uploaded.
            val manager: LocationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // Returns only when both permissions are missing. Either one alone is enough to
            // register GPS or network updates.
            if (ActivityCompat.checkSelfPermission(activity,
                            android.Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                            activity,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED) {
                return
            }

            // A minimum time of 0 and a minimum distance of 0f ask the provider for updates as
            // often as it produces them.
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        // Uploads and unregisters only while no fix has been stored yet (a stored
                        // longitude below 1). Otherwise the listener stays registered and only logs.
                        val isFirstFix = CommonData.gpsLongitude < 1
                        // These writes happen on every callback after isFirstFix has been
                        // captured. For example, once a longitude of 127.0 is stored here, every
                        // later callback on either listener sees false.
                        CommonData.gpsLongitude = location.longitude
                        CommonData.gpsLatitude = location.latitude
                        if(isFirstFix)
                        {
                            Log.d("Permissions", "gpsLongitude:" + CommonData.gpsLongitude + ",gpsLatitude:" + CommonData.gpsLatitude)
                            // String.format uses the default locale, and %f prints six decimals,
                            // so a latitude of 37.5 becomes "37.500000". Every value is sent as a
                            // quoted string, and requestSeq is fixed at "0".
                            val jsonString = String.format("{\"user_seq\":\"%d\",\"latitude\":\"%f\",\"longitude\":\"%f\",\"requestSeq\":\"0\"}",
                                    CommonData.userSeq, CommonData.gpsLatitude, CommonData.gpsLongitude)
                            // The response listener is empty, so the server's reply is not used.
                            HttpClient(activity, "/user/locationUpdate.json", jsonString, Response.Listener<JSONObject> {

                            }).requestGet()
                            // Unregisters only this GPS listener. A network listener registered
                            // alongside it keeps overwriting the coordinates and logging "already
                            // updated".
                            manager.removeUpdates(this)
                        }
                        else
                            Log.d("Permissions", "already updated")
                    }
                    // Status and provider changes are ignored, so a provider turned off later does
                    // not unregister this listener.
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                    override fun onProviderEnabled(provider: String?) {}
                    override fun onProviderDisabled(provider: String?) {}
                })
            }

            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Mirrors the GPS listener step for step, including the upload format and the
                // self-removal.
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        // A stored negative longitude such as -73.9 is also below 1. In that case
                        // every fix from either provider is treated as first and uploaded again.
                        val isFirstFix = CommonData.gpsLongitude < 1
                        CommonData.gpsLongitude = location.longitude
                        CommonData.gpsLatitude = location.latitude
                        if(isFirstFix)
                        {
                            Log.d("Permissions", "gpsLongitude:" + CommonData.gpsLongitude + ",gpsLatitude:" + CommonData.gpsLatitude)
                            val jsonString = String.format("{\"user_seq\":\"%d\",\"latitude\":\"%f\",\"longitude\":\"%f\",\"requestSeq\":\"0\"}",
                                    CommonData.userSeq, CommonData.gpsLatitude, CommonData.gpsLongitude)
                            HttpClient(activity, "/user/locationUpdate.json", jsonString, Response.Listener<JSONObject> {

                            }).requestGet()

                            // Removes only this network listener. The GPS listener, if one was
                            // registered, is unaffected.
                            manager.removeUpdates(this)
                        }
                        else
                            Log.d("Permissions", "already updated")
                    }
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

                    override fun onProviderEnabled(provider: String?) {
                    }
                    override fun onProviderDisabled(provider: String?) {
                    }
                })
            }
        }

        // Called once for each denied location permission. The positive button only dismisses the
        // dialog, and no new permission request or settings screen follows.
        fun showDeniedLocationPermission(activity: Activity) {
            Log.d("Permissions", "showDeniedLocationPermission")
            RNDAlertDialog.Builder(activity, DialogTypes.TYPE_ERROR)
                    .setTitle("권한 필요")
                    .setDescription("사용자와의 거리를 알기 위해서는 위치사용권한이 필요합니다.")
                    .setPositiveText("권한 재설정")
                    .setPositiveListener(object : RNDAlertClickListener{
                        override fun onClick(dialog: RNDAlertDialog) {
                            dialog.dismiss()
                        }
                    })
                    .build()
                    .show()
        }

        // Called when INTERNET is among the denied permissions. As with the location dialog, its
        // only action dismisses it.
        fun showDeniedInternet(activity: Activity) {
            Log.d("Permissions", "showDeniedInternet")
            RNDAlertDialog.Builder(activity, DialogTypes.TYPE_ERROR)
                    .setTitle("권한 필요")
                    .setDescription("인터넷 사용권한은 필수 권한 입니다.")
                    .setPositiveText("권한 재설정")
                    .setPositiveListener(object : RNDAlertClickListener{
                        override fun onClick(dialog: RNDAlertDialog) {
                            dialog.dismiss()
                        }
                    })
                    .build()
                    .show()
        }
    }
}
