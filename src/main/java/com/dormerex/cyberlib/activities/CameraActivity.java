/*
 * Takes one photo with the system camera and returns it to the caller as a Base64 JPEG string. On
 * start it asks for camera permission if needed, then launches an image-capture intent; the
 * permission reply and the capture result both arrive under CAMERA_REQUEST. The photo is read from
 * the result's "data" extra, rotated if it is wider than tall, compressed and put in the "PHOTO"
 * extra with RESULT_OK. A denial, a cancelled capture or a failed launch ends with
 * RESULT_CANCELED.
 */
package com.dormerex.cyberlib.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.dormerex.common.SupportLog;

import java.io.ByteArrayOutputStream;

public class CameraActivity extends AppCompatActivity {

    /**
     * A single request code shared by the permission request and the capture activity.
     */
    private static final int CAMERA_REQUEST = 1888;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if( !isCameraEnabled() ) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST );
            } else {
                startCameraActivity();
            }
        } catch (Exception err) {
            SupportLog.log(err);
        }
    }

    private boolean isCameraEnabled() {
        return checkSelfPermission( Manifest.permission.CAMERA ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * If no camera app can take the intent, or the launch fails in another way, the error is
     * logged and the activity ends with RESULT_CANCELED.
     */
    private void startCameraActivity() {
        try {
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(cameraIntent, CAMERA_REQUEST);
        } catch (Exception err) {
            SupportLog.log(err);
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_REQUEST) {
            // On denial or an empty result, the activity finishes with RESULT_CANCELED.
            if( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                startCameraActivity();
            } else {
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful capture on this request code is processed; any other combination falls
        // through to RESULT_CANCELED below.
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            if( data.getExtras() == null ) {
                SupportLog.log("Failed to retrieve camera data...");
                handleCameraRequestError();
                return;
            }
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            if( photo == null ) {
                SupportLog.log("Failed to retrieve photo bitmap...");
                handleCameraRequestError();
                return;
            }
            // Landscape images are rotated 90 degrees, so a 320x240 bitmap becomes 240x320; square
            // and portrait images are kept as they are.
            if( photo.getWidth() > photo.getHeight() ) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG setting, and Base64.DEFAULT output contains line
            // breaks that the receiver has to accept when decoding.
            photo.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            Intent resultIntent = new Intent();
            resultIntent.putExtra("PHOTO", Base64.encodeToString(outputStream.toByteArray(), android.util.Base64.DEFAULT));
            setResult(RESULT_OK, resultIntent);
            finish();
            return;
        }
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    private void handleCameraRequestError() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

}
