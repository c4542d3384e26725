/*
 * Runs a background draw loop. On each pass it locks a canvas, calls the DrawCallback, sleeps out
 * the rest of a fixed frame interval and reports the elapsed time to any FrameTimeListener. start
 * turns on both running and drawing. setRunning(false) ends the loop after the current frame, and
 * setDrawEnabled(false) keeps the thread alive but idle.
 */
package com.syvonix.lib.applet.media.video.control.render;

import android.graphics.Canvas;

public class RenderThread extends Thread {

    private final CanvasSurface canvasSurface;
    /**
     * Volatile so that flags set from other threads are seen by the loop without locking.
     */
    private volatile boolean running = false;
    private volatile boolean drawEnabled = false;
    private DrawCallback drawCallback;
    private FrameTimeListener frameTimeListener;
    /**
     * Minimum frame length in milliseconds, about 100 frames per second.
     */
    private int frameIntervalMs = 10;

    public RenderThread(CanvasSurface canvasSurface) {
        this.canvasSurface = canvasSurface;
    }

    private void drawFrame() {
        long actionTime = System.currentTimeMillis();
        int intervalCost = 0;
        if (drawEnabled && canvasSurface != null) {
            Canvas canvas = null;
            try {
                canvas = canvasSurface.lockCanvas();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (canvas == null) {
                // With no canvas the frame returns at once, without sleeping or reporting a time.
                return;
            }
            try {
                synchronized (canvasSurface) {
                    drawCallback.onDraw(canvas);
                    intervalCost = (int) (System.currentTimeMillis() - actionTime);
                    // Pads each frame to the interval. With a 10 ms interval, a 4 ms draw sleeps 6
                    // ms and reports about 10; a 15 ms draw does not sleep and reports about 15.
                    if (intervalCost < frameIntervalMs) {
                        try {
                            Thread.sleep(frameIntervalMs - intervalCost);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (frameTimeListener != null) {
                        frameTimeListener.onFrameTime(System.currentTimeMillis() - actionTime);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (canvas != null) {
                    canvasSurface.unlockCanvas(canvas);
                }
            }
        } else {
            try {
                Thread.sleep(frameIntervalMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (frameTimeListener != null) {
                // While drawing is disabled, each pass sleeps one interval and reports a fixed
                // 1000.
                frameTimeListener.onFrameTime(1000);
            }
        }
    }

    public void setDrawCallback(DrawCallback drawCallback) {
        this.drawCallback = drawCallback;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public void run() {
        while (running) drawFrame();
    }

    @Override
    public synchronized void start() {
        // Set before super.start so that the run loop does not exit on its first check.
        running = true;
        drawEnabled = true;
        super.start();
    }

    public void setDrawEnabled(boolean drawEnabled) {
        this.drawEnabled = drawEnabled;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isDrawEnabled() {
        return drawEnabled;
    }

    public interface DrawCallback {
        void onDraw(Canvas canvas);
    }

    public interface FrameTimeListener {
        void onFrameTime(long frameTimeMs);
    }
}
