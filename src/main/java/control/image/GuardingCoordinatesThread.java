/*
 * Polls the system pointer every 350 ms and keeps the capture area following it until cancel is
 * called. Inside the area, a position that has moved beyond the allowed deviation is stored and
 * sent. Outside it, the area is rebuilt centred on the pointer, and the position is sent along
 * with a new screenshot.
 */
package control.image;

import java.awt.MouseInfo;
import java.io.IOException;

public class GuardingCoordinatesThread extends Thread {

    private CapturedImage mCapturedImage;
    private int x, y;
    private boolean result;
    
    // Set here rather than in run, so a cancel before the thread runs is kept.
    private volatile boolean working = true;
    
    private static final long REFRESH_TIME = 350;
    
    public GuardingCoordinatesThread(CapturedImage capturedImage) {
        mCapturedImage = capturedImage;
    }
    
    public void run() {
        // Exceptions are caught inside the loop, so an error or an interrupt is only logged and
        // polling goes on. Only cancel ends the thread. After an IOException the sleep is skipped
        // for that round.
        while(working) {
            try {
                x = (int) MouseInfo.getPointerInfo().getLocation().getX();
                y = (int) MouseInfo.getPointerInfo().getLocation().getY();
                
                result = mCapturedImage.isInsideArea(x, y);
                
                if (result) {             
                    // The stored position changes only on a real move, so small jitter is neither
                    // stored nor resent.
                    if (!mCapturedImage.compareCoordinates(x, y)) {
                        mCapturedImage.setLastX(x);
                        mCapturedImage.setLastY(y);
                        mCapturedImage.sendCoordinates(x, y);
                    }
                } else { 
                    mCapturedImage.createArea(x, y);
                    // createArea runs first, so the position sent is measured from the new area's
                    // edges.
                    mCapturedImage.sendCoordinates(x, y);
                    mCapturedImage.sendImage();
                }
                    
                Thread.sleep(REFRESH_TIME);
            } catch (InterruptedException e) {
                System.err.println("InterruptedException (GuardingCoordinatesThread): " + e.getMessage());
            } catch (IOException e) {
                System.err.println("IOException (GuardingCoordinatesThread): " + e.getMessage());
            }           
        }
    }
    
    public void cancel() {
        working = false;
    }
}
