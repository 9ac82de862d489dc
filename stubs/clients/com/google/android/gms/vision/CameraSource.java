// Stand-in for the Play services vision CameraSource (a camera device, not available here): start() takes its one frame
// from the image file named by the system property "stubs.camera.image" and hands it to the detector from a background
// thread, once per start(); with no file named there are no frames. Any format BitmapFactory reads (PNG, JPEG).
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CameraSource {
    public static final String IMAGE_PROPERTY = "stubs.camera.image";
    private static final String TAG = "CameraSource";

    private final Detector<?> detector;
    /** Bumped by every start and stop; a frame is only delivered while its start is current. */
    private int generation;
    private boolean running;

    private CameraSource(Builder builder) {
        detector = builder.detector;
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            if (detector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            }
            this.detector = detector;
        }

        /** The frame is the image file as it is; the size is only checked. */
        public Builder setRequestedPreviewSize(int width, int height) {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            }
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        final int myGeneration;
        synchronized (this) {
            // Every start takes a new frame, even without a stop in between (Robolectric's SurfaceView
            // never calls surfaceDestroyed, so the app's stop() may not come).
            running = true;
            myGeneration = ++generation;
        }
        final String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null || path.isEmpty()) {
            Log.i(TAG, "started; no " + IMAGE_PROPERTY + " set, so no frames");
            return this;
        }
        final File file = new File(path);
        if (!file.canRead()) {
            stop();
            throw new IOException("Camera image not readable: " + path);
        }
        Thread camera = new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap frame = null;
                try {
                    // Read the bytes first: BitmapFactory.decodeFile needs java.io opened to Robolectric on a JVM.
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "could not read camera image " + path + ": " + e);
                }
                if (frame == null) {
                    Log.w(TAG, "could not decode camera image " + path);
                    return;
                }
                synchronized (CameraSource.this) {
                    if (!running || generation != myGeneration) {
                        return;
                    }
                }
                Log.i(TAG, "frame " + frame.getWidth() + "x" + frame.getHeight() + " from " + path);
                try {
                    detector.receiveFrame(frame);
                } catch (RuntimeException e) {
                    Log.e(TAG, "detector failed on frame from " + path, e);
                }
            }
        }, "stub-camera");
        camera.setDaemon(true);
        camera.start();
        return this;
    }

    public synchronized void stop() {
        running = false;
        generation++;
    }

    /** Stops the camera and releases the detector. */
    public void release() {
        stop();
        detector.release();
    }
}
