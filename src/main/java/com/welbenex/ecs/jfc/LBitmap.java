package com.welbenex.ecs.jfc;

import com.welbenex.ecs.exec.Handle;
import com.welbenex.ecs.exec.StringToIcon;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Icon;

/**
 * Implementation of a bitmap component.
 */
public final class LBitmap extends LComponent implements Icon, KeyListener
{
  // Defaults for the bitmap.
  public static int defaultBitmapHandle = 0;

  // flags
  private boolean scaled;
  /**
   * The flags mirror style bits 256 (tiled), 512 (centered) and 1024 (scaled), kept in step by
   * setStyle.
   */
  private boolean tiled;
  private boolean centered;

  // values for the tiled/scaled
  private int bitmapNumber, bitmapHandle;
  private int bitmapStart = 1;
  private int bitmapEnd = 1;
  private int bitmapTimer;
  private int horizontalTileOffset;
  private int imageBorderWidth, imageBorderHeight;
  private int imageWidth;
  private int imageHeight;
  /**
   * Non-positive override sizes mean the image's own size is used, see finishImageWait.
   */
  private int overrideImageWidth;
  private int overrideImageHeight;
  private int actualWidth;
  private int actualHeight;
  private String imageResource;

  // image being displayed
  private Image image;
  private BitmapAnimator animator;
  
  /**
   * Counts rows fed to setImage; zero means the next row starts a new StringToIcon.
   */
  private int setImageLine;
  private StringToIcon stringToIcon;
  private int getImageLine;

  // empty bitmap
  public LBitmap()
  {
    setOpaque(false);
    lines = 0;
    size = 0;
  }

  public LBitmap(String value)
  {
    setOpaque(false);
    setValue(value);
    lines = 0;
    size = 0;
  }

  // create a secondary
  public LBitmap(LBitmap copy, int bitmapNum)
  {
    // The secondary shares the image object with the copy, so flushing one affects both.
    image = copy.image;
    imageResource = copy.imageResource;
    imageWidth = copy.imageWidth;
    imageHeight = copy.imageHeight;
    overrideImageWidth = copy.overrideImageWidth;
    overrideImageHeight = copy.overrideImageHeight;
    actualWidth = copy.actualWidth;
    actualHeight = copy.actualHeight;
    bitmapNumber = bitmapNum;
    bitmapStart = 1;
    bitmapEnd = 1;
    bitmapTimer = 0;
    horizontalTileOffset = 0;
  }
  
  // create a secondary
  public LBitmap(LBitmap copy, int bitmapNum, int bitmapWidth)
  {
    image = copy.image;
    imageResource = copy.imageResource;
    imageWidth = bitmapWidth;
    imageHeight = copy.imageHeight;
    overrideImageWidth = copy.overrideImageWidth;
    overrideImageHeight = copy.overrideImageHeight;
    actualWidth = copy.actualWidth;
    actualHeight = copy.actualHeight;
    bitmapNumber = bitmapNum;
    bitmapStart = 1;
    bitmapEnd = 1;
    bitmapTimer = 0;
    horizontalTileOffset = 0;
  }

  public void keyPressed(KeyEvent event)
  {
  }
  
  public void keyReleased(KeyEvent event)
  {
    processKey(this, event);
  }
  
  public void keyTyped(KeyEvent event)
  {
  }
  
  /** 
   * Registers this bitmap as its own key listener.
   */
  public void addConstantListeners()
  {
    addKeyListener(this);
  }

  /** 
   * Unregisters this bitmap as its own key listener.
   */
  public void removeConstantListeners()
  {
    removeKeyListener(this);
  }

  /**
   * Registers the constant listeners when the component becomes displayable.
   */
  public void addNotify()
  {
    super.addNotify();
    addConstantListeners();
  }

  /**
   * Removes the constant listeners when the component stops being displayable.
   */
  public void removeNotify()
  {
    removeConstantListeners();
    super.removeNotify();
  }
  
  public static int getDefaultBitmapHandle()
  {
    return defaultBitmapHandle;
  }
  
  public static void setDefaultBitmapHandle(int value)
  {
    defaultBitmapHandle = value;
  }

  public boolean isAcceptable()
  {
    return false;
  }

  public int getIconHeight()
  {
    return imageHeight;
  }

  public int getIconWidth()
  {
    return imageWidth;
  }

