/*
 * Keeps a capture area, a desktop rectangle sized to an Android screen times a zoom factor, and
 * streams pointer positions and screenshots of that area to an output stream. Each message is
 * framed as a packet type, a byte length and then the payload, all written through
 * CommunicationThread.toBytes. setAndroidDimensions must come before setZoom, which derives the
 * area size and builds the area around the current pointer. After that, createArea recentres the
 * area, and changeCoordinates moves a point and lets shiftArea slide the area once the point
 * passes its inner margin. Positions sent are measured from the area's left and top edges and
 * divided by zoom.
 */
package control.image;

import connection.CommunicationThread;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CapturedImage {
	private Robot robot;
	private OutputStream out;
	private ByteArrayOutputStream baos;
	private BufferedImage bufferedImage;
	
	public static final int PACKET_JSON_OBJECT = 1;
	public static final int PACKET_SCREENSHOT = 2;
	
	/**
	 * Inner margin as a fraction of the area size, 10% on each side. A point inside this margin
	 * strip makes the area shift.
	 */
	private static final float ALMOST_BORDER = 0.1f;
	/**
	 * Tolerance for compareCoordinates. Because its tests are strict, a difference of at most 2 px
	 * counts as unchanged.
	 */
	private static final int ALLOWABLE_DEVIATION_PX = 3;
	
	private int screenWidth, screenHeight;
	/**
	 * Unzoomed Android size. androidWidth and androidHeight are this size times zoom, and they are
	 * only recomputed in setZoom.
	 */
	private int androidFixWidth;
	private int androidFixHeight;
	private int androidWidth, androidHeight;
	private float zoom = 1f;
	
	/**
	 * zeroX and zeroY are the area centre; the *Border fields are its outer edges, and the
	 * almost*Border fields are the edges of its inner margin.
	 */
	private int zeroX, zeroY;
	private int lastX, lastY;
	private int almostLeftBorderX, almostRightBorderX;
	private int almostTopBorderY, almostBottomBorderY;
	private int leftBorderX, rightBorderX;
	private int topBorderY, bottomBorderY;
	
	private String imageQuality = "png";
	
	/**
	 * Milliseconds between rounds of ConstantDesktopUpdateThread, kept within 250 to 10000 by
	 * setConstantRefresh.
	 */
	private long constantRefresh = 1500;
	
	//	just for saving images
	private int num;
	
	public CapturedImage(OutputStream outputstream) {		
		// The screen size is read once here, so a later resolution change is not seen by the
		// clamping code.
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		screenWidth = dim.width;
		screenHeight = dim.height;
		try {		
			out = outputstream;
			robot = new Robot();
		} catch (AWTException e) {
			System.err.println("AWTException: " + e.getMessage());
		}
		
		baos = new ByteArrayOutputStream();
	}
	
	private BufferedImage getScreenClipping(int x, int y, int width, int height) {
		// A zero-sized area, as before setZoom has run with dimensions set, yields null, and
		// sendImage then sends nothing.
		if (width == 0 || height == 0) return null;
		Rectangle area = new Rectangle(x, y, width, height);
		return robot.createScreenCapture(area);
	}
	
	/**
	 * Writes to images/screenshot_N.ext relative to the working directory, where N counts up from
	 * 0 with each call.
	 */
	private void saveScreenshot(BufferedImage image){
		String name = String.format("screenshot_%d", num);
		save(image, name, imageQuality);
		num++;
	}
	
	private void save(BufferedImage image, String fileName, String ext){
		File file = new File("images" + File.separator + fileName + "." + ext);
		try {
			ImageIO.write(image, ext, file);
		} catch (IOException e) {
			System.err.println("Write error for " + file.getPath() + ": " + e.getMessage());
		}
	}
	//	~~~~~~~~~~~~~ SAVE CLIPPING ~~~~~~~~~~~~~~~~~~~~~~~
	
	public void setQuality(String quality) {
		// Accepts png, jpg or gif in any case and stores the string as given for ImageIO. Any
		// other value falls back to png.
		if (quality.equalsIgnoreCase("png") || quality.equalsIgnoreCase("jpg") || quality.equalsIgnoreCase("gif"))
			imageQuality = quality;
		else
			imageQuality = "png";
	}
	
	/**
	 * Non-positive sizes are ignored. A new size only takes effect at the next setZoom.
	 */
	public void setAndroidDimensions(int x, int y) {
		if (x > 0 && y > 0) {
			androidFixWidth = x;
			androidFixHeight = y;
		}
	}
	
	/**
	 * Centres the area on the point, moving the centre inward if half the area would cross a
	 * screen edge. For example, with screen width 1920, area width 800 and x 1800, the centre
	 * becomes 1520, the edges 1120 and 1920, and the inner margin 1200 to 1840.
	 */
	public synchronized void createArea(int globalX, int globalY) {	
	    zeroX = globalX;
        zeroY = globalY;
        
        int androidHalfWidth = androidWidth / 2;
        int androidHalfHeight = androidHeight / 2;
        
	    if (zeroX + androidHalfWidth > screenWidth) zeroX = screenWidth - androidHalfWidth;
	    else if (zeroX - androidHalfWidth < 0) zeroX = androidHalfWidth;
	    
	    if (zeroY + androidHalfHeight > screenHeight) zeroY = screenHeight - androidHalfHeight;
	    else if (zeroY - androidHalfHeight < 0) zeroY = androidHalfHeight;
	    
	    leftBorderX = zeroX - androidHalfWidth;
	    rightBorderX = zeroX + androidHalfWidth;
	    topBorderY = zeroY - androidHalfHeight;
	    bottomBorderY = zeroY + androidHalfHeight;
	    
	    almostLeftBorderX = (int)(leftBorderX + androidWidth * ALMOST_BORDER);
        almostRightBorderX = (int)(rightBorderX - androidWidth * ALMOST_BORDER);
        almostTopBorderY = (int)(topBorderY + androidHeight * ALMOST_BORDER);
        almostBottomBorderY = (int)(bottomBorderY - androidHeight * ALMOST_BORDER);
        
        // lastX and lastY keep the requested point, not the clamped centre.
        lastX = globalX;
        lastY = globalY;
	}
	
	/**
	 * Measures how far the point has gone past the inner margin and moves the area by three times
	 * that distance. For example, with almostRightBorderX 1200, an x of 1210 gives a shift of 10
	 * and a move of 30. Points off the screen produce no shift.
	 */
	private synchronized void shiftArea(int globalX, int globalY) {
	    int shiftX = 0;
	    if (globalX < almostLeftBorderX) {
	        if (globalX >= 0) shiftX = globalX - almostLeftBorderX;
	    } else if (globalX > almostRightBorderX) {
            if (globalX <= screenWidth) shiftX = globalX - almostRightBorderX;
	    }	
	    	    
	    int shiftY = 0;
	    if (globalY < almostTopBorderY) {
            if (globalY >= 0) shiftY = globalY - almostTopBorderY;
	    } else if (globalY > almostBottomBorderY) {
	        if (globalY <= screenHeight) shiftY = globalY - almostBottomBorderY;
	    }
	    	    
	    if (shiftX != 0) {
	        int shift3times = shiftX * 3;
	        // If the move would cross a screen edge, the area snaps flush to that edge and keeps
	        // its margin width. If it is already flush, the shift is cancelled, so no packets are
	        // sent.
	        if (leftBorderX + shift3times < 0) {
	            if (leftBorderX > 0) {
	                int gap = almostLeftBorderX - leftBorderX;
	                leftBorderX = 0;	                
	                almostLeftBorderX = gap;
	                
	                zeroX = androidWidth / 2;
	                
	                almostRightBorderX = androidWidth - gap;
	                rightBorderX = androidWidth;
	            } else shiftX = 0;
	        } else if (rightBorderX + shift3times > screenWidth) {
	            if (rightBorderX < screenWidth) {
	                int gap = almostLeftBorderX - leftBorderX;
	                leftBorderX = screenWidth - androidWidth;	                
	                almostLeftBorderX = leftBorderX  + gap;
	                
	                zeroX = screenWidth - androidWidth / 2;
	                
	                almostRightBorderX = screenWidth - gap;
	                rightBorderX = screenWidth;
	            } else shiftX = 0;
	        } else {
	            leftBorderX += shift3times;
	            almostLeftBorderX += shift3times;
	            zeroX += shift3times;
	            almostRightBorderX += shift3times;
	            rightBorderX += shift3times;		            
	        }
	    }
	    
	    if (shiftY != 0) {
            int shift3times = shiftY * 3;
            if (topBorderY + shift3times < 0) {
                if (topBorderY > 0) {
	                int gap = almostTopBorderY - topBorderY;
                    topBorderY = 0;	                
                    almostTopBorderY = gap;
                    
                    zeroY = androidHeight / 2;
                    
                    almostBottomBorderY = androidHeight - gap;
                    bottomBorderY = androidHeight;
                } else shiftY = 0;
            } else if (bottomBorderY + shift3times > screenHeight) {
                if (bottomBorderY < screenHeight) {
                int gap = almostTopBorderY - topBorderY;
                topBorderY = screenHeight - androidHeight;	                
                almostTopBorderY = topBorderY  + gap;
                
                zeroY = screenHeight - androidHeight / 2;
                
                almostBottomBorderY = screenHeight - gap;
                bottomBorderY = screenHeight;
                } else shiftY = 0;
            } else {
                topBorderY += shift3times;
                almostTopBorderY += shift3times;
                zeroY += shift3times;
                almostBottomBorderY += shift3times;
                bottomBorderY += shift3times;           
            }
        }
	    
	    // Only an actual move sends the new position and a fresh capture. sendCoordinates handles
	    // its own errors, so the catch here is for sendImage.
	    if(shiftX != 0 || shiftY != 0) {
	        try {
                sendCoordinates(globalX, globalY);
                sendImage();
            } catch (IOException e) {
                e.printStackTrace();
            }
	    }
	}
	
	/**
	 * True inside the inner margin rectangle. When the area is flush against a screen edge, the
	 * margin strip along that edge, and any corner where two such edges meet, also counts as
	 * inside, so a pointer resting there does not keep requesting shifts that cannot happen. The
	 * same gap, the horizontal margin width, is used for all four edges.
	 */
	public boolean isInsideArea(int x, int y) {	    
	    if ((x >= almostLeftBorderX && x <= almostRightBorderX) && (y >= almostTopBorderY && y <= almostBottomBorderY)) return true;
	    
        int gap = almostLeftBorderX - leftBorderX;
        //left border
	    if (x <= gap && leftBorderX == 0 && (y > almostTopBorderY && y < almostBottomBorderY)) return true;
        //right border
	    if (x >= screenWidth - gap && rightBorderX == screenWidth && (y > almostTopBorderY && y < almostBottomBorderY)) return true;
        //top border
	    if (y <= gap && topBorderY == 0 && (x > almostLeftBorderX && x < almostRightBorderX)) return true;
        //bottom border
	    if (y >= screenHeight - gap && bottomBorderY == screenHeight && (x > almostLeftBorderX && x < almostRightBorderX)) return true;
        
	    //left-top corner
        if (x <= gap && y <= gap && leftBorderX == 0 && topBorderY == 0) return true;
        //right-top corner
        if (x >= screenWidth - gap && y <= gap && rightBorderX == screenWidth && topBorderY == 0) return true;
        //right-bottom corner
        if (x >= screenWidth - gap && y >= screenHeight - gap && rightBorderX == screenWidth && bottomBorderY == screenHeight) return true;
        //left-bottom corner
        if (x <= gap && y >= screenHeight - gap && leftBorderX == 0 && bottomBorderY == screenHeight) return true;
        
        return false;
	}
	
	/**
	 * True when both coordinates lie strictly within 3 px of the last position. For example, with
	 * lastX 100, only x values from 98 to 102 match.
	 */
	public boolean compareCoordinates(int x, int y) {
        if (lastX - ALLOWABLE_DEVIATION_PX < x && lastX + ALLOWABLE_DEVIATION_PX > x && lastY - ALLOWABLE_DEVIATION_PX < y && lastY + ALLOWABLE_DEVIATION_PX > y)
            return true;
	    return false;
	}
	
	/**
	 * The offset is added to the current system pointer position, not to lastX. Inside the area, a
	 * position is sent only when it changed; outside, shiftArea decides whether to move the area.
	 * The last position is updated in either case.
	 */
	public void changeCoordinates(int relativeX, int relativeY) {	
	    int currentPositionX = (int) MouseInfo.getPointerInfo().getLocation().getX();
        int currentPositionY = (int) MouseInfo.getPointerInfo().getLocation().getY();
       
        int androidX = currentPositionX + relativeX;
        int androidY = currentPositionY + relativeY;  
	    
        boolean result = isInsideArea(androidX, androidY);

        if (result) {
            if (androidX != lastX || androidY != lastY) sendCoordinates(androidX, androidY);
        } else {
            shiftArea(androidX, androidY);
        }

        lastX = androidX;
        lastY = androidY;
	}
	
	public void sendCoordinates() {
	    sendCoordinates(lastX, lastY);
	}
	
	public synchronized void sendCoordinates(int globalX, int globalY) {
		JSONObject obj = new JSONObject();
		
		JSONArray list = new JSONArray();
		
		// Converts to area coordinates in Android pixels. For example, with leftBorderX 1120 and
		// zoom 1.5, x 1420 gives 300 / 1.5 = 200. Math.abs turns a point left of the area into a
		// positive distance.
		int relativeX = (int) (Math.abs(globalX - leftBorderX) / zoom);
        int relativeY = (int) (Math.abs(globalY - topBorderY) / zoom);
        		
		list.add(relativeX);
		list.add(relativeY);
		
		obj.put("pointer", list);		
		
		try {
			// The length is that of the UTF-8 bytes, not the character count. Flushing sends each
			// packet immediately.
			byte[] data = obj.toJSONString().getBytes(CommunicationThread.UTF8_CHARSET);
			out.write(CommunicationThread.toBytes(PACKET_JSON_OBJECT));
			out.write(CommunicationThread.toBytes(data.length));
			out.write(data);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void sendImage() throws IOException {
        bufferedImage = getScreenClipping(leftBorderX, topBorderY, androidWidth, androidHeight);
        if (bufferedImage != null) {
    		// The buffer is reused between calls, and reset runs only after a successful send so
    		// the next image starts empty. baos.size() equals data.length, since nothing is
    		// written to the buffer in between.
    		ImageIO.write(bufferedImage, imageQuality, baos);
    		byte[] data = baos.toByteArray();
    		baos.flush();
    		out.write(CommunicationThread.toBytes(PACKET_SCREENSHOT));
    		out.write(CommunicationThread.toBytes(baos.size()));
    		out.write(data);
    		out.flush();
    		baos.reset();
        }
	}
	
	public void closeBaos() {
		try {
			baos.close();
		} catch (IOException e) {
			System.err.println("IOException (ByteArrayOutputStream closing): " + e.getMessage());
		}
	}
	
	public int getLastX() {
		return lastX;
	}
	
	public int getLastY() {
		return lastY;
	}
			
	public void setLastX(int x) {
		lastX = x;
	}
	
	public void setLastY(int y) {
		lastY = y;
	}

    public void setConstantRefresh(long constantRefresh) {
        if (constantRefresh < 250) this.constantRefresh = 250;
        else if (constantRefresh > 10000) this.constantRefresh = 10000;
        else this.constantRefresh = constantRefresh;
    }
    
    public long getConstantRefresh() {
        return constantRefresh;
    }

    public void setZoom(float zoom) {
        // Clamps zoom to the range 0.5 to 1.5. For example, an unzoomed size of 800x1280 at zoom
        // 1.25 gives a 1000x1600 area, which is then recentred on the pointer.
        if (zoom > 1.5f) this.zoom = 1.5f;
        else if (zoom < 0.5f) this.zoom = 0.5f;
        else this.zoom = zoom;
        
        androidWidth = (int)(androidFixWidth * this.zoom);
        androidHeight = (int)(androidFixHeight * this.zoom);
        
        createArea((int) MouseInfo.getPointerInfo().getLocation().getX(), (int) MouseInfo.getPointerInfo().getLocation().getY());
    }
}
