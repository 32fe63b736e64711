/*
 * Repeatedly resends the last pointer position and a fresh screenshot of the capture area,
 * sleeping for the CapturedImage's refresh interval between rounds, until cancel is called. The
 * first IOException or interrupt ends the loop and the thread.
 */
package control.image;

import java.io.IOException;

public class ConstantDesktopUpdateThread extends Thread {
    
    private CapturedImage mCapturedImage;
    // Set here rather than in run, so a cancel before the thread runs is kept.
    private volatile boolean working = true;
    
    public ConstantDesktopUpdateThread(CapturedImage capturedImage) {
        mCapturedImage = capturedImage;
    }

    public void run() {
        try {
            while(working) {
                mCapturedImage.sendCoordinates();
                mCapturedImage.sendImage();
                
                // The interval is read again each round, so a new setConstantRefresh value applies
                // from the next sleep.
                Thread.sleep(mCapturedImage.getConstantRefresh());
            }
        } catch (IOException e) {
            System.err.println("IOException (ConstantDesktopUpdateThread): " + e.getMessage());
        } catch (InterruptedException e) {
            System.err.println("InterruptedException (ConstantDesktopUpdateThread): " + e.getMessage());
        }
    }
    
    public void cancel() {
        working = false;
    }
}
