/*
 * Fetches one GPS fix for the page, with no layout of its own. It uses the last known GPS location
 * if there is one, and otherwise registers for updates and waits. The first location is formatted
 * as a single-quoted JSON-like string with C 16021, result 9000, the WORKID extra and the
 * coordinates. That string is logged and broadcast on Constant.SURVEY_RECEIVER with cmd
 * taskcheck_getgps, and then the activity finishes.
 */
package nortavio.ExeApp.survey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.Log4j_android;
import nortavio.ExeApp.common.MsgCMD;

/*
 * 获取定位：取得位置后以广播 16021 通知页面
 */
public class GPSAmap extends Activity implements LocationListener {

    private LocationManager locationManager;
    private String workId;

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workId = getIntent().getStringExtra("WORKID");
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            onLocationChanged(last);
        } else {
            // A zero interval and zero distance ask for every fix; the first fix that arrives ends
            // the activity.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Unregisters first so that later fixes do not reach an activity that is finishing.
        locationManager.removeUpdates(this);
        String rtnStr = String.format("{'C':%d,'result':%d,'WORKID':'%s','longitude':%s,'latitude':%s}",
                16021, 9000, workId, location.getLongitude(), location.getLatitude());
        Log4j_android.getInstance().info(rtnStr);
        Intent intent = new Intent(Constant.SURVEY_RECEIVER);
        intent.putExtra("cmd", MsgCMD.taskcheck_getgps);
        intent.putExtra("message", rtnStr);
        sendBroadcast(intent);
        finish();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
