package se.valranor.pinball.lib;

import android.content.Context;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.Sensor;

import se.valranor.pinball.common.PinballLib;

/**
 * Emulates the device motion the game needs from the accelerometer: each reading is the table's
 * orientation vector, and a sudden change between two readings nudges the table.
 */
public class DeviceMotionListener implements SensorEventListener {

    /** A change of acceleration (m/s^2) between two readings that counts as a nudge. */
    private static final float NUDGE_THRESHOLD = 4.0f;

    private final PinballLib pinballLib;
    private float[] last = null;

    public DeviceMotionListener(Context context, PinballLib pinballLib) {
        this.pinballLib = pinballLib;
    }

    @Override public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        pinballLib.updateOrientationVector(x, y, z);
        if (last != null) {
            float dx = x - last[0], dy = y - last[1];
            if (Math.abs(dx) > NUDGE_THRESHOLD || Math.abs(dy) > NUDGE_THRESHOLD) {
                pinballLib.nudge(dx, dy);
            }
        }
        last = new float[] {x, y};
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