  /**
   * The clip is narrowed to one frame and then restored so neighbouring frames of a strip do not
   * spill out.
   */
  public void paintIcon(Component c, Graphics g, int x, int y)
  {
    Rectangle r = g.getClipBounds();
    int width = getIconWidth();
    int height = getIconHeight();
    g.clipRect(x, y, width, height);
    paint(g, c, x, y, imageWidth, bitmapNumber);
    g.setClip(r);
  }

  /**
   * Return the level-zero type of the LComponent
   */
  public int getControlType()
  {
    return 13;
  }

  /** 
   * Uses the title as the tool tip text.
   *
   * @param    s                   a  String
   */
  public void setCleanTitle(String s)
  {
    setToolTipText(s);
  }

  /**
   * Check if the bitmap is tiled.
   * @return true if the bitmap is tiled.
   */
  public boolean isTiled()
  {
    return isStyle(256);
  }

  /**
   * Return whether or not the bitmap is tiled.
   * @return 0 if the bitmap is not tiled and 1 if it is tiled.
   */
  public int getTiled()
  {
    return isTiled() ? 1 : 0;
  }

  /**
   * Set the bitmap to tiled mode.
   */
  public void setTiled()
  {
    // Turns on 256 and passes 1536 (512 | 1024), the other two display modes.
    setStyleOn(256, 1536);
  }

  /**
   * If the state parameter is true, set the bitmap to tiled mode; otherwise, set the bitmap to not tiled mode.
   */
  public void setTiled(boolean state)
  {
    setStyle(256, state, 1536);
  }

  /**
   * Check if the bitmap is centered.
   * @return true if the bitmap is centered.
   */
  public boolean isCentered()
  {
    return isStyle(512);
  }

  /**
   * Return whether or not a bitmap is centered.
   * @return 0 if the bitmap is not centered and 1 if it is centered.
   */
  public int getCentered()
  {
    return isCentered() ? 1 : 0;
  }

  /**
   * Set the bitmap to centered mode.
   */
  public void setCentered()
  {
    // Turns on 512 and passes 1280 (256 | 1024), the other two display modes.
    setStyleOn(512, 1280);
  }

  /**
   * If the state parameter is true, set the bitmap to centered mode; otherwise, set the bitmap to not centered mode.
   */
  public void setCentered(boolean state)
  {
    setStyle(512, state, 1280);
  }

  /**
   * Check if the bitmap is scaled.
   * @return true if the bitmap is scaled.
   */
  public boolean isScaled()
  {
    return isStyle(1024);
  }

  /**
   * Return whether or not a bitmap is scaled.
   * @return 0 if the bitmap is not scaled and 1 if it is scaled.
   */
  public int getScaled()
  {
    return isScaled() ? 1 : 0;
  }

  /**
   * Set the bitmap to scaled mode.
   */
  public void setScaled()
  {
    // Turns on 1024 and passes 768 (256 | 512), the other two display modes.
    setStyleOn(1024, 768);
  }

  /**
   * If the state parameter is true, set the bitmap to scaled mode; otherwise, set the bitmap to not scaled.
   */
  public void setScaled(boolean state)
  {
    setStyle(1024, state, 768);
  }

  public void setStyle(int mask)
  {
    // Bits that differ from the current style; only those update the cached flags.
    int change = style ^ mask;
    boolean repaintRequest = false;
    
    // only repaint when a display flag changes
    if ((change & 0x100) == 256)
    {
      tiled = (mask & 0x100) == 256;
      repaintRequest = true;
    }
    if ((change & 0x200) == 512)
    {
      centered = (mask & 0x200) == 512;
      repaintRequest = true;
    }
    if ((change & 0x400) == 1024)
    {
      scaled = (mask & 0x400) == 1024;
      repaintRequest = true;
    }
    
    if (repaintRequest)
      repaint();
    
    // The superclass is updated last, so style still holds the old value while the change is
    // computed above.
    super.setStyle(mask);
  }
  
  /**
   * Set the specified bitmap property of the component.
   * 
   * @param number
   *          the property number.
   * @param property
   *          attribute value
   */
  public void setProperty(int number, Object property)
  {
    switch (number)
    {
      case 1:
        setBitmapNumber(getInt(property));
        break;
      case 2:
        setBitmapHandle(getInt(property));
        break;
      case 3:
        setBitmapStart(getInt(property));
        break;
      case 4:
        setBitmapEnd(getInt(property));
        break;
      case 5:
        setBitmapTimer(getInt(property));
        break;
      case 100:
        setTileOffset(getInt(property));
        break;
      case 101:
        setBorderWidth(getInt(property));
        break;
      case 102:
        setBorderHeight(getInt(property));
        break;
      case 103:
        setImage(getString(property));
        break;
      default:
        super.setProperty(number, property);
    }
  }
  
