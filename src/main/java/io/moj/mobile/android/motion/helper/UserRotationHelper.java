/*
 * Turns accelerometer and magnetometer readings into the device's compass heading in degrees and
 * reports it to a listener, throttled by SENSOR_THROTTLE. resume registers the shared sensor
 * listener for both sensors and pause removes it, so the two calls must be paired. Each event
 * updates the latest gravity or magnetic vector. Once both are known, they feed a rotation matrix
 * whose azimuth is normalised to the range 0 to 360 before the throttle check.
 */
package io.moj.mobile.android.motion.helper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import io.moj.mobile.android.motion.util.TimeUtils;

public class UserRotationHelper {
    /**
     * Minimum gap between two delivered headings, in the units TimeUtils.getCurrentLocalTime
     * returns.
     */
    private static final long SENSOR_THROTTLE = 200L;

    /**
     * Latest reading of each sensor, null until that sensor sends its first event. No heading is
     * computed until both are set.
     */
    private float[] gravity = null;
    private float[] geomagnetic = null;

    /**
     * Starts at 0, so the first computed heading passes the throttle.
     */
    private long lastSensorTimestamp;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;

    private OnUserRotationListener listener;

    private Context context;

    public UserRotationHelper(Context context, OnUserRotationListener listener) {
        this.listener = listener;
        this.context = context;

        // Get an instance of the SensorManager
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // we want to update the view for user rotation, so search for the matching sensors
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void resume() {
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_UI);
    }

    public void pause() {
        // unregister the sensor when the activity pauses
        sensorManager.unregisterListener(sensorListener, accelerometer);
        sensorManager.unregisterListener(sensorListener, magnetometer);
    }

    private SensorEventListener sensorListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // The values are cloned because the framework may reuse an event's values array
                // for later events.
                gravity = event.values.clone();
            }

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                geomagnetic = event.values.clone();
            }

            if (gravity != null && geomagnetic != null) {
                float I[] = new float[9];
                float R[] = new float[9];

                // getRotationMatrix returns false when gravity is too weak, for example in free
                // fall. Such readings are dropped without a callback.
                boolean success = SensorManager.getRotationMatrix(R, I, gravity, geomagnetic);
                if (success) {
                    float orientation[] = new float[3];
                    SensorManager.getOrientation(R, orientation);

                    // get user rotation and transform value
                    float personRotationAzimuth = orientation[0];
                    // Azimuth comes in radians from -π to π. Adding 360 before the modulo maps
                    // negative angles into range: -0.5 rad is about -28.6°, plus 360 gives 331.4°,
                    // and mod 360 leaves 331.4°. 1.0 rad is about 57.3°, plus 360 gives 417.3, and
                    // mod 360 gives 57.3°.
                    float rotationInDeg = (float) (Math.toDegrees(personRotationAzimuth) + 360) % 360;

                    long timestamp = TimeUtils.getCurrentLocalTime(context);
                    // A heading that arrives within SENSOR_THROTTLE of the last delivered one is
                    // computed and then discarded. Only delivered headings move the timestamp
                    // forward.
                    if (timestamp > lastSensorTimestamp + SENSOR_THROTTLE) {
                        lastSensorTimestamp = timestamp;

                        if (listener != null) {
                            listener.onUserRotated(rotationInDeg);
                        }
                    }
                }
            }
        }
    };

    public interface OnUserRotationListener {
        void onUserRotated(float rotationInDegrees);
    }
}
