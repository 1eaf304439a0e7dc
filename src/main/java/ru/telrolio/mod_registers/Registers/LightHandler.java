/*
 * Drives the device torch for one activity. The constructor records whether a camera flash exists
 * and obtains CameraManager, and onLampClick toggles the torch on the first camera id. The
 * lifecycle hooks switch the torch off on pause and turn it back on after an instance-state
 * restore. isFlashOn holds the state the handler believes the torch is in. isFlashOnForSave holds
 * the state captured just before onPause switched the torch off, so the saved value still reflects
 * what the user had.
 */
package ru.telrolio.mod_registers.Registers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.util.Log;

import ru.telrolio.jkh_lib.System.ActivitySubjectArea;

public class LightHandler{

    /**
     * Set once in the constructor and read by isAvailable and getCamera.
     */
    boolean IsFlashAvalable = false;

    ActivitySubjectArea ctx;
    CameraManager mCameraManager;
    boolean isFlashOn;
    boolean isFlashOnForSave;
    Camera camera;
    Camera.Parameters params;

    LightHandler(ActivitySubjectArea ctx)
    {
        this.ctx = ctx;
        IsFlashAvalable = this.ctx.getApplicationContext().getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

            mCameraManager = (CameraManager) this.ctx.getSystemService(Context.CAMERA_SERVICE);
    }

    boolean isAvailable()
    {
        return IsFlashAvalable;
    }

    void onLampClick(){


        if (isFlashOn){
            turnOffFlash();

        }
        else{
            turnOnFlash();
        }
    }

    private void getCamera() {

        if (camera == null && IsFlashAvalable ) {
            try {
                camera = Camera.open();
                params = camera.getParameters();
            } catch (RuntimeException e) {
                Log.e("LAMPerr ", e.getMessage());
            }
        }
    }

    private void turnOnFlash() {
        if (!isFlashOn ) {
            try {
                // If the camera id list is empty or setTorchMode fails, the exception is swallowed
                // and isFlashOn stays false, so the next click tries again.
                mCameraManager.setTorchMode(mCameraManager.getCameraIdList()[0], true);
                isFlashOn = true;
            }
            catch (Exception e){}
        }
    }

    private void turnOffFlash() {
        if (isFlashOn) {
            try {
                mCameraManager.setTorchMode(mCameraManager.getCameraIdList()[0], false);
            }
            catch (Exception e){}
            // Unlike turnOnFlash, the flag is cleared even when switching the torch off failed.
            isFlashOn = false;
        }

    }


    void onPause(){
        // Capture the state before turning the torch off, so onSaveInstanceState stores the user's
        // choice rather than the forced off state.
        isFlashOnForSave = isFlashOn;
        turnOffFlash();
    }

    void onStart(){
    }
    void onStop(){
        if (camera != null ) {
            camera.release();
            camera = null;
        }
    }

    void onSaveInstanceState(Bundle outState){
        outState.putBoolean("isFlashOn", isFlashOnForSave);
        // After saving, the field takes the current isFlashOn, so a later save without a new pause
        // writes the live state.
        isFlashOnForSave = isFlashOn;
    }

    void onRestoreInstanceState(Bundle savedInstanceState){
        // The saved flag is read only to decide whether the torch should be relit.
        isFlashOn = savedInstanceState.getBoolean("isFlashOn");
        if ( isFlashOn) {
            // reset so that turnOnFlash actually switches the torch on
            isFlashOn = false;
            turnOnFlash();
        }
    }

}