  /**
   * Return the value of the specified bitmap property of the component.
   * 
   * @param number
   *          the property number.
   * @return attribute value
   */
  public String getProperty(int number)
  {
    switch (number)
    {
      case 1:
        return String.valueOf(getBitmapNumber());
      case 2:
        return String.valueOf(getBitmapHandle());
      case 3:
        return String.valueOf(getBitmapStart());
      case 4:
        return String.valueOf(getBitmapEnd());
      case 5:
        return String.valueOf(getBitmapTimer());
      case 100:
        return String.valueOf(getTileOffset());
      case 101:
        return String.valueOf(getBorderWidth());
      case 102:
        return String.valueOf(getBorderHeight());
      case 103:
        return getImage();
      default:
        return super.getProperty(number);
    }
  }

  /**
   * Flushes and releases the image of this item, ignoring any error.
   */
  public void destroy()
  {
    try
    {
      if (image != null)
        image.flush();
      image = null;
    }
    catch (Throwable e)
    {}
  }

  /**
   * Flushes and releases the image of this item.
   */
  public void flush()
  {
    if (image != null)
      image.flush();
    image = null;
  }

  /**
   * Sets the bitmapNumber for this Bitmap.
   */
  public void setBitmapNumber(int value)
  {
    bitmapNumber = value;
    repaint();
  }
  
  /**
   * @return the bitmapNumber for this Bitmap.
   */
  public int getBitmapNumber()
  {
    return bitmapNumber;
  }

  /** 
   * Advances to the next bitmap number, wrapping back to the start after the end.
   */
  public void incrementBitmapNumber()
  {
    // Wraps to bitmapStart once past bitmapEnd; with start 1 and end 3 the sequence is 1, 2, 3, 1.
    bitmapNumber +=1;
    
    if (bitmapNumber > bitmapEnd)
      bitmapNumber = bitmapStart;

    repaint();
  }
  
  /**
   * Sets the handle of the primary bitmap that is bound to this secondary bitmap.
   */
  public void setBitmapHandle(int value)
  {
    bitmapHandle = value;
    
    try
    {
      // Get the handle.
      Handle h = Handle.getHandle(bitmapHandle);
    
      // If it exists.
      if (h != null)
      {
        // Throws if the handle belongs to a non-bitmap component; the catch below ignores it and
        // leaves the handle value set.
        LBitmap otherBitmap = (LBitmap) h.getComponent();
      
        // If there is such a bitmap control
        if (otherBitmap != null)
        {
          image = otherBitmap.image;
          imageResource = otherBitmap.imageResource;
        
          // If there is an image, we should get its width and height.
          if (image != null) 
            finishImageWait();
        }
      }
    }
    catch(Throwable e)
    {}
  }
  
  /**
   * @return the handle for this Bitmap.
   */
  public int getBitmapHandle()
  {
    return bitmapHandle;
  }
  
  /**
   * Sets the lowest bitmap number that can be displayed when the BitmapNumber is incrementing.
   */
  public void setBitmapStart(int value)
  {
    bitmapStart = value;
  }
  
  /**
   * @return the lowest bitmap number that can be displayed when the BitmapNumber is incrementing.
   */
  public int getBitmapStart()
  {
    return bitmapStart;
  }
  
  /**
   * Sets the highest bitmap number that can be displayed when the bitmapNumber is incrementing.
   */
  public void setBitmapEnd(int value)
  {
    bitmapEnd = value;
  }
  
  /**
   * @return the highest bitmap number that can be displayed when the BitmapNumber is incrementing.
   */
  public int getBitmapEnd()
  {
    return bitmapEnd;
  }
  
  /**
   * Sets the interval between increments of the BitmapNumber in hundredths of a second.
   * A value of zero or less stops the animation.
   */
  public void setBitmapTimer(int value)
  {
    // Every timer change restarts the sequence at bitmapStart.
    bitmapNumber = bitmapStart;
    bitmapTimer = value;

    if (bitmapTimer <= 0)
    {
      bitmapTimer = 0;
      if (animator != null)
      {
        animator.stopAnimating();
        animator = null;
      }
    }
    else if (animator == null)
    {
      // Hundredths of a second become milliseconds: 25 gives a 250 ms sleep.
      animator = new BitmapAnimator(this, bitmapTimer * 10);
      startThreadQueue(animator);
    }
    else
      animator.setTimer(value * 10);
  }
  
  public int getBitmapTimer()
  {
    return bitmapTimer;
  }
  
  public int getTileOffset()
  {
    return horizontalTileOffset;
  }
  
  public void setTileOffset(int x)
  {
    horizontalTileOffset = x;
    repaint();
  }
  
  public int getBorderWidth()
  {
    return imageBorderWidth;
  }
  
  public void setBorderWidth(int x)
  {
    imageBorderWidth = x;
    repaint();
  }

  public int getBorderHeight()
  {
    return imageBorderHeight;
  }
  
  public void setBorderHeight(int y)
  {
    imageBorderHeight = y;
    repaint();
  }
  
  /**
   * Set the Height property of the bitmap and thus its
   * preferred height. 
   */
  public void setLines(double yLines)
  {
    // The value is taken as pixels, not text lines; the border is added on both sides.
    imageHeight = overrideImageHeight = (int)yLines;
    setLinesPixelsInternal(imageHeight + imageBorderHeight * 2);
    repaint();
  }
  
  /**
   * Set the Width property of the bitmap and thus its
   * preferred width. 
   */
  public void setColumns(double xLines)
  {
    imageWidth = overrideImageWidth = (int)xLines;
    setColumnsPixelsInternal(imageWidth + imageBorderWidth * 2);
    repaint();
  }

  public double getLines()
  {
    return (getSize().height - imageBorderHeight * 2);
  }
  
  public double getColumns()
  {
    return (getSize().width - imageBorderWidth * 2);
  }

  public double getLinesCells()
  {
    int height = getCellHeight();
    
    if (height != 0)
      return getSize().height / height;

    return 1;
  }
  
  public double getColumnsCells()
  {
    int width = getCellWidth();
    
    if (width != 0)
      return getSize().width / width;
    
    return 1;
  }
  
  public void recalculateSizes()
  {
  }
  
  public void setValue(String resource)
  {
    if (resource == null)
      return;
    
    // NUL characters become spaces so that trim removes them with the padding.
    resource = resource.replace('\000', ' ');
    resource = resource.trim();
    
    imageResource = resource;
    image = getImage(imageResource);
    // Blocks until the image is loaded so its dimensions are known before sizing.
    waitForImage();
    setSize(getPreferredSize());
    repaint();
  }
  
  public void setImplicitTitle(String resource)
  {
    setValue(resource);
  }
  
  public String getValue()
  {
    return imageResource == null ? "" : imageResource;
  }

  /**
   * Builds an image one row per call; the image is created after as many calls as the inner
   * height.
   */
  public void setImage(String s)
  {
    if (s == null)
      s = "";
    
    Dimension d = getSize();
    
    if (stringToIcon == null || setImageLine == 0)
    {
      int w = d.width;
      int h = d.height;
      
      // An unsized component falls back to 16 by 15 before the borders are removed.
      if (w <= 0)
        w = 16;
      if (h <= 0)
        h = 15;
      
      w -= imageBorderWidth * 2;
      h -= imageBorderHeight * 2;
      
      stringToIcon = new StringToIcon(w, h);
    }
    
    if (stringToIcon != null)
      stringToIcon.setPixels(s);
    setImageLine++;
    
    // Uses the current height, which may differ from the height used when the builder was created.
    int finalLine = (d.height <= 0 ? 15 : d.height) - imageBorderHeight * 2;
    
    // image creation is deferrable
    // so if not all the lines were produced yet, keep processing
    if (setImageLine >= finalLine)
    {
      image = stringToIcon.createImage();
      actualWidth = d.width <= 0 ? 16 : d.width;
      actualHeight = d.height <= 0 ? 15 : d.height;
      repaint();
      setImageLine = 0;
    }
  }
  
  public String getImage()
  {
    // the image is not serialized back; only the request is counted
    getImageLine++;
    
    return "";
  }
  
  public Image getImageObject()
  {
    return image;
  }
  
  public void setImageObject(Image x)
  {
    image = x;
    repaint();
  }
  
  private void waitForImage()
  {
    MediaTracker tracker = new MediaTracker(this);
    tracker.addImage(image, 0);
    
    try
    {
      tracker.waitForAll();
    }
    catch (InterruptedException e)
    {
    }
    finishImageWait();
  }
  
  /**
   * Requires a non-null image; an override size wins, else the loaded size sets the preferred
   * size.
   */
  private void finishImageWait()
  {
    actualWidth = image.getWidth(this);
    actualHeight = image.getHeight(this);
    
    imageWidth = overrideImageWidth;
    imageHeight = overrideImageHeight;
    
    if (imageWidth <= 0)
    {
      imageWidth = actualWidth;
      setColumnsPixelsInternal(imageWidth + imageBorderWidth * 2);
    }
    
    if (imageHeight <= 0)
    {
      imageHeight = actualHeight;
      setLinesPixelsInternal(imageHeight + imageBorderHeight * 2);
    }
  }
  
  /**
   * Paints the image, or a crossed-out box when there is no image.
   * 
   * @param    g                   the Graphics
   */
  public void paint(Graphics g)
  {
    if (image != null)
    {
      paint(g, this, 0, 0, getSize().width, bitmapNumber);
    }
    else
    {
      Dimension size = getSize();
      g.drawRect(0, 0, size.width - 1, size.height - 1);
      g.drawLine(0, 0, size.width - 1, size.height - 1);
      g.drawLine(0, size.height - 1, size.width - 1, 0);
    }

    super.paint(g);
  }

  /**
   * Paints the selected frame of the image scaled, centered, tiled or plain.
   * 
   * @param    g                   
   * @param    component           
   * @param    xpos                
   * @param    ypos                
   * @param    bitmapWidth         
   * @param    bitmapNumber        
   */
  public void paint(Graphics g, Component component, int xpos, int ypos, int bitmapWidth, int bitmapNumber)
  {
    if (image != null)
    {
      Dimension size = getSize();
      
      // Frames sit side by side in one strip; frame n is shown by shifting left by (n - 1) widths,
      // e.g. frame 3 of 16 pixel frames shifts by 32.
      if (bitmapNumber > 1)
        xpos -= (bitmapNumber - 1)*bitmapWidth;

      try
      {
        if (scaled)
        {
          g.drawImage(image, xpos + imageBorderWidth, ypos + imageBorderHeight, 
                  size.width - imageBorderWidth * 2, size.height - imageBorderHeight * 2, component);
        }
        else if (!tiled)
        {
          if (centered)
          {
            int offx = (size.width - imageBorderWidth * 2 - actualWidth) / 2;
            int offy = (size.height - imageBorderHeight * 2 - actualHeight) / 2;

            g.drawImage(image, xpos + imageBorderWidth + offx, ypos + imageBorderHeight + offy, 
                actualWidth, actualHeight, component);
          }
          else
            g.drawImage(image, xpos + imageBorderWidth, ypos + imageBorderHeight, actualWidth, actualHeight, component);
        }
        else
        {
          int sizeWidth = size.width;
          int sizeHeight = size.height;
          
          int width = actualWidth + imageBorderWidth * 2;
          int height = actualHeight + imageBorderHeight * 2;
          
          // Each tile row starts further left by this offset, wrapping within one tile width to
          // give a staggered pattern.
          int ho = horizontalTileOffset % width;
          int startx = 0;
          
          for (int y = 0; y < sizeHeight; y += height)
          {
            for (int x = startx; x < sizeWidth; x += width)
              g.drawImage(image, xpos + x + imageBorderWidth, ypos + y + imageBorderHeight, actualWidth, actualHeight, component);
            
            startx -= ho;
            
            // Keeps startx within one tile width left of zero so the row still starts covered.
            if (startx < -width)
              startx += width;
          }
        }
      }
      catch (java.lang.Throwable ex)
      {
        // ignore errors
      }
    }

    // reset to the foreground color
    g.setColor(getForeground());
  }

  /**
   * Get the preferred size for this Bitmap.
   */
  public Dimension getPreferredSize()
  {
    return new Dimension(imageWidth + imageBorderWidth * 2, imageHeight + imageBorderHeight * 2);
  }

  /**
   * Get the minimum size for this Bitmap.
   */
  public Dimension getMinimumSize()
  {
    return getPreferredSize();
  }

  /**
   * Background loop that advances the frame every counter milliseconds until stopped; defaults to
   * 1000 ms.
   */
  class BitmapAnimator implements Runnable
  {
    private boolean stopAnim;
    private int counter = 1000;
    private LBitmap bitmap;
    
    public BitmapAnimator(LBitmap bitmap, int timer)
    {
      this.bitmap = bitmap;
      
      if (timer > 0)
        counter = timer;
    }
    
    public void run()
    {
      while (!stopAnim && bitmap != null)
      {
        try
        {
          Thread.sleep(counter);
        }
        catch (Exception e){}
        
        bitmap.incrementBitmapNumber();
      }
      
      // Resets the flag so this animator could be run again.
      stopAnim = false;
    }
    
    public void setTimer(int value)
    {
      if (value > 0)
        counter = value;
    }
    
    public void stopAnimating()
    {
      stopAnim = true;
    }
  }
}
