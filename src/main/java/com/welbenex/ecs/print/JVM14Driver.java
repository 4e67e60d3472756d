package com.welbenex.ecs.print;

import com.welbenex.ecs.api.IGenericPrinter;
import com.welbenex.ecs.exec.ColorProvider;
import com.welbenex.ecs.exec.ConvertData;
import com.welbenex.ecs.exec.MediaImage;
import com.welbenex.ecs.exec.Semaphore;
import com.welbenex.ecs.exec.Shutdown;
import com.welbenex.ecs.exec.ThreadQueue;
import com.welbenex.ecs.util.Utils;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.ColorSupported;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.Fidelity;
import javax.print.attribute.standard.Finishings;
import javax.print.attribute.standard.JobImpressions;
import javax.print.attribute.standard.JobKOctets;
import javax.print.attribute.standard.JobMediaSheets;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.JobPriority;
import javax.print.attribute.standard.JobSheets;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.MultipleDocumentHandling;
import javax.print.attribute.standard.NumberUp;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PDLOverrideSupported;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.PagesPerMinute;
import javax.print.attribute.standard.PagesPerMinuteColor;
import javax.print.attribute.standard.PresentationDirection;
import javax.print.attribute.standard.PrintQuality;
import javax.print.attribute.standard.PrinterInfo;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterLocation;
import javax.print.attribute.standard.PrinterMakeAndModel;
import javax.print.attribute.standard.PrinterMessageFromOperator;
import javax.print.attribute.standard.PrinterMoreInfo;
import javax.print.attribute.standard.PrinterMoreInfoManufacturer;
import javax.print.attribute.standard.PrinterName;
import javax.print.attribute.standard.PrinterState;
import javax.print.attribute.standard.PrinterStateReasons;
import javax.print.attribute.standard.PrinterURI;
import javax.print.attribute.standard.QueuedJobCount;
import javax.print.attribute.standard.RequestingUserName;
import javax.print.attribute.standard.SheetCollate;
import javax.print.attribute.standard.Sides;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

public class JVM14Driver implements IGenericPrinter, Printable, PrintJobListener
{
  private static final double INCHES_PER_CM = 0.3937;

  private static float DASH_LENGTH = 4;
  private static float DOT_LENGTH = 1;
  private static float SPACE_LENGTH = 1;
  public static float[] DASH_LINE = { DASH_LENGTH, SPACE_LENGTH };
  public static float[] DOT_LINE  = { DOT_LENGTH,  SPACE_LENGTH };
  public static float[] DASH_DOT_LINE  = { DASH_LENGTH, SPACE_LENGTH,  DOT_LENGTH, SPACE_LENGTH };
  public static float[] DASH_DOT_DOT_LINE  = { DASH_LENGTH, SPACE_LENGTH,  DOT_LENGTH, SPACE_LENGTH, DASH_LENGTH, SPACE_LENGTH };

  private static Hashtable<String, String> attributes = new Hashtable<>();
  public double multiplierXInches = 1.0;
  public double multiplierXMetric = 1.0;
  public double multiplierXCharacters = 1.0;
  public double multiplierXDeviceUnits = 0.12;
  public double multiplierYInches = 1.0;
  public double multiplierYMetric = 1.0;
  public double multiplierYCharacters = 1.0;
  public double multiplierYDeviceUnits = 0.12;
  public static int BASIC_LEFT_MARGIN         = 12;
  public static int BASIC_TOP_MARGIN          = 12;
  public static int BASIC_BOTTOM_MARGIN       = 12;

  private PrintService service = null;

  private final PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();

  private int defaultTopMargin    = BASIC_TOP_MARGIN;
  private int defaultLeftMargin   = BASIC_LEFT_MARGIN;
  private int defaultBottomMargin = BASIC_BOTTOM_MARGIN;

  private int leftMargin    = defaultLeftMargin;
  private int topMargin     = defaultTopMargin;
  private int nextTopMargin = defaultTopMargin;
  private int bottomMargin = defaultBottomMargin;

  private boolean open;
  private double xpos = BASIC_LEFT_MARGIN;
  private double ypos = BASIC_TOP_MARGIN;
  private double lineFromX = BASIC_LEFT_MARGIN;
  private double lineFromY = BASIC_TOP_MARGIN;

  private boolean fontUnderline;
  private boolean fontStrikeOut;
  private boolean fontDoubleStrike;

  private DocPrintJob job;
  private PrinterJob printerJob;
  private int printerFontHeight;
  private int printerFontWidth;
  private double printerFontMetricHeight;
  private int printerPageLength = 66;
  private int cols = 80;
  private int rows = -1;
  private int alignx;
  private int aligny;
  private boolean escapeSequences;
  private int tabStop = 60;
  private Color textColor = Color.black;
  private Color penColor;
  private Color shadeColor = Color.lightGray;
  private int lineExtend = 0;
  private Font font;
  private Font defaultFont;
  private FontMetrics fontMetrics;
  private int fontAscent = 0;
  private int fontDescent = 0;
  private boolean enableGraphics;
  private String graphicsTag = "";
  private int CONNECTION_THICKNESS = 1;
  private final Vector<ConnectorNode> connectors = new Vector<>();

  private int previousPageIndex = -1;
  private int pageIndex = 0;
  private int lastPageIndex = -1;

  private int pageBoundaryX;
  private int pageBoundaryY;


  private static final char[] ESCAPES_FULL =
  {
  };

  private static final char[] ESCAPES_SIMPLE =
  {
    '\n', '\r'
  };

  private int pageSplitBoundary = pageBoundaryY - bottomMargin - topMargin;

  private final Semaphore ejectObject = new Semaphore();
  private final Semaphore openedObject = new Semaphore();

  private final Vector<Vector<PrintQueue>> printQueue = new Vector<>();

  private Component component;
  private boolean canceled;
  
  public  static final int COLOR = 0;
  public  static final int FONT = 1;
  public  static final int IMAGE = 2;
  public  static final int COMPONENT = 3;
  public  static final int FILL3DRECT = 4;
  public  static final int FILLRECT = 5;
  public  static final int DRAW3DRECT = 6;
  public  static final int DRAWRECT = 7;
  public  static final int FILLROUNDRECT = 8;
  public  static final int DRAWROUNDRECT = 9;
  public  static final int FILLOVAL = 10;
  public  static final int FILLARC = 12;
  public  static final int DRAWARC = 13;
  public  static final int DRAWLINE = 14;
  public  static final int DRAWSTRING = 15;
  public  static final int CLEARRECT = 16;
  public  static final int CLIPRECT = 17;
  public  static final int COPYAREA = 18;
  public  static final int TRANSLATE = 19;
  public  static final int PAINTMODE = 20;
  public  static final int XORMODE = 21;
  public  static final int DRAWOVAL = 22;
  public  static final int SETSTROKE = 23;
  public  static final int SHEAR = 24;
  public  static final int SCALE = 25;
  public  static final int ROTATE = 26;
  public  static final int ROTATE3 = 27;
  public  static final int TRANSFORM = 28;

  public  static final int DMBIN_ONLYONE = 1;
  public  static final int DMBIN_LOWER = 2;
  public  static final int DMBIN_MIDDLE = 3;
  public  static final int DMBIN_MANUAL = 4;
  public  static final int DMBIN_ENVELOPE = 5;
  public  static final int DMBIN_ENVMANUAL = 6;
  public  static final int DMBIN_AUTO = 7;
  public  static final int DMBIN_TRACTOR = 8;
  public  static final int DMBIN_SMALLFMT = 9;
  public  static final int DMBIN_LARGEFMT = 10;
  public  static final int DMBIN_LARGECAPACITY = 11;
  public  static final int DMBIN_CASSETTE = 14;
  public  static final int DMBIN_FORMSOURCE = 15;

  private static void log(String message)
  {
  }

  private static void log(Throwable throwable)
  {
  }

  private void resetX()
  {
    xpos = 0;
  }

  private void resetY()
  {
    topMargin = nextTopMargin;
    leftMargin = defaultLeftMargin;
    bottomMargin = defaultBottomMargin;
    ypos = multiplierYCharacters*2;
    pageSplitBoundary = pageBoundaryY - bottomMargin - topMargin;
  }

  @Override
  public Component getComponent()
  {
    try
    {
      if (component == null) component = new Canvas();
    }
    catch (Throwable throwable)
    {
      log(throwable);
    }

    return component;
  }

  private void clearPrintQueue(int pageIndex)
  {
    if (pageIndex < 0) return;

    int size = printQueue.size();
    if (pageIndex < size)
    {
      try
      {
        Vector<PrintQueue> pageQueue = printQueue.elementAt(pageIndex);
        if (pageQueue != null)
        {
          pageQueue.setSize(0);
        }
      }
      catch (Throwable clearException)
      {
        log(clearException);
      }

      printQueue.setElementAt(null, pageIndex);
    }
  }

  private void renderPrintQueue(Graphics page, int pageIndex)
  {
    try
    {
      if (pageIndex < 0) return;

      clearPrintQueue(pageIndex - 1);

      int size = printQueue.size();
      if (pageIndex < size)
      {
        Vector<PrintQueue> pageQueue = printQueue.elementAt(pageIndex);
        
        if (pageQueue != null)
        {
          size = pageQueue.size();
          for (int i = 0; i < size; i++)
          {
            try
            {
              PrintQueue element = pageQueue.elementAt(i);
              
              element.print(page);
            }
            catch (Throwable renderingException)
            {
              log(renderingException);
            }
          }
        }
      }
    }
    catch (Throwable throwable)
    {
      log(throwable);
    }
  }

  private void addPrintQueue(PrintQueue item)
  {
    if (!open) return;

    waitForPage();
    Vector<PrintQueue> pageQueue = null;
    try
    {
      int size = printQueue.size();
      if (pageIndex < size)
      {
        pageQueue = printQueue.elementAt(pageIndex);
      }
      else
      {
        printQueue.setSize(pageIndex + 1);
      }

      if (pageQueue == null)
      {
        pageQueue = new Vector<>();
        printQueue.setElementAt(pageQueue, pageIndex);
      }
    }
    catch (Throwable throwable)
    {
      log(throwable);
    }

    if (pageQueue != null)
    {
      pageQueue.addElement(item);
    }
  }

  private static class PrintQueue
  {
    private int op;
    private Object object;
    private Object secondObject;
    private int x1;
    private int x2;
    private int y1;
    private int y2;
    private int start;
    private int end;
    private boolean bool;

    private double f1;
    private double f2;
    private double f3;
    private double f4;
    private double f5;
    private double f6;

    public String opcode()
    {
      switch (op)
      {
        case COLOR:       return "COLOR";
        case FONT:        return "FONT";
        case IMAGE:       return "IMAGE";
        case COMPONENT:   return "COMPONENT";
        case FILL3DRECT:  return "";
        case FILLRECT:    return "FILLRECT";
        case DRAW3DRECT:  return "";
        case DRAWRECT:    return "DRAWRECT";
        case FILLROUNDRECT: return "FILLROUNDRECT";
        case DRAWROUNDRECT: return "DRAWROUNDRECT";
        case FILLOVAL:      return "FILLOVAL";
        case FILLARC:    return "FILLARC";
        case DRAWARC:   return "DRAWARC";
        case DRAWLINE: return "DRAWLINE";
        case DRAWSTRING: return "DRAWSTRING";
        case CLEARRECT: return "CLEARRECT";
        case CLIPRECT:    return "CLIPRECT";
        case COPYAREA:    return "COPYAREA";
        case TRANSLATE:   return "TRANSLATE";
        case PAINTMODE:   return "PAINTMODE";
        case XORMODE:   return "XORMODE";
        case DRAWOVAL:   return "DRAWOVAL";
        case SETSTROKE :   return "SETSTROKE";
        case SHEAR:   return "SHEAR";
        case SCALE:   return "SCALE";
        case ROTATE:   return "ROTATE";
        case ROTATE3:   return "ROTATE3";
        case TRANSFORM:   return "TRANSFORM";
        default:          return "";
      }
    }

    public String toString()
    {
      return "{" + opcode() + ": object='" + object + "', second='" + secondObject + "" + x1 + "" + y1 + "" + x2 + "" + y2 + ", start=" + start + ", end=" + end + ", bool=" + bool + "}";
    }

    public PrintQueue(Color c) { op = COLOR; object = c; }
    public PrintQueue(Font f) { op = FONT; object = f; }
    public PrintQueue(int op) { this.op = op; }
    public PrintQueue(int op, Object object) { this.op = op; this.object = object; }
    public PrintQueue(int op, Object object, int x1, int y1) { this.op = op; this.object = object; this.x1 = x1; this.y1 = y1; }
    public PrintQueue(int op, int x1, int y1) { this.op = op; this.x1 = x1; this.y1 = y1; }
    public PrintQueue(int op, Object object, int x1, int y1, Object secondObject) { this.op = op; this.object = object; this.x1 = x1; this.y1 = y1; this.secondObject = secondObject;}
    public PrintQueue(int op, int x1, int y1, int x2, int y2) { this.op = op; this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2;}
    public PrintQueue(int op, Object object, int x1, int y1, int x2, int y2) { this.op = op; this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2; this.object = object; }
    public PrintQueue(int op, Object object, int x1, int y1, int x2, int y2, Object secondObject) { this.op = op; this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2; this.object = object; this.secondObject = secondObject; }
    public PrintQueue(int op, int x1, int y1, int x2, int y2, boolean bool) { this.op = op; this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2; this.bool = bool; }
    public PrintQueue(int op, int x1, int y1, int x2, int y2, int start, int end) { this.op = op; this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2; this.start = start; this.end = end; }
    public PrintQueue(int op, double f1, double f2, double f3) { this.op = op; this.f1 = f1; this.f2 = f2; this.f3 = f3; }
    public PrintQueue(int op, double f1, double f2, double f3, double f4, double f5, double f6) { this.op = op; this.f1 = f1; this.f2 = f2; this.f3 = f3; this.f4 = f4; this.f5 = f5; this.f6 = f6; }

    public void print(Graphics g)
    {

      try
      {
        switch (op)
        {
          case COLOR:
          {
            g.setColor((Color)object);
            break;
          }

          case FONT:
          {
            g.setFont((Font)object);
            break;
          }

          case IMAGE:
          {
            if (x2 <= 0 && y2 <= 0 )
            {
              g.drawImage((Image)object, x1, y1, Color.white, null);
            }
            else
            {
              g.drawImage((Image)object, x1, y1, x2, y2, Color.white, null);
            }

            break;
          }

          case COMPONENT:
          {
            Graphics componentGraphics =  g.create(x1, y1, x2, y2);
            componentGraphics.setFont(g.getFont());
            componentGraphics.setColor(g.getColor());

            ((Component)object).printAll(componentGraphics);

            componentGraphics.dispose();
            break;
          }

          case FILL3DRECT:
          {
            g.fill3DRect(x1, y1, x2, y2, bool);
            break;
          }

          case FILLRECT:
          {
            g.fillRect(x1, y1, x2, y2);
            break;
          }

          case DRAW3DRECT:
          {
            g.draw3DRect(x1, y1, x2, y2, bool);
            break;
          }

          case DRAWRECT:
          {
            g.drawRect(x1, y1, x2, y2);
            break;
          }

          case FILLROUNDRECT:
          {
            g.fillRoundRect(x1, y1, x2, y2, start, end);
            break;
          }

          case DRAWROUNDRECT:
          {
            g.drawRoundRect(x1, y1, x2, y2, start, end);
            break;
          }

          case FILLOVAL:
          {
            g.fillOval(x1, y1, x2, y2);
            break;
          }

          case FILLARC:
          {
            g.fillArc(x1, y1, x2, y2, start, end);
            break;
          }

          case DRAWARC:
          {
            g.drawArc(x1, y1, x2, y2, start, end);
            break;
          }

          case DRAWLINE:
          {
            g.drawLine(x1, y1, x2, y2);

            break;
          }

          case DRAWSTRING:
          {
            g.drawString(String.valueOf(object), x1, y1);
            break;
          }

          case CLEARRECT:
          {
            g.clearRect(x1, y1, x2, y2);
            break;
          }

          case CLIPRECT:
          {
            g.clipRect(x1, y1, x2, y2);
            break;
          }

          case COPYAREA:
          {
            g.copyArea(x1, y1, x2, y2, start, end);
            break;
          }

          case TRANSLATE:
          {
            g.translate(x1, y1);
            break;
          }

          case PAINTMODE:
          {
            g.setPaintMode();
            break;
          }

          case XORMODE:
          {
            g.setXORMode((Color)object);
            break;
          }

          case DRAWOVAL:
          {
            g.drawOval(x1, y1, x2, y2);
            break;
          }

          case SETSTROKE:
          {
              BasicStroke stroke = null;
              
              switch((int)f2)
              {
                  case 0:
                      stroke = new BasicStroke((float)f1);
                      break;
                      
                  case 1:
                      stroke = new BasicStroke((float)f1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, DASH_LINE, 0.0f);
                      break;
                      
                  case 2: 
                      stroke = new BasicStroke((float)f1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, DOT_LINE, 0.0f);
                      break;
                      
                  case 3: 
                      stroke = new BasicStroke((float)f1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, DASH_DOT_LINE, 0.0f);
                      break;
                      
                  case 4: 
                      stroke = new BasicStroke((float)f1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, DASH_DOT_DOT_LINE, 0.0f);
                      break;
              }
              
              if (stroke != null)  
              {
                  Graphics2D g2d = (Graphics2D)g;
                  g2d.setStroke(stroke);
              }    
              
            break;
          }
          
          case SHEAR:
          {
              Graphics2D g2d = (Graphics2D)g; 
              g2d.shear(f1, f2);
              break;
          }
          
          case ROTATE:
          {
              Graphics2D g2d = (Graphics2D)g; 
              g2d.rotate(f1);
              break;
          }
          
          case ROTATE3:
          {
              Graphics2D g2d = (Graphics2D)g; 
              g2d.rotate(f1, f2, f3);
              break;
          }
          
          case TRANSFORM:
          {
              Graphics2D g2d = (Graphics2D)g; 
              g2d.transform(new AffineTransform(f1, f2, f3, f4, f5, f6));
              break;
          }
          
          case SCALE:
          {
              Graphics2D g2d = (Graphics2D)g; 
              g2d.scale(f1, f2);
              break;
          }
          

          default:
          {
            break;
          }
        }
      }
      catch (Throwable renderingException)
      {
        log(renderingException);
      }
    }
  }

  private boolean isEmptyJob()
  {
    return job == null && printerJob == null;
  }

  public void printDataTransferCompleted(PrintJobEvent pje)
  {
  }

  public void printJobCanceled(PrintJobEvent pje)
  {
    canceled = true;
  }

  public void printJobCompleted(PrintJobEvent pje)
  {
  }

  public void printJobFailed(PrintJobEvent pje)
  {
  }

  public void printJobNoMoreEvents(PrintJobEvent pje)
  {
  }

  public void printJobRequiresAttention(PrintJobEvent pje)
  {
  }

  private void waitForPage()
  {
    if (isEmptyJob()) return;

    if (canceled)
    {
      throw new RuntimeException("Print Job Canceled");
    }
  }

  @Override
  public int print(Graphics page, PageFormat pf, int pageIndex)
  {
    
    if (defaultFont != null)
    {
      page.setFont(defaultFont);
    }
      

    if (pageIndex == previousPageIndex)
    {
      renderPrintQueue(page, pageIndex);
      return Printable.PAGE_EXISTS;
    }

    previousPageIndex = pageIndex;
    if (pageIndex == lastPageIndex)
    {
      renderPrintQueue(page, pageIndex);
      return Printable.NO_SUCH_PAGE;
    }

    try
    {
      synchronized (ejectObject)
      {
        ejectObject.acquire();
        renderPrintQueue(page, pageIndex);
      }

      return Printable.PAGE_EXISTS;
    }
    catch (Throwable throwable)
    {
      log(throwable);
      return Printable.NO_SUCH_PAGE;
    }
  }


  @Override
  public void clearDialog()
  {

    attributes.clear();
    aset.clear();
  }

  private PrintService getService()
  {
    if (service == null) setPrinter(null);
    return service;
  }

  @Override
  public boolean displayDialog()
  {
    if (job != null) return false;

    try
    {
      return displayDialog(getService());
    }
    catch (PrinterException exception)
    {
      return false;
    }
  }

  public boolean displayDialog(PrintService service) throws PrinterException
  {

    if (printerJob == null)
    {
      printerJob = PrinterJob.getPrinterJob();
      if (printerJob == null) return false;
      if (service != null) printerJob.setPrintService(service);
    }

    return printerJob.printDialog(aset);
  }

  @Override
  public String getDialog(String attribute)
  {
    attribute = normalizeAttribute(attribute);
    if (attribute != null && attribute.startsWith("SUPPORTED")) return "3,COPIES";
    return getAttribute(attribute);
  }

  @Override
  public void setDialog(String attribute, String value)
  {
    attribute = normalizeAttribute(attribute);
    setAttribute(attribute, value);
  }

  private String normalizeAttribute(String attribute)
  {
    return (attribute != null ? attribute.trim().toUpperCase().replace('-', '_').replace(' ', '_') : null);
  }

  public String getAttribute(String attribute)
  {
    if (attribute != null)
    {
      attribute = normalizeAttribute(attribute);
      try {
        String value = attributes.get(attribute);
        if (value != null)
        {
          return value;
        }
      } catch (Exception exception) {
        log(exception);
      }

      if (aset != null)
      {
      }
    }
    return null;
  }

  public void setAttribute(String attribute, String value)
  {
    if (attribute == null) return;

    value = (value != null ? value.trim() : value);
    if (value != null && value.length() == 0) value = null;
    attribute = normalizeAttribute(attribute);
    if (value == null)
    {
      attributes.remove(attribute);
      return;
    }

    if ("CHROMATICITY".equals(attribute) || "COLOR_APPEARANCE".equals(attribute))
    {
      if ("REMOVE".equalsIgnoreCase(value))
      {
        aset.remove(Chromaticity.class);
      }
      else if (!"DEFAULT".equalsIgnoreCase(value))
      {
        switch (value.charAt(0))
        {
          case '1':
          case 'c':
          case 'C':
          {
            aset.add(Chromaticity.COLOR);
            break;
          }

          case '0':
          case 'm':
          case 'M':
          {
            aset.add(Chromaticity.MONOCHROME);
            break;
          }
        }
      }
    }
    else if ("COPIES".equals(attribute) || "PRINT_DIALOG_COPIES".equals(attribute) || "DEVICE_MODE_COPIES".equals(attribute))
    {
      if ("REMOVE".equalsIgnoreCase(value))
      {
        aset.remove(Copies.class);
      }
      else if (!"DEFAULT".equalsIgnoreCase(value))
      {
        int copies = ConvertData.parseInt(value);
        aset.add(new Copies(copies));
      }
    }
    else if ("DESTINATION".equals(attribute))
    {
      if ("REMOVE".equalsIgnoreCase(value))
      {
        aset.remove(Destination.class);
      }
      else if (!"DEFAULT".equalsIgnoreCase(value))
      {
        try
        {
          aset.add(new Destination(new URI(value)));
        }
        catch (URISyntaxException exception)
        {
        }
      }
    }
    else if ("FILENAME".equals(attribute))
    {
      if ("REMOVE".equalsIgnoreCase(value))
      {
        aset.remove(Destination.class);
      }
      else if (!"DEFAULT".equalsIgnoreCase(value))
      {
        aset.add(new Destination(new File(value).toURI()));
      }
    }
    else if ("FIDELITY".equals(attribute))
    {
      if ("REMOVE".equalsIgnoreCase(value))
      {
        aset.remove(Fidelity.class);
      }
      else if (!"DEFAULT".equalsIgnoreCase(value))
      {
        switch (value.charAt(0))
        {
          case 't':
          case 'T':
          case '1':
          {
            aset.add(Fidelity.FIDELITY_TRUE);
            break;
          }

          case 'f':
          case 'F':
          case '0':
          {
            aset.add(Fidelity.FIDELITY_FALSE);
            break;
          }
        }
      }
    }
    else if ("FINISHINGS".equals(attribute))
    {
      value = normalizeAttribute(value);
      if ("REMOVE".equals(value))
      {
        aset.remove(Finishings.class);
      }
      else if (!"DEFAULT".equalsIgnoreCase(value))
      {
        if ("BIND".equals(value)) aset.add(Finishings.BIND);
        else if ("COVER".equals(value)) aset.add(Finishings.COVER);
        else if ("EDGE_STITCH".equals(value)) aset.add(Finishings.EDGE_STITCH);
        else if ("EDGE_STITCH_BOTTOM".equals(value)) aset.add(Finishings.EDGE_STITCH_BOTTOM);
        else if ("EDGE_STITCH_LEFT".equals(value)) aset.add(Finishings.EDGE_STITCH_LEFT);
        else if ("EDGE_STITCH_RIGHT".equals(value)) aset.add(Finishings.EDGE_STITCH_RIGHT);
        else if ("EDGE_STITCH_TOP".equals(value)) aset.add(Finishings.EDGE_STITCH_TOP);
        else if ("NONE".equals(value)) aset.add(Finishings.NONE);
        else if ("SADDLE_STITCH".equals(value)) aset.add(Finishings.SADDLE_STITCH);
        else if ("STAPLE".equals(value)) aset.add(Finishings.STAPLE);
        else if ("STAPLE_BOTTOM_LEFT".equals(value)) aset.add(Finishings.STAPLE_BOTTOM_LEFT);
        else if ("STAPLE_BOTTOM_RIGHT".equals(value)) aset.add(Finishings.STAPLE_BOTTOM_RIGHT);
        else if ("STAPLE_DUAL_BOTTOM".equals(value)) aset.add(Finishings.STAPLE_DUAL_BOTTOM);
        else if ("STAPLE_DUAL_LEFT".equals(value)) aset.add(Finishings.STAPLE_DUAL_LEFT);
        else if ("STAPLE_DUAL_RIGHT".equals(value)) aset.add(Finishings.STAPLE_DUAL_RIGHT);
        else if ("STAPLE_DUAL_TOP".equals(value)) aset.add(Finishings.STAPLE_DUAL_TOP);
        else if ("STAPLE_TOP_LEFT".equals(value)) aset.add(Finishings.STAPLE_TOP_LEFT);
        else if ("STAPLE_TOP_RIGHT".equals(value)) aset.add(Finishings.STAPLE_TOP_RIGHT);
      }
    }
    else if ("JOB_HOLD_UNTIL".equals(attribute))
    {
    }
    else if ("JOB_IMPRESSIONS".equals(attribute))
    {
      if ("REMOVE".equalsIgnoreCase(value))
      {
        aset.remove(JobImpressions.class);
      }
      else if (!"DEFAULT".equalsIgnoreCase(value))
      {
        int jobImpressions = ConvertData.parseInt(value);
        aset.add(new JobImpressions(jobImpressions));
      }
    }
    else if ("JOB_KOCTETS".equals(attribute) || "JOB_KBYTES".equals(attribute) || "JOB_KB".equals(attribute))
    {
      if ("REMOVE".equalsIgnoreCase(value))
      {
        aset.remove(JobKOctets.class);
      }
      else if (!"DEFAULT".equalsIgnoreCase(value))
      {
        int kb = ConvertData.parseInt(value);
        aset.add(new JobKOctets(kb));
      }
    }
    else if ("JOB_MEDIA_SHEETS".equals(attribute))
    {
      if ("REMOVE".equalsIgnoreCase(value))
      {
        aset.remove(JobMediaSheets.class);
      }
      else if (!"DEFAULT".equalsIgnoreCase(value))
      {
        int jobMediaSheets = ConvertData.parseInt(value);
        aset.add(new JobMediaSheets(jobMediaSheets));
      }
    }
    else if ("JOB_NAME".equals(attribute))
    {
      if ("REMOVE".equalsIgnoreCase(value))
      {
        aset.remove(JobName.class);
      }
      else if (!"DEFAULT".equalsIgnoreCase(value))
      {
        aset.add(new JobName(value.trim(), null));
      }
    }
    else if ("JOB_PRIORITY".equals(attribute))
    {
      if ("REMOVE".equalsIgnoreCase(value))
      {
        aset.remove(JobPriority.class);
      }
      else if (!"DEFAULT".equalsIgnoreCase(value))
      {
        int priority = ConvertData.parseInt(value);
        if (priority < 1) priority = 1;
        else if (priority > 100) priority = 100;
        aset.add(new JobPriority(priority));
      }
    }
    else if ("JOB_SHEETS".equals(attribute))
    {
      value = normalizeAttribute(value);
      if ("REMOVE".equalsIgnoreCase(value))
      {
        aset.remove(JobSheets.class);
      }
      else if (!"DEFAULT".equalsIgnoreCase(value))
      {
        if ("NONE".equals(value)) aset.add(JobSheets.NONE);
        else if ("STANDARD".equals(value)) aset.add(JobSheets.STANDARD);
      }
    }
    else if ("MULTIPLE_DOCUMENT_HANDLING".equals(attribute))
    {
      value = normalizeAttribute(value);
      if ("REMOVE".equals(value))
      {
        aset.remove(MultipleDocumentHandling.class);
      }
      else if (!"DEFAULT".equals(value))
      {
        if ("SEPARATE_DOCUMENTS_COLLATED_COPIES".equals(value)) aset.add(MultipleDocumentHandling.SEPARATE_DOCUMENTS_COLLATED_COPIES);
        else if ("SEPARATE_DOCUMENTS_UNCOLLATED_COPIES".equals(value)) aset.add(MultipleDocumentHandling.SEPARATE_DOCUMENTS_UNCOLLATED_COPIES);
        else if ("SINGLE_DOCUMENT".equals(value)) aset.add(MultipleDocumentHandling.SINGLE_DOCUMENT);
        else if ("SINGLE_DOCUMENT_NEW_SHEET".equals(value)) aset.add(MultipleDocumentHandling.SINGLE_DOCUMENT_NEW_SHEET);
      }
    }
    else if ("NUMBER_UP".equals(attribute))
    {
      if ("REMOVE".equalsIgnoreCase(value))
      {
        aset.remove(NumberUp.class);
      }
      else if (!"DEFAULT".equalsIgnoreCase(value))
      {
        aset.add(new NumberUp(ConvertData.parseInt(value)));
      }
    }
    else if ("ORIENTATION_REQUESTED".equals(attribute) || "ORIENTATION".equals(attribute))
    {

      value = normalizeAttribute(value);
      if ("REMOVE".equals(value))
      {
        aset.remove(OrientationRequested.class);
      }
      else if (!"DEFAULT".equals(value))
      {
        if ("REVERSE_PORTRAIT".equals(value))
        {
          aset.add(OrientationRequested.REVERSE_PORTRAIT);
        }
        else if ("REVERSE_LANDSCAPE".equals(value))
        {
          aset.add(OrientationRequested.REVERSE_LANDSCAPE);
        }
        else if ("PORTRAIT".equals(value))
        {
          aset.add(OrientationRequested.PORTRAIT);
        }
        else if ("LANDSCAPE".equals(value))
        {
          aset.add(OrientationRequested.LANDSCAPE);
        }
        else
        {
          switch (value.charAt(0))
          {
            case '1':
            case 'p':
            case 'P':
              aset.add(OrientationRequested.PORTRAIT);
              break;

            case '2':
            case 'l':
            case 'L':
              aset.add(OrientationRequested.LANDSCAPE);
              break;

            case '3':
            case 'r':
            case 'R':
              aset.add(OrientationRequested.REVERSE_LANDSCAPE);
              break;

            case '4':
            case 'q':
            case 'Q':
              aset.add(OrientationRequested.REVERSE_PORTRAIT);
              break;
          }
        }
      }
    }
    else if ("PAGE_RANGES".equals(attribute))
    {
      if ("REMOVE".equalsIgnoreCase(value))
      {
        aset.remove(PageRanges.class);
      }
      else if (!"DEFAULT".equalsIgnoreCase(value))
      {
        aset.add(new PageRanges(value));
      }
    }
    else if ("PRESENTATION_DIRECTION".equals(attribute))
    {
      value = normalizeAttribute(value);
      if ("REMOVE".equalsIgnoreCase(value))
      {
        aset.remove(PresentationDirection.class);
      }
      else if (!"DEFAULT".equalsIgnoreCase(value))
      {
        if ("TOBOTTOM_TOLEFT".equals(value)) aset.add(PresentationDirection.TOBOTTOM_TOLEFT);
        else if ("TOBOTTOM_TORIGHT".equals(value)) aset.add(PresentationDirection.TOBOTTOM_TORIGHT);
        else if ("TOLEFT_TOBOTTOM".equals(value)) aset.add(PresentationDirection.TOLEFT_TOBOTTOM);
        else if ("TOLEFT_TOTOP".equals(value)) aset.add(PresentationDirection.TOLEFT_TOTOP);
        else if ("TORIGHT_TOBOTTOM".equals(value)) aset.add(PresentationDirection.TORIGHT_TOBOTTOM);
        else if ("TORIGHT_TOTOP".equals(value)) aset.add(PresentationDirection.TORIGHT_TOTOP);
        else if ("TOTOP_TOLEFT".equals(value)) aset.add(PresentationDirection.TOTOP_TOLEFT);
        else if ("TOTOP_TORIGHT".equals(value)) aset.add(PresentationDirection.TOTOP_TORIGHT);
      }
    }
    else if ("REQUESTING_USER_NAME".equals(attribute) || "USER_NAME".equals(attribute) || "USER".equals(attribute))
    {
      if ("REMOVE".equalsIgnoreCase(value))
      {
        aset.remove(RequestingUserName.class);
      }
      else if (!"DEFAULT".equalsIgnoreCase(value))
      {
        aset.add(new RequestingUserName(value, null));
      }
    }
    else if (attribute.equals("COLLATE"))
    {
      if ("REMOVE".equalsIgnoreCase(value))
      {
        aset.remove(SheetCollate.class);
      }
      else if (!"DEFAULT".equalsIgnoreCase(value))
      {
        switch (value.charAt(0))
        {
          case '1':
          case 'c':
          case 'C':
          case 'y':
          case 'Y':
            aset.add(SheetCollate.COLLATED);
            break;

          case '0':
          case 'u':
          case 'U':
          case 'n':
          case 'N':
            aset.add(SheetCollate.UNCOLLATED);
            break;
        }
      }
    }
    else if ("SIDES".equals(attribute) || "DUPLEX".equals(attribute))
    {
      if ("REMOVE".equalsIgnoreCase(value))
      {
        aset.remove(Sides.class);
      }
      else if (!"DEFAULT".equalsIgnoreCase(value))
      {
        value = normalizeAttribute(value);
        
        if ("DUPLEX".equals(value))
        {
          aset.add(Sides.DUPLEX);
        }
        else if ("ONE_SIDED".equals(value) || "ONE_SIDE".equals(value))
        {
          aset.add(Sides.ONE_SIDED);
        }
        else if ("TUMBLE".equals(value))
        {
          aset.add(Sides.TUMBLE);
        }
        else if ("TWO_SIDED_LONG_EDGE".equals(value))
        {
          aset.add(Sides.TWO_SIDED_LONG_EDGE);
        }
        else if ("TWO_SIDED_SHORT_EDGE".equals(value))
        {
          aset.add(Sides.TWO_SIDED_SHORT_EDGE);
        }
        else
        {
          switch (value.charAt(0))
          {
            case '1':
            case 'l':
            case 'L':
            case 'y':
            case 'Y':
            case 'd':
            case 'D':
              aset.add(Sides.TWO_SIDED_LONG_EDGE);
              break;

            case 's':
            case 'S':
            case 't':
            case 'T':
              aset.add(Sides.TWO_SIDED_SHORT_EDGE);
              break;

            case '0':
            case 'n':
            case 'N':
              aset.add(Sides.ONE_SIDED);
              break;
          }
        }
      }
    }
    else if ("COLOR".equals(attribute))
    {
      if ("REMOVE".equalsIgnoreCase(value))
      {
        aset.remove(ColorSupported.class);
      }
      else if (!"DEFAULT".equalsIgnoreCase(value))
      {
        switch (value.charAt(0))
        {
          case '1':
          case 'y':
          case 'Y':
          case 'c':
          case 'C':
          {
            aset.add(ColorSupported.SUPPORTED);
            break;
          }

          case '0':
          case 'n':
          case 'N':
          case 'm':
          case 'M':
          {
            aset.add(ColorSupported.NOT_SUPPORTED);
            break;
          }
        }
      }
    }
    else if ("MEDIA_TRAY".equals(attribute) || "SOURCE".equals(attribute) || "TRAY".equals(attribute))
    {

      value = normalizeAttribute(value);
      if ("REMOVE".equalsIgnoreCase(value))
      {
        aset.remove(MediaTray.class);
      }
      else if (!"DEFAULT".equalsIgnoreCase(value))
      {
        if ("BOTTOM".equals(value))
        {
          aset.add(MediaTray.BOTTOM);
        }
        else if ("ENVELOPE".equals(value))
        {
          aset.add(MediaTray.ENVELOPE);
        }
        else if ("LARGE_CAPACITY".equals(value))
        {
          aset.add(MediaTray.LARGE_CAPACITY);
        }
        else if ("MAIN".equals(value))
        {
          aset.add(MediaTray.MAIN);
        }
        else if ("MANUAL".equals(value))
        {
          aset.add(MediaTray.MANUAL);
        }
        else if ("MIDDLE".equals(value))
        {
          aset.add(MediaTray.MIDDLE);
        }
        else if ("SIDE".equals(value))
        {
          aset.add(MediaTray.SIDE);
        }
        else if ("TOP".equals(value))
        {
          aset.add(MediaTray.TOP);
        }
      }
    }
    else if ("MEDIA".equals(attribute))
    {
      value = value.toUpperCase().replace(' ', '_').replace('-', '_');
      if ("REMOVE".equals(value))
      {
        aset.remove(MediaSizeName.class);
      }
      else if (!"DEFAULT".equals(value))
      {
        if ("".equals(value)) aset.add(MediaSizeName.A);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_A1);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_A2);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_A3);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_A4);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_A5);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_A6);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_A7);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_A8);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_A9);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_A10);
        else if ("".equals(value)) aset.add(MediaSizeName.B);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_B1);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_B2);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_B3);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_B4);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_B5);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_B6);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_B7);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_B8);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_B9);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_B10);
        else if ("".equals(value)) aset.add(MediaSizeName.C);
        else if ("CSHEET".equals(value)) aset.add(MediaSizeName.C);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_C1);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_C2);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_C3);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_C4);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_C5);
        else if ("".equals(value)) aset.add(MediaSizeName.ISO_C6);
        else if ("".equals(value)) aset.add(MediaSizeName.D);
        else if ("DSHEET".equals(value)) aset.add(MediaSizeName.D);
        else if ("".equals(value)) aset.add(MediaSizeName.E);
        else if ("ESHEET".equals(value)) aset.add(MediaSizeName.E);
        else if ("ENV_10".equals(value)) aset.add(MediaSizeName.NA_NUMBER_10_ENVELOPE);
        else if ("ENV10".equals(value)) aset.add(MediaSizeName.NA_NUMBER_10_ENVELOPE);
        else if ("ENV_10X13".equals(value)) aset.add(MediaSizeName.NA_10X13_ENVELOPE);
        else if ("ENV_10X14".equals(value)) aset.add(MediaSizeName.NA_10X14_ENVELOPE);
        else if ("".equals(value)) aset.add(MediaSizeName.NA_10X14_ENVELOPE);
        else if ("ENV_10X15".equals(value)) aset.add(MediaSizeName.NA_10X15_ENVELOPE);
        else if ("ENV_11".equals(value)) aset.add(MediaSizeName.NA_NUMBER_11_ENVELOPE);
        else if ("ENV11".equals(value)) aset.add(MediaSizeName.NA_NUMBER_11_ENVELOPE);
        else if ("ENV_12".equals(value)) aset.add(MediaSizeName.NA_NUMBER_12_ENVELOPE);
        else if ("ENV12".equals(value)) aset.add(MediaSizeName.NA_NUMBER_12_ENVELOPE);
        else if ("ENV_14".equals(value)) aset.add(MediaSizeName.NA_NUMBER_14_ENVELOPE);
        else if ("ENV14".equals(value)) aset.add(MediaSizeName.NA_NUMBER_14_ENVELOPE);
        else if ("ENV_6X9".equals(value)) aset.add(MediaSizeName.NA_6X9_ENVELOPE);
        else if ("ENV_7X9".equals(value)) aset.add(MediaSizeName.NA_7X9_ENVELOPE);
        else if ("ENV_9".equals(value)) aset.add(MediaSizeName.NA_NUMBER_9_ENVELOPE);
        else if ("ENV9".equals(value)) aset.add(MediaSizeName.NA_NUMBER_9_ENVELOPE);
        else if ("ENV_9X11".equals(value)) aset.add(MediaSizeName.NA_9X11_ENVELOPE);
        else if ("ENV_9X12".equals(value)) aset.add(MediaSizeName.NA_9X12_ENVELOPE);
        else if ("ENV_ITALY".equals(value)) aset.add(MediaSizeName.ITALY_ENVELOPE);
        else if ("ENV_MONARCH".equals(value)) aset.add(MediaSizeName.MONARCH_ENVELOPE);
        else if ("ENV_PERSONAL".equals(value)) aset.add(MediaSizeName.PERSONAL_ENVELOPE);
        else if ("ENVITALY".equals(value)) aset.add(MediaSizeName.ITALY_ENVELOPE);
        else if ("ENVPERSONAL".equals(value)) aset.add(MediaSizeName.PERSONAL_ENVELOPE);
        else if ("EXECUTIVE".equals(value)) aset.add(MediaSizeName.EXECUTIVE);
        else if ("FOLIO".equals(value)) aset.add(MediaSizeName.FOLIO);
        else if ("INVOICE".equals(value)) aset.add(MediaSizeName.INVOICE);
        else if ("ISO_DESIGNATED_LONG".equals(value)) aset.add(MediaSizeName.ISO_DESIGNATED_LONG);
        else if ("ISO_DESIGNATED_LONG_ENVELOPE".equals(value)) aset.add(MediaSizeName.ISO_DESIGNATED_LONG);
        else if ("ISO_A1".equals(value)) aset.add(MediaSizeName.ISO_A1);
        else if ("ISO_A2".equals(value)) aset.add(MediaSizeName.ISO_A2);
        else if ("ISO_A3".equals(value)) aset.add(MediaSizeName.ISO_A3);
        else if ("ISO_A4".equals(value)) aset.add(MediaSizeName.ISO_A4);
        else if ("ISO_A5".equals(value)) aset.add(MediaSizeName.ISO_A5);
        else if ("ISO_A6".equals(value)) aset.add(MediaSizeName.ISO_A6);
        else if ("ISO_A7".equals(value)) aset.add(MediaSizeName.ISO_A7);
        else if ("ISO_A8".equals(value)) aset.add(MediaSizeName.ISO_A8);
        else if ("ISO_A9".equals(value)) aset.add(MediaSizeName.ISO_A9);
        else if ("ISO_A10".equals(value)) aset.add(MediaSizeName.ISO_A10);
        else if ("ISO_B1".equals(value)) aset.add(MediaSizeName.ISO_B1);
        else if ("ISO_B2".equals(value)) aset.add(MediaSizeName.ISO_B2);
        else if ("ISO_B3".equals(value)) aset.add(MediaSizeName.ISO_B3);
        else if ("ISO_B4".equals(value)) aset.add(MediaSizeName.ISO_B4);
        else if ("ISO_B5".equals(value)) aset.add(MediaSizeName.ISO_B5);
        else if ("ISO_B6".equals(value)) aset.add(MediaSizeName.ISO_B6);
        else if ("ISO_B7".equals(value)) aset.add(MediaSizeName.ISO_B7);
        else if ("ISO_B8".equals(value)) aset.add(MediaSizeName.ISO_B8);
        else if ("ISO_B9".equals(value)) aset.add(MediaSizeName.ISO_B9);
        else if ("ISO_B10".equals(value)) aset.add(MediaSizeName.ISO_B10);
        else if ("ISO_C1".equals(value)) aset.add(MediaSizeName.ISO_C1);
        else if ("ISO_C2".equals(value)) aset.add(MediaSizeName.ISO_C2);
        else if ("ISO_C3".equals(value)) aset.add(MediaSizeName.ISO_C3);
        else if ("ISO_C4".equals(value)) aset.add(MediaSizeName.ISO_C4);
        else if ("ISO_C5".equals(value)) aset.add(MediaSizeName.ISO_C5);
        else if ("ISO_C6".equals(value)) aset.add(MediaSizeName.ISO_C6);
        else if ("ITALY".equals(value)) aset.add(MediaSizeName.ITALY_ENVELOPE);
        else if ("ITALY_ENVELOPE".equals(value)) aset.add(MediaSizeName.ITALY_ENVELOPE);
        else if ("".equals(value)) aset.add(MediaSizeName.JIS_B0);
        else if ("".equals(value)) aset.add(MediaSizeName.JIS_B1);
        else if ("".equals(value)) aset.add(MediaSizeName.JIS_B2);
        else if ("".equals(value)) aset.add(MediaSizeName.JIS_B3);
        else if ("".equals(value)) aset.add(MediaSizeName.JIS_B4);
        else if ("".equals(value)) aset.add(MediaSizeName.JIS_B5);
        else if ("B5_JAPAN".equals(value)) aset.add(MediaSizeName.JIS_B5);
        else if ("".equals(value)) aset.add(MediaSizeName.JIS_B6);
        else if ("".equals(value)) aset.add(MediaSizeName.JIS_B7);
        else if ("".equals(value)) aset.add(MediaSizeName.JIS_B8);
        else if ("".equals(value)) aset.add(MediaSizeName.JIS_B9);
        else if ("LEDGER".equals(value)) aset.add(MediaSizeName.LEDGER);
        else if ("LEGAL".equals(value)) aset.add(MediaSizeName.NA_LEGAL);
        else if ("LETTER".equals(value)) aset.add(MediaSizeName.NA_LETTER);
        else if ("MONARCH".equals(value)) aset.add(MediaSizeName.MONARCH_ENVELOPE);
        else if ("MONARCH_ENVELOPE".equals(value)) aset.add(MediaSizeName.MONARCH_ENVELOPE);
        else if ("ENVMONARCH".equals(value)) aset.add(MediaSizeName.MONARCH_ENVELOPE);
        else if ("NA_10X13_ENVELOPE".equals(value)) aset.add(MediaSizeName.NA_10X13_ENVELOPE);
        else if ("NA_10X14_ENVELOPE".equals(value)) aset.add(MediaSizeName.NA_10X14_ENVELOPE);
        else if ("NA_10X15_ENVELOPE".equals(value)) aset.add(MediaSizeName.NA_10X15_ENVELOPE);
        else if ("NA_6X9_ENVELOPE".equals(value)) aset.add(MediaSizeName.NA_6X9_ENVELOPE);
        else if ("NA_7X9_ENVELOPE".equals(value)) aset.add(MediaSizeName.NA_7X9_ENVELOPE);
        else if ("NA_9X11_ENVELOPE".equals(value)) aset.add(MediaSizeName.NA_9X11_ENVELOPE);
        else if ("NA_9X12_ENVELOPE".equals(value)) aset.add(MediaSizeName.NA_9X12_ENVELOPE);
        else if ("NA_LEGAL".equals(value)) aset.add(MediaSizeName.NA_LEGAL);
        else if ("NA_LETTER".equals(value)) aset.add(MediaSizeName.NA_LETTER);
        else if ("NA_NUMBER_10_ENVELOPE".equals(value)) aset.add(MediaSizeName.NA_NUMBER_10_ENVELOPE);
        else if ("NA_NUMBER_11_ENVELOPE".equals(value)) aset.add(MediaSizeName.NA_NUMBER_11_ENVELOPE);
        else if ("NA_NUMBER_12_ENVELOPE".equals(value)) aset.add(MediaSizeName.NA_NUMBER_12_ENVELOPE);
        else if ("NA_NUMBER_14_ENVELOPE".equals(value)) aset.add(MediaSizeName.NA_NUMBER_14_ENVELOPE);
        else if ("NA_NUMBER_9_ENVELOPE".equals(value)) aset.add(MediaSizeName.NA_NUMBER_9_ENVELOPE);
        else if ("PERSONAL".equals(value)) aset.add(MediaSizeName.PERSONAL_ENVELOPE);
        else if ("PERSONAL_ENVELOPE".equals(value)) aset.add(MediaSizeName.PERSONAL_ENVELOPE);
        else if ("QUARTO".equals(value)) aset.add(MediaSizeName.QUARTO);
        else if ("TABLOID".equals(value)) aset.add(MediaSizeName.TABLOID);
      }
    }
    else if ("PAPER_SIZE".equals(attribute) || "PAPERSIZE".equals(attribute)  || "SIZE".equals(attribute))
    {
      value = value.toUpperCase();
      int type = ConvertData.parseInt(value);

      double width = 0;
      double height = 0;

      if ("REMOVE".equalsIgnoreCase(value))
      {
        aset.remove(MediaSize.class);
      }
      else if (!"DEFAULT".equalsIgnoreCase(value))
      {
        if (type == 1 || "LETTER".equals(value))
        {
          type = 1;
          aset.add(MediaSize.NA.LETTER);
          width = 612;
          height = 792;
        }
        else if (type == 2 || "LETTERSMALL".equals(value))
        {
          type = 2;
          aset.add(MediaSize.NA.LETTER);
          width = 612;
          height = 792;
        }
        else if (type == 3 || "TABLOID".equals(value))
        {
          type = 3;
          aset.add(new MediaSize(11.0f, 17.0f, MediaSize.INCH));
          width = 794;
          height = 1227;
        }
        else if (type == 4 || "LEDGER".equals(value))
        {
          type = 4;
          aset.add(MediaSize.Other.LEDGER);
          width = 794;
          height = 1227;
        }
        else if (type == 5 || "LEGAL".equals(value))
        {
          type = 5;
          aset.add(MediaSize.NA.LEGAL);
          width = 612;
          height = 1008;
        }
        else if (type == 6 || "STATEMENT".equals(value))
        {
          type = 6;
          aset.add(new MediaSize(5.5f, 8.5f, 25400));
        }
        else if (type == 7 || "EXECUTIVE".equals(value))
        {
          type = 7;
          aset.add(MediaSize.Other.EXECUTIVE);
          width = 522.072;
          height = 756;
        }
        else if (type == 8 || "".equals(value))
        {
          type = 8;
          aset.add(MediaSize.ISO.A3);
          width = 841.88976;
          height = 1190.5512;
        }
        else if (type == 9 || "".equals(value))
        {
          type = 9;
          aset.add(MediaSize.ISO.A4);
          width = 595.224;
          height = 841.824;
        }
        else if (type == 10 || "".equals(value))
        {
          type = 10;
          aset.add(new MediaSize(210, 297, MediaSize.MM));
          width = 595.224;
          height = 841.824;
        }
        else if (type == 11 || "".equals(value))
        {
          type = 11;
          aset.add(MediaSize.ISO.A5);
          width = 420.94488;
          height = 595.27559;
        }
        else if (type == 12 || "".equals(value))
        {
          type = 12;
          aset.add(MediaSize.ISO.B4);
          width = 730;
          height = 1034;
        }
        else if (type == 13 || "".equals(value))
        {
          type = 13;
          aset.add(MediaSize.ISO.B5);
          width = 500;
          height = 710;
        }
        else if (type == 14 || "FOLIO".equals(value))
        {
          type = 14;
          aset.add(MediaSize.Other.FOLIO);
        }
        else if (type == 15 || "QUARTO".equals(value))
        {
          type = 15;
          aset.add(MediaSize.Other.QUARTO);
        }
        else if (type == 16 || "".equals(value))
        {
          type = 16;
          aset.add(MediaSize.NA.NA_10x14_ENVELOPE);
          width = 720;
          height = 1008;
        }
        else if (type == 17 || "".equals(value))
        {
          type = 17;
          aset.add(new MediaSize(11, 17, MediaSize.INCH));
          width = 792;
          height = 1224;
        }
        else if (type == 18 || "NOTE".equals(value))
        {
          type = 18;
          aset.add(new MediaSize(8.5f, 11, MediaSize.INCH));
          width = 612;
          height = 792;
        }
        else if (type == 19 || "ENV9".equals(value))
        {
          type = 19;
          aset.add(MediaSize.NA.NA_NUMBER_9_ENVELOPE);
        }
        else if (type == 20 || "ENV10".equals(value))
        {
          type = 20;
          aset.add(MediaSize.NA.NA_NUMBER_10_ENVELOPE);
          width = 297;
          height = 684;
        }
        else if (type == 21 || "ENV11".equals(value))
        {
          type = 21;
          aset.add(MediaSize.NA.NA_NUMBER_11_ENVELOPE);
        }
        else if (type == 22 || "ENV12".equals(value))
        {
          type = 22;
          aset.add(MediaSize.NA.NA_NUMBER_12_ENVELOPE);
        }
        else if (type == 23 || "ENV14".equals(value))
        {
          type = 23;
          aset.add(MediaSize.NA.NA_NUMBER_14_ENVELOPE);
        }
        else if (type == 24 || "CSHEET".equals(value))
        {
          type = 24;
          aset.add(MediaSize.Engineering.C);
          width = 216;
          height = 279.5;
        }
        else if (type == 25 || "DSHEET".equals(value))
        {
          type = 25;
          aset.add(MediaSize.Engineering.D);
          width = 279.5;
          height = 432;
        }
        else if (type == 26 || "ESHEET".equals(value))
        {
          type = 26;
          aset.add(MediaSize.Engineering.E);
          width = 432;
          height = 559;
        }
        else if (type == 27 || "".equals(value))
        {
          type = 27;
          aset.add(new MediaSize(110, 220, MediaSize.MM));
          width = 311.76;
          height = 649.08;
        }
        else if (type == 28 || "ENVC5".equals(value))
        {
          type = 28;
          aset.add(new MediaSize(162, 229, MediaSize.MM));
          width = 459.144;
          height = 649.08;
        }
        else if (type == 29 || "ENVC3".equals(value))
        {
          type = 29;
          aset.add(new MediaSize(324, 458, MediaSize.MM));
        }
        else if (type == 30 || "ENVC4".equals(value))
        {
          type = 30;
          aset.add(new MediaSize(229, 324, MediaSize.MM));
        }
        else if (type == 31 || "ENVC6".equals(value))
        {
          type = 31;
          aset.add(new MediaSize(114, 162, MediaSize.MM));
        }
        else if (type == 32 || "ENVC65".equals(value))
        {
          type = 32;
          aset.add(new MediaSize(114, 229, MediaSize.MM));
        }
        else if (type == 33 || "".equals(value))
        {
          type = 33;
          aset.add(new MediaSize(250, 353, MediaSize.MM));
        }
        else if (type == 34 || "".equals(value))
        {
          type = 34;
          aset.add(new MediaSize(176, 250, MediaSize.MM));
          width = 498.888;
          height = 708.624;
        }
        else if (type == 35 || "".equals(value))
        {
          type = 35;
          aset.add(new MediaSize(176, 125, MediaSize.MM));
        }
        else if (type == 36 || "ENVITALY".equals(value))
        {
          type = 36;
          aset.add(MediaSize.Other.ITALY_ENVELOPE);
        }
        else if (type == 37)
        {
          type = 37;
          aset.add(new MediaSize(3.875f, 7.5f, MediaSize.INCH));
        }
        else if (type == 38 || "ENVPERSONAL".equals(value))
        {
          type = 38;
          aset.add(new MediaSize(3.625f, 6.5f, MediaSize.INCH));
        }
        else if (type == 39 || "FANFOLDUS".equals(value))
        {
          type = 39;
          aset.add(new MediaSize(14.875f, 11, MediaSize.INCH));
        }
        else if (type == 40 || "FANFOLDSTDGERMAN".equals(value))
        {
          type = 40;
          aset.add(new MediaSize(8.5f, 12, MediaSize.INCH));
        }
        else if (type == 41 || "FANFOLDLGLGERMAN".equals(value))
        {
          type = 41;
          aset.add(new MediaSize(8.5f, 13, MediaSize.INCH));
        }
        else if (type == 42 || "ENVMONARCH".equals(value))
        {
          type = 42;
          aset.add(MediaSize.Other.MONARCH_ENVELOPE);
          width = 278.928;
          height = 540;
        }
        else if (type == 43 || "MONARCH".equals(value))
        {
          type = 43;
          aset.add(MediaSize.Other.MONARCH_ENVELOPE);
          width = 280;
          height = 542;
        }
        else if (type == 44 || "EUROPOSTCARD".equals(value))
        {
          type = 44;
          width = 298;
          height = 420;
        }
        else if (type == 45 || "B5_JAPAN".equals(value))
        {
          type = 45;
          width = 517;
          height = 730;
        }
        else if (type == 46 || "HALF_LETTER".equals(value))
        {
          type = 46;
          aset.add(new MediaSize(8.5f, 5.5f, MediaSize.INCH));
          width = 612;
          height = 397;
        }
      }
    }
    else if ("PRINT_QUALITY".equals(attribute) || "QUALITY".equals(attribute))
    {
      if ("REMOVE".equalsIgnoreCase(value))
      {
        aset.remove(PrintQuality.DRAFT);
      }
      else if (!"DEFAULT".equalsIgnoreCase(value))
      {
        switch (value.charAt(0))
        {
          case '3':
          case 'D':
          case 'd':
          {
            aset.add(PrintQuality.DRAFT);
            break;
          }

          case '4':
          case 'N':
          case 'n':
          {
            aset.add(PrintQuality.NORMAL);
            break;
          }

          case '5':
          case 'H':
          case 'h':
          {
            aset.add(PrintQuality.HIGH);
            break;
          }
        }
      }
    }
    else if ("BASIC_LEFT_MARGIN".equals(attribute))
    {
      BASIC_LEFT_MARGIN = ConvertData.parseInt(value.trim());
    }
    else if ("BASIC_TOP_MARGIN".equals(attribute))
    {
      BASIC_TOP_MARGIN = Integer.parseInt(value.trim());
    }
    else if ("BASIC_BOTTOM_MARGIN".equals(attribute))
    {
      BASIC_BOTTOM_MARGIN = Integer.parseInt(value.trim());
    }
    else if ("DASH_LENGTH".equals(attribute))
    {
      DASH_LENGTH = Float.valueOf(value.trim());
    }
    else if ("DOT_LENGTH".equals(attribute))
    {
      DOT_LENGTH = Float.valueOf(value.trim());
    }
    else if ("SPACE_LENGTH".equals(attribute))
    {
      SPACE_LENGTH = Float.valueOf(value.trim());
    }
    else if ("DASH_LINE".equals(attribute) || "DOT_LINE".equals(attribute) || "DASH_DOT_LINE".equals(attribute) || "DASH_DOT_DOT_LINE".equals(attribute))
    {
      int length = value.length();
      float[] pattern = new float[length];
      int count = 0;
      float multiplier = 1;
      
      for (int i = 0; i < length; i++)
      {
          switch (value.charAt(i))
          {
            case '1': multiplier = 1;  break;
            case '2': multiplier = 2;  break;
            case '3': multiplier = 3;  break;
            case '4': multiplier = 4;  break;
            case '5': multiplier = 5;  break;
            case '6': multiplier = 6;  break;
            case '7': multiplier = 7;  break;
            case '8': multiplier = 8;  break;
            case '9': multiplier = 9; break;
                
            case '-': 
                pattern[count++] = multiplier * DASH_LENGTH;
                multiplier = 1;
                break;
                
            case '.': 
                pattern[count++] = multiplier * DOT_LENGTH;
                multiplier = 1;
                break;
                
            case ' ': 
                pattern[count++] = multiplier * SPACE_LENGTH;
                multiplier = 1;
                break;
          }
      }
      pattern = Arrays.copyOf(pattern, count);
      
      if ("DASH_LINE".equals(attribute))
      {
          DASH_LINE = pattern;
      }
      else if ("DOT_LINE".equals(attribute))
      {
          DOT_LINE = pattern;
      }
      else if ("DASH_DOT_LINE".equals(attribute))
      {
          DASH_DOT_LINE = pattern;
      }
      else if ("DASH_DOT_DOT_LINE".equals(attribute))
      {
          DASH_DOT_DOT_LINE = pattern;
      }      
    }

    attributes.put(attribute, value);
  }

  private void initAset()
  {
    try
    {
      Object from = attributes.get("FROM_PAGE");
      if (from == null) from = attributes.get("MIN_PAGE");
      Object to = attributes.get("TO_PAGE");
      if (to == null) to = attributes.get("MAX_PAGE");

      if (from != null || to != null)
      {
        int fromValue = -1;
        if (from != null)
        {
          fromValue = ConvertData.parseInt(String.valueOf(from).trim());
        }

        int toValue = -1;
        if (to != null)
        {
          toValue = ConvertData.parseInt(String.valueOf(to).trim());
        }

        if (from != null && to != null)
        {
          aset.add(new PageRanges(fromValue, toValue));
        }
        else if (from != null)
        {
          aset.add(new PageRanges(fromValue, Integer.MAX_VALUE));
        }
        else if (to != null)
        {
          aset.add(new PageRanges(1, toValue));
        }
      }
    }
    catch (Exception exception)
    {
      log(exception);
    }
  }


  @Override
  public double getScaleX(String units)
  {
    if (units == null) return 1;
    units = units.trim();
    if (units.length() > 0)
    {
      switch (units.charAt(0))
      {
        case 't':
        case 'T':
        case 'd':
        case 'D':
          return multiplierXDeviceUnits;

        case 'i':
        case 'I':
          return multiplierXInches;

        case 'm':
        case 'M':
          return multiplierXMetric;

        case 'c':
        case 'C':
          return multiplierXCharacters;

        case 'p':
        case 'P':
        {
          return 1;
        }

        default:
        {
          return 1;
        }
      }
    }

    return 1;
  }

  @Override
  public double getScaleY(String units)
  {
    if (units == null) return 1;
    units = units.trim();
    if (units.length() > 0)
    {
      switch (units.charAt(0))
      {
        case 't':
        case 'T':
        case 'd':
        case 'D':
          return multiplierYDeviceUnits;

        case 'i':
        case 'I':
          return multiplierYInches;

        case 'm':
        case 'M':
          return multiplierYMetric;

        case 'c':
        case 'C':
          return multiplierYCharacters;

        case 'p':
        case 'P':
        {
          return 1;
        }

        default:
        {
          return 1;
        }
      }
    }

    return 1;
  }

  @Override
  public void draw(Image image, double xpos, double ypos, double width, double height)
  {
    if (isEmptyJob()) return;


    if (image != null)
    {
      if (width <= 0 && height <= 0)
      {
        addPrintQueue(new PrintQueue(IMAGE, image, (int)(xpos + leftMargin), (int)(ypos + topMargin), Color.white));
      }
      else
      {
        if (width <= 0) width = image.getWidth(getComponent());
        if (height <= 0) height = image.getHeight(getComponent());
        addPrintQueue(new PrintQueue(IMAGE, image, (int)(xpos + leftMargin), (int)(ypos + topMargin), (int)width, (int)height, Color.white));
      }
    }
  }

  @Override
  public void draw(Component component, double xpos, double ypos, double width, double height)
  {
    if (isEmptyJob()) return;

    addPrintQueue(new PrintQueue(COMPONENT, component, (int)(xpos + leftMargin), (int)(ypos + topMargin), (int)width, (int)height));
  }

  @Override
  public void drawBox(double xpos, double ypos, double width, double height, boolean shade, boolean _3d, boolean raised)
  {
    if (isEmptyJob()) return;

    Color c = getPenColor();
    int bx = (int)(xpos + leftMargin);
    int by = (int)(ypos + topMargin);
    int sw = (int)width;
    int sh = (int)height;


    if (shade)
    {
      addPrintQueue(new PrintQueue(getShadeColor()));
      addPrintQueue(new PrintQueue(_3d ? FILL3DRECT : FILLRECT, bx, by, sw, sh, raised));
    }

    addPrintQueue(new PrintQueue(c));
    addPrintQueue(new PrintQueue(_3d ? DRAW3DRECT : DRAWRECT, bx, by, sw, sh, raised));
  }

  @Override
  public void drawBox(double xpos, double ypos, double width, double height, boolean shade, int arcWidth, int arcHeight)
  {
    if (isEmptyJob()) return;

    Color c = getPenColor();
    int bx = (int)(xpos + leftMargin);
    int by = (int)(ypos + topMargin);
    int sw = (int)width;
    int sh = (int)height;


    if (shade)
    {
      addPrintQueue(new PrintQueue(getShadeColor()));
      addPrintQueue(new PrintQueue(FILLROUNDRECT, bx, by, sw, sh, arcWidth, arcHeight));
    }

    addPrintQueue(new PrintQueue(c));
    addPrintQueue(new PrintQueue(DRAWROUNDRECT, bx, by, sw, sh, arcWidth, arcHeight));
  }

  @Override
  public void drawOval(double xpos, double ypos, double width, double height, boolean shade)
  {
    if (isEmptyJob()) return;

    Color c = getPenColor();
    int bx = (int)(xpos + leftMargin);
    int by = (int)(ypos + topMargin);
    int sw = (int)width;
    int sh = (int)height;


    if (shade)
    {
      addPrintQueue(new PrintQueue(getShadeColor()));
      addPrintQueue(new PrintQueue(FILLOVAL, bx, by, sw, sh));

    }

    addPrintQueue(new PrintQueue(c));
    addPrintQueue(new PrintQueue(DRAWOVAL, bx, by, sw, sh));
  }


  @Override
  public void drawArc(double xpos, double ypos, double width, double height, boolean shade, int start, int end)
  {
    if (isEmptyJob()) return;

    Color c = getPenColor();
    int bx = (int)(xpos + leftMargin);
    int by = (int)(ypos + topMargin);
    int sw = (int)width;
    int sh = (int)height;


    if (shade)
    {
      addPrintQueue(new PrintQueue(getShadeColor()));
      addPrintQueue(new PrintQueue(FILLARC, bx, by, sw, sh, start, end));
    }

    addPrintQueue(new PrintQueue(c));
    addPrintQueue(new PrintQueue(DRAWARC, bx, by, sw, sh, start, end));
  }

  @Override
  public void drawLine(double x1, double y1, double x2, double y2)
  {
    if (isEmptyJob()) return;

    Color c = getPenColor();

    addPrintQueue(new PrintQueue(c));
    addPrintQueue(new PrintQueue(DRAWLINE, (int)(x1 + leftMargin), (int)(y1 + topMargin), (int)(x2 + leftMargin), (int)(y2 + topMargin)));

    lineFromX = x2;
    lineFromY = y2;
  }

  @Override
  public void drawLineFrom(double x1, double y1)
  {

    lineFromX = x1;
    lineFromY = y1;
  }

  @Override
  public void drawLineTo(double x2, double y2)
  {
    if (isEmptyJob()) return;

    drawLine(lineFromX, lineFromY, x2, y2);
  }

  @Override
  public void setShadeColor(Color shade)
  {
    shadeColor = (shade != null ? shade : Color.lightGray);
  }

  public Color getShadeColor()
  {
    return (shadeColor != null ? shadeColor : Color.lightGray);
  }

  @Override
  public void setPen(int penType, double penWidth, Color penColor)
  {
    this.penColor = penColor;

    addPrintQueue(new PrintQueue(SETSTROKE, penWidth, penType, 0));
  }

  public Color getPenColor()
  {
    return (penColor != null ? penColor : getTextColor());
  }

  @Override
  public double getPositionX()
  {
    return xpos;
  }

  @Override
  public double getPositionY()
  {
    return ypos;
  }

  @Override
  public void setPositionX(double xpos)
  {
    this.xpos = xpos;
  }

  @Override
  public void setPositionY(double ypos)
  {
    this.ypos = ypos;
  }

  private void init()
  {

    lastPageIndex = -1;
    previousPageIndex = -1;
    pageIndex = 0;

    fontUnderline = false;
    fontStrikeOut = false;
    fontDoubleStrike = false;

    resetX();
    resetY();
    canceled = false;

    initAset();
  }


  private PrintService lookup(String assignedPrinter, PrintService[] services)
  {
    if (assignedPrinter == null) return null;
    if (services == null || services.length == 0) return null;

    int services_length = services.length;
    for (int i = 0; i < services_length; i++)
    {
      try
      {
        String other = services[i].getName();
        if (services[i] != null)
          if (other.equals(assignedPrinter)) return services[i];
      }
      catch (RuntimeException exceptionIgnored)
      {
      }
    }

    assignedPrinter = assignedPrinter.trim();

    for (int i = 0; i < services_length; i++)
    {
      try
      {
        String other = services[i].getName().trim();
        if (services[i] != null)
          if (other.equals(assignedPrinter)) return services[i];
      }
      catch (RuntimeException exceptionIgnored)
      {
      }
    }

    boolean startsWith = false;
    boolean endsWith = false;
    if (assignedPrinter.endsWith("*"))
    {
      startsWith = true;
      if (assignedPrinter.length() > 1)
      {
        assignedPrinter = assignedPrinter.substring(0, assignedPrinter.length() - 1);
      }
      else
      {
        assignedPrinter = "";
        endsWith = true;
      }
    }

    if (assignedPrinter.startsWith("*"))
    {
      endsWith = true;
      if (assignedPrinter.length() > 1)
      {
        assignedPrinter = assignedPrinter.substring(1);
      }
      else
      {
        assignedPrinter = "";
        startsWith = true;
      }
    }

    if (startsWith && endsWith)
    {
      for (int i = 0; i < services_length; i++)
      {
        try
        {
          String other = services[i].getName().trim();
          if (other.indexOf(assignedPrinter) >= 0) return services[i];
        }
        catch (RuntimeException exceptionIgnored)
        {
        }
      }

      assignedPrinter = assignedPrinter.toUpperCase();
      for (int i = 0; i < services_length; i++)
      {
        try
        {
          String other = services[i].getName().trim().toUpperCase();
          if (other.indexOf(assignedPrinter) >= 0) return services[i];
        }
        catch (RuntimeException exceptionIgnored)
        {
        }
      }
    }
    else if (startsWith)
    {
      for (int i = 0; i < services_length; i++)
      {
        try
        {
          String other = services[i].getName().trim();
          if (other.startsWith(assignedPrinter)) return services[i];
        }
        catch (RuntimeException exceptionIgnored)
        {
        }
      }

      assignedPrinter = assignedPrinter.toUpperCase();
      for (int i = 0; i < services_length; i++)
      {
        try
        {
          String other = services[i].getName().trim().toUpperCase();
          if (other.startsWith(assignedPrinter)) return services[i];
        }
        catch (RuntimeException exceptionIgnored)
        {
        }
      }
    }
    else if (endsWith)
    {
      for (int i = 0; i < services_length; i++)
      {
        try
        {
          String other = services[i].getName().trim();
          if (other.endsWith(assignedPrinter)) return services[i];
        }
        catch (RuntimeException exceptionIgnored)
        {
        }
      }

      assignedPrinter = assignedPrinter.toUpperCase();
      for (int i = 0; i < services_length; i++)
      {
        try
        {
          String other = services[i].getName().trim().toUpperCase();
          if (other.endsWith(assignedPrinter)) return services[i];
        }
        catch (RuntimeException exceptionIgnored)
        {
        }
      }
    }
    else
    {
      for (int i = 0; i < services_length; i++)
      {
        try
        {
          String other = services[i].getName().trim();
          if (other.equals(assignedPrinter)) return services[i];
        }
        catch (RuntimeException exceptionIgnored)
        {
        }
      }

      assignedPrinter = assignedPrinter.toUpperCase();
      for (int i = 0; i < services_length; i++)
      {
        try
        {
          String other = services[i].getName().trim().toUpperCase();
          if (other.equals(assignedPrinter)) return services[i];
        }
        catch (RuntimeException exceptionIgnored)
        {
        }
      }
    }

    return null;
  }

  
  public boolean setPrinter(String name)
  {

    if (name != null) name = name.trim();
    if (name != null && name.length() == 0) name = null;


    if (name == null)
    {
      service = PrintServiceLookup.lookupDefaultPrintService();

      if (service != null) return true;
    }

    PrintService[] services = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, aset);

    if (services == null || services.length <= 0)
    {
      service = PrintServiceLookup.lookupDefaultPrintService();
    }
    else
    {
      service = lookup(name, services);
      if (service == null)
      {
        Object check = attributes.get("PRINTER");
        if (check == null) check = attributes.get("DEVICE_NAME");
        if (check == null) check = attributes.get("PRINTER");

        if (check != null)
        {
          name = String.valueOf(check).trim();
          service = lookup(name, services);
        }

        if (service == null)
        {
          service = PrintServiceLookup.lookupDefaultPrintService();
        }
      }
    }

    return service != null;
  }

  private void verify(MediaPrintableArea mediaPrintableArea)
  {
    float x = mediaPrintableArea.getX(MediaPrintableArea.INCH);
    float y = mediaPrintableArea.getY(MediaPrintableArea.INCH);

    int basicx = (int)Math.rint(x * 72);
    int basicy = (int)Math.rint(y * 72);

    if (defaultTopMargin < BASIC_TOP_MARGIN) defaultTopMargin = BASIC_TOP_MARGIN;
    if (defaultTopMargin < basicy) defaultTopMargin = basicy;

    if (topMargin < defaultTopMargin) topMargin = defaultTopMargin;

    if (defaultLeftMargin < BASIC_LEFT_MARGIN) defaultLeftMargin = BASIC_LEFT_MARGIN;
    if (defaultLeftMargin < basicx) defaultLeftMargin = basicx;

    if (leftMargin < defaultLeftMargin) leftMargin = defaultLeftMargin;
  }

  @Override
  public boolean open(boolean interactive, boolean rawMode, String destinationSpec)
  {
    try
    {
      init();

      String pf_font = "Monospaced";
      int pf_size = -1;
      int pf_style = Font.PLAIN;

      double HEIGHT_ADJUST = 0.97;
      double PAGESIZE_WIDTH_ADJUST = 0.93;
      double PAGESIZE_HEIGHT_ADJUST = 0.91;
      double DIMENSION = 0.825;
      int DPI = 600;

      if (destinationSpec == null) destinationSpec = "";
      else
      {
        destinationSpec = destinationSpec.trim();

        if (destinationSpec.endsWith("-?"))
        {
          destinationSpec = destinationSpec.substring(0, destinationSpec.length() - 2);
          interactive = false;
        }
        else if (destinationSpec.endsWith("?"))
        {
          destinationSpec = destinationSpec.substring(0, destinationSpec.length() - 1);
          interactive = true;
        }
      }

      Object check = null;

      String str = null;
      String assignedPrinter = null;

      try
      {
        String fullToken = null;
        String token = null;
        String value = null;
        StringTokenizer st = new StringTokenizer(destinationSpec, "/:;");
        while (st.hasMoreTokens())
        {
          fullToken = st.nextToken();
          token = fullToken;
          value = "";
          if (token != null)
          {
            int equals = token.indexOf('=');
            if (equals >= 0)
            {
              value = token.substring(equals + 1);
              token = token.substring(0, equals);
            }

            token = token.trim().toUpperCase();

            if (token.equals("PRINTER") || token.equals("DRIVER") || token.equals("NAME"))
            {
              assignedPrinter = value;
            }
            else if (token.equals("FONT"))
            {
              pf_font = value;
            }
            else if (token.equals("SIZE"))
            {
              pf_size = ConvertData.parseInt(value.trim());
            }
            else if (token.equals("COLS"))
            {
              cols = ConvertData.parseInt(value.trim());
            }
            else if (token.equals("ROWS"))
            {
              rows = ConvertData.parseInt(value.trim());
            }
            else if (token.equals("CODEPAGE") || token.equals(""))
            {
              value = value.trim();
            }
            else if (token.equals("ALIGNX"))
            {
              alignx = ConvertData.parseInt(value.trim());
            }
            else if (token.equals("ALIGNY"))
            {
              aligny = ConvertData.parseInt(value.trim());
            }
            else if (token.equals("MARGINX"))
            {
              defaultLeftMargin = ConvertData.parseInt(value.trim());
            }
            else if (token.equals("MARGINY"))
            {
              defaultTopMargin = ConvertData.parseInt(value.trim());
            }
            else if (token.equals("DPI"))
            {
              DPI = ConvertData.parseInt(value.trim());
            }
            else if (token.equals("BOLD"))
            {
              pf_style |= Font.BOLD;
            }
            else if (token.equals("ITALIC"))
            {
              pf_style |= Font.ITALIC;
            }
            else if (token.equals("PLAIN"))
            {
              pf_style = Font.PLAIN;
            }
            else if (token.equals("GRAPHICS") || token.equals(""))
            {
              enableGraphics = true;
              if (value != null && value.length() > 0)
              {
                graphicsTag = value;
              }
            }
            else if (token.equals("TEXT"))
            {
              enableGraphics = false;
            }
            else if (token.equals("HEIGHT-ADJUST"))
            {
              HEIGHT_ADJUST = Double.valueOf(value.trim());
              if (HEIGHT_ADJUST <= 0) HEIGHT_ADJUST = 0.97;
            }
            else if (token.equals("PAGE-WIDTH-ADJUST"))
            {
              PAGESIZE_WIDTH_ADJUST = Double.valueOf(value.trim());
              if (PAGESIZE_WIDTH_ADJUST <= 0) PAGESIZE_WIDTH_ADJUST = 0.93;
            }
            else if (token.equals("PAGE-HEIGHT-ADJUST"))
            {
              PAGESIZE_HEIGHT_ADJUST = Double.valueOf(value.trim());
              if (PAGESIZE_HEIGHT_ADJUST <= 0) PAGESIZE_HEIGHT_ADJUST = 0.91;
            }
            else if (token.equals("DIMENSION"))
            {
              DIMENSION = Double.valueOf(value.trim());
              if (DIMENSION <= 0) DIMENSION = 0.825;
            }
            else if (assignedPrinter == null)
            {
              assignedPrinter = fullToken;
            }
          }
        }
       }
      catch (Throwable tokenizationException)
      {
        log(tokenizationException);
      }
      
      boolean printerNamed = assignedPrinter != null;
      if (assignedPrinter == null) assignedPrinter = destinationSpec;
      
      if ((service == null || printerNamed) && !setPrinter(assignedPrinter))
      {
        synchronized (openedObject)
        {
          openedObject.release();
        }

        return false;
      }
      
      MediaPrintableArea mediaPrintableArea = null;
      if (service != null)
      {
        mediaPrintableArea = (MediaPrintableArea)service.getDefaultAttributeValue(MediaPrintableArea.class);
        if (mediaPrintableArea != null)
        {
          aset.add(mediaPrintableArea);
          verify(mediaPrintableArea);
        }
      }

      multiplierXInches = multiplierYInches = 72;
      multiplierXMetric = multiplierXInches * INCHES_PER_CM;
      multiplierYMetric = multiplierYInches * INCHES_PER_CM;
      multiplierYDeviceUnits = multiplierYInches / DPI;
      multiplierXDeviceUnits = multiplierXInches / DPI;

      ThreadQueue backgroundJob = null;

      check = attributes.get("DIALOG");
      if (check != null)
      {
        str = String.valueOf(check);
        if (str.length() > 0)
        {
          switch (str.charAt(0))
          {
            case '0':
            case 'n':
            case 'N':
              interactive = false;
              break;
          }
        }
      }

      if (interactive)
      {
        boolean okay = false;

        if (printerJob == null)
        {
          printerJob = PrinterJob.getPrinterJob();
          if (printerJob != null)
            if (service != null)
              printerJob.setPrintService(service);
        }  

        if (printerJob != null) okay = printerJob.printDialog(aset);

        if (!okay)
        {
          synchronized (openedObject)
          {
            openedObject.release();
          }

          return false;
        }

        service = printerJob.getPrintService();

        aset.remove(MediaPrintableArea.class);
        mediaPrintableArea = (MediaPrintableArea)service.getDefaultAttributeValue(MediaPrintableArea.class);

        if (mediaPrintableArea != null)
        {
          aset.add(mediaPrintableArea);
          verify(mediaPrintableArea);
        }

        interactive = false;
      }


      mediaPrintableArea = (MediaPrintableArea)aset.get(MediaPrintableArea.class);
      if (mediaPrintableArea == null)
      {
        PageFormat defaultPage = PrinterJob.getPrinterJob().defaultPage();
        mediaPrintableArea = new MediaPrintableArea((float)(defaultPage.getImageableX() / multiplierXInches), (float)(defaultPage.getImageableY() / multiplierYInches),
            (float)(defaultPage.getImageableWidth() / multiplierXInches), (float)(defaultPage.getImageableHeight() / multiplierYInches), MediaPrintableArea.INCH);
      }
      OrientationRequested orientationRequested = (OrientationRequested)aset.get(OrientationRequested.class);

      double page_x = mediaPrintableArea.getX(MediaPrintableArea.INCH);
      double page_y = mediaPrintableArea.getY(MediaPrintableArea.INCH);
      double page_w = mediaPrintableArea.getWidth(MediaPrintableArea.INCH);
      double page_h = mediaPrintableArea.getHeight(MediaPrintableArea.INCH);

      if (orientationRequested == OrientationRequested.LANDSCAPE || orientationRequested == OrientationRequested.REVERSE_LANDSCAPE)
      {
        double temp = 0;
        temp = page_x;
        page_x = page_y;
        page_y = temp;

        temp = page_w;
        page_w = page_h;
        page_h = temp;
      }

      double pagesize_width = (page_w + page_x + page_x) * multiplierXInches;
      double pagesize_height = (page_h + page_y + page_y) * multiplierYInches;

      pageBoundaryX = (int)Math.ceil(pagesize_width);
      pageBoundaryY = (int)Math.ceil(pagesize_height);

      int adjust_pagesize_width = (int)(pagesize_width * PAGESIZE_WIDTH_ADJUST);
      int adjust_pagesize_height = (int)(pagesize_height * PAGESIZE_HEIGHT_ADJUST);

      double desiredPointSize = 80.0d/cols*12;
      double doublePrinterPageLength = pagesize_height/desiredPointSize;
      printerPageLength = (int)doublePrinterPageLength;

      if (rows == -1) rows = printerPageLength;
      if (rows < printerPageLength) printerPageLength = rows;


      printerFontHeight = (int)Math.ceil(adjust_pagesize_height / doublePrinterPageLength) - 1;
      if (pf_size < 0) pf_size = printerFontHeight;
      printerFontWidth = adjust_pagesize_width / cols;
      printerFontMetricHeight = printerFontHeight * HEIGHT_ADJUST;
      setDefaultFont(new Font(pf_font, pf_style, pf_size));
      resetX();
      resetY();

      PrintRequestAttributeSet asetFinal = aset;
      if (interactive)
      {
        printerJob.setPrintable(this);

        PrinterJob backgroundPrintJob = printerJob;
        backgroundJob = new ThreadQueue("CobolPrinter14 print job interactive")
        {
          @Override
          public void run()
          {
            try
            {
              Shutdown.increaseCobolThreadDependencies();
              backgroundPrintJob.print(asetFinal);
            }
            catch (PrinterException e)
            {
              JVM14Driver.log(e);
            }
            finally
            {
              Shutdown.decreaseCobolThreadDependencies();
              synchronized (JVM14Driver.this.openedObject)
              {
                JVM14Driver.this.openedObject.release();
              }
            }
          }
        };

        interactive = false;
      }
      else
      {
        job = service.createPrintJob();
        if (job == null)
        {
          synchronized (openedObject)
          {
            openedObject.release();
          }

          return false;
        }

        job.addPrintJobListener(this);
        Doc doc = new PrintableDoc(this);

        DocPrintJob backgroundPrintJob = job;
        backgroundJob = new ThreadQueue("CobolPrinter14 print job batch")
        {
          @Override
          public void run()
          {
            try
            {
              Shutdown.increaseCobolThreadDependencies();
              backgroundPrintJob.print(doc, asetFinal);
            }
            catch (PrintException e)
            {
              JVM14Driver.log(e);
            }
            finally
            {
              Shutdown.decreaseCobolThreadDependencies();
              synchronized (JVM14Driver.this.openedObject)
              {
                JVM14Driver.this.openedObject.release();
              }
            }
          }
        };
      }

      open = true;
      backgroundJob.start();

      return true;
    }
    catch (Throwable throwable)
    {
      log(throwable);
      synchronized (openedObject)
      {
        openedObject.release();
      }

      return false;
    }
  }
  @Override
  public void eject()
  {
    if (isEmptyJob()) return;



    try
    {
      realizeConnectors();

      try
      {
        synchronized (ejectObject)
        {

          pageIndex++;
          ejectObject.release();
          resetX();
          resetY();
        }
      }
      catch (Throwable throwable)
      {
        log(throwable);
      }
    }
    catch (Exception exception)
    {
      log(exception);
    }
  }

  @Override
  public void close()
  {

    lastPageIndex = pageIndex + 1;

    eject();



    if (job != null)
    {
      job.removePrintJobListener(this);
      job = null;
    }

    printerJob = null;

    reset();

    synchronized (openedObject)
    {
      try
      {
        openedObject.acquire();
      }
      catch (InterruptedException e)
      {
      }
    }

    open = false;
  }

  private void reset()
  {
    defaultTopMargin = BASIC_TOP_MARGIN;
    defaultLeftMargin = BASIC_LEFT_MARGIN;
    defaultBottomMargin = BASIC_BOTTOM_MARGIN;

    leftMargin = defaultLeftMargin;
    topMargin = defaultTopMargin;
    nextTopMargin = defaultTopMargin;
    bottomMargin = defaultBottomMargin;

    xpos = leftMargin;
    ypos = topMargin;
    lineFromX = BASIC_LEFT_MARGIN;
    lineFromY = BASIC_TOP_MARGIN;

    fontUnderline = false;
    fontStrikeOut = false;
    fontDoubleStrike = false;
  }

  @Override
  public void clearFont()
  {
    setFont(defaultFont);
  }

  @Override
  public Dimension getTextExtent(String line)
  {
    FontMetrics fontMetrics = getFontMetrics();
    if (fontMetrics == null) return null;

    int width = fontMetrics.stringWidth(line);
    int height = fontMetrics.getHeight();

    return new Dimension(width, height);
  }

  @Override
  public double getTextPositionX(boolean bottom)
  {
    return xpos;
  }

  @Override
  public double getTextPositionY(boolean bottom)
  {
    if (bottom) return ypos + fontDescent;
    return ypos - fontAscent;
  }

  @Override
  public void setFont(Font f, boolean underline, boolean strikeOut, boolean doubleStrike)
  {

    fontUnderline = underline;
    fontStrikeOut = strikeOut;
    fontDoubleStrike = doubleStrike;

    setFont(f);

  }

  public boolean isFontUnderline()
  {
    return fontUnderline;
  }

  public boolean isFontStrikeOut()
  {
    return fontStrikeOut;
  }

  public boolean isFontDoubleStrike()
  {
    return fontDoubleStrike;
  }

  public void setFont(Font f)
  {

    if (defaultFont == null) defaultFont = f;

    if (f == null) f = defaultFont;
    if (isEmptyJob()) return;

    addPrintQueue(new PrintQueue(f));


    font = f;
    fontMetrics = Utils.getFontMetrics(font);

    fontAscent = fontMetrics.getHeight() + fontMetrics.getAscent();
    fontDescent = fontMetrics.getDescent();

    multiplierYCharacters = (fontMetrics.getHeight() - fontMetrics.getDescent() + (fontMetrics.getLeading() + fontMetrics.getAscent())) / 2 - 1;

    if (multiplierYCharacters < 1) multiplierYCharacters = 1;

    int totalWidth = 0;
    int totalCount = 0;
    int indiWidth = 0;

    for (int i = 0; i < 128; i++)
    {
      indiWidth = fontMetrics.charWidth(i);
      if (indiWidth > 1)
      {
        totalCount++;
        totalWidth += indiWidth;
      }
    }

    if (totalCount > 0)
      multiplierXCharacters = (double)totalWidth / (double)totalCount;
    else
      multiplierXCharacters = multiplierYCharacters;
    
    multiplierYDeviceUnits = 0.12;
    multiplierXDeviceUnits = 0.12;


  }

  public void setDefaultFont(Font f)
  {

    if (defaultFont == null) defaultFont = f;

    if (f == null) f = defaultFont;


    font = f;
    fontMetrics = Utils.getFontMetrics(font);

    fontAscent = fontMetrics.getHeight() + fontMetrics.getAscent();
    fontDescent = fontMetrics.getDescent();

    multiplierYCharacters = (fontMetrics.getHeight() - fontMetrics.getDescent() + (fontMetrics.getLeading() + fontMetrics.getAscent())) / 2 - 1;

    if (multiplierYCharacters < 1) multiplierYCharacters = 1;

    int totalWidth = 0;
    int totalCount = 0;
    int indiWidth = 0;

    for (int i = 0; i < 128; i++)
    {
      indiWidth = fontMetrics.charWidth(i);
      if (indiWidth > 1)
      {
        totalCount++;
        totalWidth += indiWidth;
      }
    }

    if (totalCount > 0)
      multiplierXCharacters = (double)totalWidth / (double)totalCount;
    else
      multiplierXCharacters = multiplierYCharacters;
    
    multiplierYDeviceUnits = 0.12;
    multiplierXDeviceUnits = 0.12;


  }

  @Override
  public Font getFont()
  {
    if (font == null) setFont(new Font("Monospaced", Font.PLAIN, 10));
    return font;
  }

  @Override
  public FontMetrics getFontMetrics()
  {
    if (fontMetrics == null) getFont();
    return fontMetrics;
  }

  @Override
  public void setLineExtend(double lineExtend)
  {
    this.lineExtend = (int)lineExtend;
  }

  @Override
  public void setPitch(int pitch)
  {
  }
  
  @Override
  public void setTabStop(double tabStop)
  {
    this.tabStop = (int)tabStop;
  }

  @Override
  public void setTextColor(Color textColor)
  {
    this.textColor = textColor;
  }

  public Color getTextColor()
  {
    return (textColor != null ? textColor : Color.black);
  }

  @Override
  public void setTextPositionX(double xpos, boolean bottom)
  {
    this.xpos = xpos;
  }

  @Override
  public void setTextPositionY(double ypos, boolean bottom)
  {
    if (bottom)
      this.ypos = ypos - fontDescent;
    else
      this.ypos = ypos + fontAscent;

  }


  @Override
  public void textOut(String line, double xpos, double ypos, boolean drawBox, boolean shade)
  {
    if (isEmptyJob()) return;


    addPrintQueue(new PrintQueue(getFont()));

    Color c = getTextColor();
    int    w = fontMetrics.stringWidth(line);
    int    h = (int)multiplierYCharacters;
    int    lineHeight = h;


    int lines = 1;
    int advances = 0;
    int textLength = line.length();
    for (int i = 0; i < textLength; i++)
    {
      if (line.charAt(i) == '\n') lines++;
      if (line.charAt(i) == '\r') advances++;
    }

    h *= lines;
    h += advances * lineExtend;

    int x = (int)xpos;
    int y = (int)ypos;

    int boxOffsetX = x + leftMargin - 2;
    int boxOffsetY = y - h + topMargin;
    int widestW = -1;


    if (w > 0 && shade)
    {
      addPrintQueue(new PrintQueue(getShadeColor()));
      addPrintQueue(new PrintQueue(FILLRECT, boxOffsetX, boxOffsetY, w + 2, h + 2));
    }

    addPrintQueue(new PrintQueue(c));

    StringBuffer result = new StringBuffer();
    String resultString = null;
    char ch = 0;
    int descender = fontMetrics.getDescent();

    for (int i = 0; i < textLength; i++)
    {
      ch = line.charAt(i);

      switch (ch)
      {
        case 0:
        {
          break;
        }

        case '\n':
        {
          resultString = result.toString();
          if (resultString != null && resultString.length() > 0)
          {
            int at_x = x + leftMargin;
            int at_y = y + topMargin;

            addPrintQueue(new PrintQueue(DRAWSTRING, resultString, at_x, at_y));
            int stringWidth = fontMetrics.stringWidth(resultString);
            if (stringWidth > widestW) widestW = stringWidth;

            if (fontUnderline) addPrintQueue(new PrintQueue(DRAWLINE, at_x, at_y + descender, at_x + stringWidth, at_y + descender));
            if (fontStrikeOut) addPrintQueue(new PrintQueue(DRAWLINE, at_x, at_y - lineHeight/2, at_x + stringWidth, at_y - lineHeight/2));
            if (fontDoubleStrike) addPrintQueue(new PrintQueue(DRAWSTRING, resultString, at_x + 1, at_y));

            x += stringWidth;
          }

          result.setLength(0);

          y += lineHeight;
          y -= lineExtend;
          break;
        }

        case '\r':
        {
          resultString = result.toString();
          if (resultString != null && resultString.length() > 0)
          {
            int at_x = x + leftMargin;
            int at_y = y + topMargin;

            addPrintQueue(new PrintQueue(DRAWSTRING, resultString, at_x, at_y));
            int stringWidth = fontMetrics.stringWidth(resultString);
            if (stringWidth > widestW) widestW = stringWidth;

            if (fontUnderline) addPrintQueue(new PrintQueue(DRAWLINE, at_x, at_y + descender, at_x + stringWidth, at_y + descender));
            if (fontStrikeOut) addPrintQueue(new PrintQueue(DRAWLINE, at_x, at_y - lineHeight/2, at_x + stringWidth, at_y - lineHeight/2));
            if (fontDoubleStrike) addPrintQueue(new PrintQueue(DRAWSTRING, resultString, at_x + 1, at_y));

            x += stringWidth;
          }

          result.setLength(0);

          y += lineExtend;
          x = 0;
          break;
        }

        default:
        {
          result.append(ch);
        }
      }
    }

    if (result.length() > 0)
    {
      resultString = result.toString();
      if (resultString != null && resultString.length() > 0)
      {
        int at_x = x + leftMargin;
        int at_y = y + topMargin;

        addPrintQueue(new PrintQueue(DRAWSTRING, resultString, at_x, at_y));
        int stringWidth = fontMetrics.stringWidth(resultString);
        if (stringWidth > widestW) widestW = stringWidth;

        if (fontUnderline) addPrintQueue(new PrintQueue(DRAWLINE, at_x, at_y + descender, at_x + stringWidth, at_y + descender));
        if (fontStrikeOut) addPrintQueue(new PrintQueue(DRAWLINE, at_x, at_y - lineHeight/2, at_x + stringWidth, at_y - lineHeight/2));
        if (fontDoubleStrike) addPrintQueue(new PrintQueue(DRAWSTRING, resultString, at_x + 1, at_y));


        x += stringWidth;
      }

    }

    this.xpos = x;
    this.ypos = y;

    w = widestW;

    if (w > 0)
    {
      addPrintQueue(new PrintQueue(c));

      if (drawBox) addPrintQueue(new PrintQueue(DRAWRECT, boxOffsetX, boxOffsetY, w + 2, h + 2));
    }
  }

  private int indexOfEscapesFull(String string)
  {
    return indexOfAny(string, ESCAPES_FULL);
  }

  private int indexOfEscapesSimple(String string)
  {
    return indexOfAny(string, ESCAPES_SIMPLE);
  }

  private int indexOfAny(String string, char[] escapes)
  {
    int min = Integer.MAX_VALUE;
    int index = -1;

    if (escapes != null)
    {
      int length = escapes.length;
      for (int i = 0; i < length; i++)
      {
        index = string.indexOf(escapes[i]);
        if (index >= 0 && index < min) min = index;
      }
    }

    return min == Integer.MAX_VALUE ? -1 : min;
  }

  public boolean write(String input)
  {
    if (isEmptyJob()) return false;
    if (input == null) return false;


    String partial = null;
    boolean ejected = false;

    input = input.replace('\0', ' ');



    try
    {
      if (escapeSequences)
      {
        int split = -1;
        while (true)
        {
          split = indexOfEscapesFull(input);
          if (split >= 0)
          {
            try
            {
              partial = input.substring(0, split);
              writeText(partial);
            }
            catch (Exception partialTextException)
            {
              log(partialTextException);
            }

            input = writeEscape(input.substring(split));
            ejected |= ejectOnPageSplit();
          }
          else
          {
            writeText(input);
            input = null;
            break;
          }
        }
      }
      else
      {
        int split = -1;
        while (true)
        {
          split = indexOfEscapesSimple(input);
          if (split >= 0)
          {
            try
            {
              partial = input.substring(0, split);
              writeText(partial);
            }
            catch (Exception partialException)
            {
              log(partialException);
            }

            input = writeEscape(input.substring(split));
            ejected |= ejectOnPageSplit();
          }
          else
          {
            writeText(input);
            input = null;
            break;
          }
        }
      }
    }
    catch (Throwable writeException)
    {
      log(writeException);
    }

    return ejected;
  }

  private boolean ejectOnPageSplit()
  {
    if (ypos >= pageSplitBoundary)
    {
      eject();
      return true;
    }

    return false;
  }

  public void writeText(String text)
  {
    if (text == null) return;
    if (text.length() == 0) return;

    if (enableGraphics && text.startsWith(graphicsTag))
    {
      drawTextEscapeGraphics(text);
    }
    else
    {

      int x = (int)(xpos + leftMargin);
      int y = (int)(ypos + topMargin);

      addPrintQueue(new PrintQueue(getTextColor()));
      addPrintQueue(new PrintQueue(getFont()));
      addPrintQueue(new PrintQueue(DRAWSTRING, text, x, y));
      
      xpos += fontMetrics.stringWidth(text);
    }

  }

  private void setPaperTray(int value)
  {
    switch (value)
    {
      case DMBIN_LOWER:
        aset.add(MediaTray.BOTTOM);
        break;

      case DMBIN_ENVELOPE:
        aset.add(MediaTray.ENVELOPE);
        break;

      case DMBIN_MANUAL:
        break;

      case DMBIN_MIDDLE:
        aset.add(MediaTray.MIDDLE);
        break;

      case DMBIN_ONLYONE:
        aset.add(MediaTray.MAIN);
        break;

      case DMBIN_LARGECAPACITY:
        aset.add(MediaTray.LARGE_CAPACITY);
        break;

    }
  }

  public String writeEscape(String input)
  {
    if (input == null) return null;
    if (input.length() <= 0) return input;

    switch (input.charAt(0))
    {
      case '\n':
      {
        ypos += multiplierYCharacters - lineExtend;
        return input.substring(1);
      }

      case '\t':
      {
        int int_xpos = (int)xpos;
        int int_tabStop = tabStop;

        if (int_tabStop > 0)
        {
          if (int_xpos % int_tabStop == 0)
          {
            int_xpos += int_tabStop;
          }
          else
          {
            int_xpos += int_tabStop - (int_xpos % int_tabStop);
          }

          xpos = int_xpos;
        }

        if (xpos >= pageBoundaryX)
        {
          resetX();
          ypos += multiplierYCharacters - lineExtend;
        }

        return input.substring(1);
      }

      case '\r':
      {
        resetX();
        ypos += lineExtend;
        return input.substring(1);
      }

      case '\u000e':
      {
        Font currentFont = getFont();
        Font font = new Font(currentFont.getName(), currentFont.getStyle() |  Font.BOLD, currentFont.getSize());
        setFont(font);
        return input.substring(1);
      }

      case '\u000f':
      {
        Font currentFont = getFont();
        Font font = new Font(currentFont.getName(), currentFont.getStyle() & ~Font.BOLD, currentFont.getSize());
        setFont(font);
        return input.substring(1);
      }

      case 27:
      {
        int value = input.length() > 3 ? Character.digit(input.charAt(3), 10) : 0;

        switch (input.charAt(1))
        {
          case '9':
          {
            leftMargin = defaultLeftMargin;
            topMargin = defaultTopMargin;
            return input.substring(2);
          }

          case 'E':
          {
            clearFont();
            leftMargin = defaultLeftMargin;
            topMargin = defaultTopMargin;
            return input.substring(2);
          }

          case '&':
          {
            switch (input.charAt(2))
            {
              case 'k':
              {
                switch (input.charAt(4))
                {
                  case 'H':
                    tabStop = (int)(value * multiplierXCharacters);
                    break;
                }
                
                return input.substring(5);
              }

              case 'l':
              {
                switch (input.charAt(4))
                {
                  case 'D':
                  {
                    lineExtend = value;
                    break;
                  }

                  case 'E':
                  {
                    topMargin = (int)((double)value * multiplierYCharacters + BASIC_TOP_MARGIN);
                    break;
                  }

                  case 'F':
                  {
                    printerPageLength = value;
                    rows = printerPageLength;
                    break;
                  }

                  case 'H':
                  {
                    setPaperTray(value);
                    break;
                  }

                  case 'O':
                  {
                    switch (value)
                    {
                      case 0: aset.add(OrientationRequested.PORTRAIT); break;
                      case 1: aset.add(OrientationRequested.LANDSCAPE); break;
                      case 2: aset.add(OrientationRequested.REVERSE_LANDSCAPE); break;
                      case 3: aset.add(OrientationRequested.REVERSE_PORTRAIT); break;
                    }
                    break;
                  }
                }

                return input.substring(5);
              }

              case 'a':
              {
                switch (input.charAt(4))
                {
                  case 'L':
                  {
                    leftMargin = (int)(BASIC_LEFT_MARGIN + (value * multiplierXCharacters));
                  }

                }
                
                return input.substring(5);
              }
             }

            return input.substring(3);
          }

          case '(':
          {

            switch (input.charAt(2))
            {
              case 's':
              {
                switch (input.charAt(4))
                {
                  case 'V':
                  {
                    Font currentFont = getFont();
                    Font font = new Font(currentFont.getName(), currentFont.getStyle(), value);
                    addPrintQueue(new PrintQueue(font));
                  }
                  
                }
                
                return input.substring(5);
              }
            }

            return input.substring(3);
          }

          default:
          {
            return input.substring(2);
          }
        }
      }
    }

    return input.substring(1);
  }

  @Override
  public void setLeftMargin(double leftMargin)
  {
    this.leftMargin = (int)leftMargin + BASIC_LEFT_MARGIN;
  }

  public double getLeftMargin()
  {
    return leftMargin - BASIC_LEFT_MARGIN;
  }

  @Override
  public void setBottomMargin(double bottomMargin)
  {
    this.bottomMargin = (int)bottomMargin;
  }

  public double getBottomMargin()
  {
    return bottomMargin;
  }

  @Override
  public void setTopMargin(double topMargin)
  {
    this.nextTopMargin = (int)topMargin + BASIC_TOP_MARGIN;
  }

  public double getTopMargin()
  {
    return topMargin - BASIC_TOP_MARGIN;
  }

  @Override
  public void setDeviceMode(String attrib, String value)
  {
    setAttribute(attrib, value);
  }

  @Override
  public String getDeviceCapability(String attrib)
  {
    try
    {
      
      attrib = normalizeAttribute(attrib);
      if (attrib != null)
      {
        if ("PRINTERS".equals(attrib))
        {
          PrintService[] services = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, aset);
          if (services == null) return "0";
          return String.valueOf(services.length);
        }
        else if (attrib.startsWith("PRINTER#"))
        {
          String num = attrib.substring(8);
          PrintService[] services = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, aset);
          int number = ConvertData.parseInt(num) - 1;
          if (number >= 0 && number < services.length && services[number] != null) return services[number].getName();
          return null;
        }
        else if ("DEFAULT".equals(attrib))
        {
          PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
          if (defaultService != null) return defaultService.getName();
          return null;
        }
        else if ("DRIVER_VERSION".equals(attrib))
        {
          return "4.03";
        }
        else if ("TECHNOLOGY".equals(attrib))
        {
          return "Elastic COBOL JDK 1.4 Driver";
        }
        else if ("SUPPORTED".equals(attrib))
        {
          return

            "28," +
            "HORIZONTAL_SIZE," +
            "VERTICAL_SIZE," +
            "HORIZONTAL_RESOLUTION," +
            "VERTICAL_RESOLUTION," +
            "HORIZONTAL_INCHES," +
            "VERTICAL_INCHES," +
            "PHYSICAL_WIDTH," +
            "PHYSICAL_HEIGHT," +
            "LOGICAL_PIXELS_X," +
            "LOGICAL_PIXELS_Y," +
            "TECHNOLOGY," +

            "COLOR_SUPPORTED," +
            "PAGES_PER_MINUTE," +
            "PAGES_PER_MINUTE_COLOR," +
            "PDL_OVERRIDE_SUPPORTED," +
            "PRINTER_INFO," +
            "PRINTER_IS_ACCEPTING_JOBS," +
            "PRINTER_LOCATION," +
            "PRINTER_MAKE_AND_MODEL," +
            "PRINTER_MESSAGE_FROM_OPERATOR," +
            "PRINTER_MORE_INFO," +
            "PRINTER_MORE_INFO_MANUFACTURER," +
            "PRINTER_NAME," +
            "PRINTER_STATE," +
            "PRINTER_STATE_REASONS," +
            "PRINTER_URI," +
            "QUEUED_JOB_COUNT," +

            "PRINTERS," +
            "PRINTER#," +
            "DEFAULT";
        }

        PrintService service = getService();

        if ("COLOR_SUPPORTED".equals(attrib))
        {
          ColorSupported colorSupported = service.getAttribute(ColorSupported.class);
          if (colorSupported != null) return colorSupported.toString();
        }

        if ("PAGES_PER_MINUTE".equals(attrib))
        {
          PagesPerMinute pagesPerMinute = service.getAttribute(PagesPerMinute.class);
          if (pagesPerMinute != null) return pagesPerMinute.toString();
        }

        if ("PAGES_PER_MINUTE_COLOR".equals(attrib))
        {
          PagesPerMinuteColor pagesPerMinuteColor = service.getAttribute(PagesPerMinuteColor.class);
          if (pagesPerMinuteColor != null) return pagesPerMinuteColor.toString();
        }

        if ("PDL_OVERRIDE_SUPPORTED".equals(attrib))
        {
          PDLOverrideSupported pdlOverrideSupported = service.getAttribute(PDLOverrideSupported.class);
          if (pdlOverrideSupported != null) return pdlOverrideSupported.toString();
        }

        if ("PRINTER_INFO".equals(attrib))
        {
          PrinterInfo printerInfo = service.getAttribute(PrinterInfo.class);
          if (printerInfo != null) return printerInfo.toString();
        }

        if ("PRINTER_IS_ACCEPTING_JOBS".equals(attrib))
        {
          PrinterIsAcceptingJobs printerIsAcceptingJobs = service.getAttribute(PrinterIsAcceptingJobs.class);
          if (printerIsAcceptingJobs != null) return printerIsAcceptingJobs.toString();
        }

        if ("PRINTER_LOCATION".equals(attrib))
        {
          PrinterLocation printerLocation = service.getAttribute(PrinterLocation.class);
          if (printerLocation != null) return printerLocation.toString();
        }

        if ("PRINTER_MAKE_AND_MODEL".equals(attrib))
        {
          PrinterMakeAndModel printerMakeAndModel = service.getAttribute(PrinterMakeAndModel.class);
          if (printerMakeAndModel != null) return printerMakeAndModel.toString();
        }

        if ("PRINTER_MESSAGE_FROM_OPERATOR".equals(attrib))
        {
          PrinterMessageFromOperator printerMessageFromOperator = service.getAttribute(PrinterMessageFromOperator.class);
          if (printerMessageFromOperator != null) return printerMessageFromOperator.toString();
        }

        if ("PRINTER_MORE_INFO".equals(attrib))
        {
          PrinterMoreInfo printerMoreInfo = service.getAttribute(PrinterMoreInfo.class);
          if (printerMoreInfo != null) return printerMoreInfo.toString();
        }

        if ("PRINTER_MORE_INFO_MANUFACTURER".equals(attrib))
        {
          PrinterMoreInfoManufacturer printerMoreInfoManufacturer = service.getAttribute(PrinterMoreInfoManufacturer.class);
          if (printerMoreInfoManufacturer != null) return printerMoreInfoManufacturer.toString();
        }

        if ("PRINTER_NAME".equals(attrib))
        {
          PrinterName printerName = service.getAttribute(PrinterName.class);
          if (printerName != null) return printerName.toString();
        }

        if ("PRINTER_STATE".equals(attrib))
        {
          PrinterState printerState = service.getAttribute(PrinterState.class);
          if (printerState != null) return printerState.toString();
        }

        if ("PRINTER_STATE_REASONS".equals(attrib))
        {
          PrinterStateReasons printerStateReasons = service.getAttribute(PrinterStateReasons.class);
          if (printerStateReasons != null) return printerStateReasons.toString();
        }

        if ("PRINTER_URI".equals(attrib))
        {
          PrinterURI printerURI = service.getAttribute(PrinterURI.class);
          if (printerURI != null) return printerURI.toString();
        }

        if ("QUEUED_JOB_COUNT".equals(attrib))
        {
          QueuedJobCount queuedJobCount = service.getAttribute(QueuedJobCount.class);
          if (queuedJobCount != null) return queuedJobCount.toString();
        }

        int pixelsPerInch = 72;
        MediaPrintableArea mediaPrintableArea = (MediaPrintableArea)service.getDefaultAttributeValue(MediaPrintableArea.class);

        if ("HORIZONTAL_SIZE".equals(attrib) || "HORIZONTAL_AREA".equals(attrib))
        {
          if (mediaPrintableArea == null) return "0";
          return String.valueOf(mediaPrintableArea.getWidth(MediaPrintableArea.MM));
        }
        else if ("VERTICAL_SIZE".equals(attrib) || "VERTICAL_AREA".equals(attrib))
        {
          if (mediaPrintableArea == null) return "0";
          return String.valueOf(mediaPrintableArea.getHeight(MediaPrintableArea.MM));
        }
        else if ("HORIZONTAL_RESOLUTION".equals(attrib))
        {
          if (mediaPrintableArea == null) return "0";
          return String.valueOf(pixelsPerInch * mediaPrintableArea.getWidth(MediaPrintableArea.INCH));
        }
        else if ("VERTICAL_RESOLUTION".equals(attrib))
        {
          if (mediaPrintableArea == null) return "0";
          return String.valueOf(pixelsPerInch * mediaPrintableArea.getHeight(MediaPrintableArea.INCH));
        }
        else if ("HORIZONTAL_INCHES".equals(attrib))
        {
          if (mediaPrintableArea == null) return "0";
          return String.valueOf(mediaPrintableArea.getWidth(MediaPrintableArea.INCH));
        }
        else if ("VERTICAL_INCHES".equals(attrib))
        {
          if (mediaPrintableArea == null) return "0";
          return String.valueOf(mediaPrintableArea.getHeight(MediaPrintableArea.INCH));
        }
        else if ("PHYSICAL_WIDTH".equals(attrib))
        {
          return String.valueOf(mediaPrintableArea.getWidth(MediaPrintableArea.INCH) * (pixelsPerInch / multiplierXDeviceUnits));
        }
        else if ("PHYSICAL_HEIGHT".equals(attrib))
        {
          return String.valueOf(mediaPrintableArea.getHeight(MediaPrintableArea.INCH) * (pixelsPerInch / multiplierYDeviceUnits));
        }
        else if ("LOGICAL_PIXELS_X".equals(attrib))
        {
          return String.valueOf(pixelsPerInch);
        }
        else if ("LOGICAL_PIXELS_Y".equals(attrib))
        {
          return String.valueOf(pixelsPerInch);
        }
      }
    }
    catch (Exception exception)
    {
      log(exception);
    }

    return getAttribute(attrib);
  }

  @Override
  public void setEscapeSequences(boolean state)
  {
    escapeSequences = state;
  }

  @Override
  public String getPrinterInfo(String info)
  {

    info = normalizeAttribute(info);
    return getAttribute(info);
  }

  @Override
  public void setConnectorThickness(int thickness)
  {
    if (thickness < 0) thickness = 0;
    CONNECTION_THICKNESS = thickness;
  }

  @Override
  public void setConnector(double xpos, double ypos, int type)
  {
    connect((int)xpos, (int)ypos, type);
  }

  public void resetConnectors()
  {
    connectors.setSize(0);
  }

  public void connect(int effectiveX, int effectiveY, int connect)
  {
    ConnectorNode add = new ConnectorNode(effectiveX, effectiveY, connect);
    connectors.addElement(add);
  }

  public void connect(ConnectorNode from, ConnectorNode to)
  {
    int fromX = from.x;
    int fromY = from.y;
    int toX = to.x;
    int toY = to.y;


    fromX += leftMargin;
    toX += leftMargin;
    fromY += topMargin;
    toY += topMargin;

    int w = toX - fromX;
    int h = toY - fromY;

    if (w < 0) w = -w;
    if (h < 0) h = -h;

    boolean horizontal = false;
    if (fromY == toY)
    {
      horizontal = true;
    }



    addPrintQueue(new PrintQueue(getPenColor()));

    int thick = (from.connect & 0xF0) | (to.connect & 0xF0);
    boolean shade = (thick & 16) == 16;

    if ((thick & 32) == 32)
    {
      if (shade) addPrintQueue(new PrintQueue(getShadeColor()));
      addPrintQueue(new PrintQueue(DRAWLINE, fromX, fromY, toX, toY));
      if (shade) addPrintQueue(new PrintQueue(getPenColor()));
    }

    if ((thick & 128) == 128)
    {
      int arcWidth = CONNECTION_THICKNESS;
      int arcHeight = CONNECTION_THICKNESS;

      if (shade) addPrintQueue(new PrintQueue(getShadeColor()));

      if (horizontal)
      {
        if (shade)
        {
          addPrintQueue(new PrintQueue(FILLROUNDRECT, fromX - CONNECTION_THICKNESS, fromY - CONNECTION_THICKNESS, w + CONNECTION_THICKNESS * 2, h + CONNECTION_THICKNESS * 2, arcWidth, arcHeight));
          addPrintQueue(new PrintQueue(getPenColor()));
        }

        addPrintQueue(new PrintQueue(DRAWROUNDRECT, fromX - CONNECTION_THICKNESS, fromY - CONNECTION_THICKNESS, w + CONNECTION_THICKNESS * 2, h + CONNECTION_THICKNESS * 2, arcWidth, arcHeight));
      }
      else
      {
        if (shade)
        {
          addPrintQueue(new PrintQueue(DRAWROUNDRECT, fromX - CONNECTION_THICKNESS, fromY - CONNECTION_THICKNESS, w + CONNECTION_THICKNESS * 2, h + CONNECTION_THICKNESS * 2, arcWidth, arcHeight));
          addPrintQueue(new PrintQueue(getPenColor()));
        }

        addPrintQueue(new PrintQueue(DRAWROUNDRECT, fromX - CONNECTION_THICKNESS, fromY - CONNECTION_THICKNESS, w + CONNECTION_THICKNESS * 2, h + CONNECTION_THICKNESS * 2, arcWidth, arcHeight));
      }
    }

    if ((thick & 64) == 64)
    {
      if (shade) addPrintQueue(new PrintQueue(getShadeColor()));

      if (horizontal)
      {
        if (shade)
        {
          addPrintQueue(new PrintQueue(FILLRECT, fromX - CONNECTION_THICKNESS + 1, fromY - CONNECTION_THICKNESS + 1, w + CONNECTION_THICKNESS * 2 - 1, h + CONNECTION_THICKNESS * 2 - 1));
          addPrintQueue(new PrintQueue(getPenColor()));
        }

        addPrintQueue(new PrintQueue(DRAWRECT, fromX - CONNECTION_THICKNESS, fromY - CONNECTION_THICKNESS, w + CONNECTION_THICKNESS * 2, h + CONNECTION_THICKNESS * 2));
      }
      else
      {
        if (shade)
        {
          addPrintQueue(new PrintQueue(FILLRECT, fromX - CONNECTION_THICKNESS + 1, fromY - CONNECTION_THICKNESS + 1, w + CONNECTION_THICKNESS * 2 - 1, h + CONNECTION_THICKNESS * 2 - 1));
          addPrintQueue(new PrintQueue(getPenColor()));
        }

        addPrintQueue(new PrintQueue(DRAWRECT, fromX - CONNECTION_THICKNESS, fromY - CONNECTION_THICKNESS, w + CONNECTION_THICKNESS * 2, h + CONNECTION_THICKNESS * 2));
      }
    }
  }

  public void realizeConnectors()
  {
    int size = connectors.size();


    ConnectorNode base = null;
    ConnectorNode check = null;
    Vector<ConnectorNode> candidate = new Vector<>();

    for (int i = 0; i < size - 1; i++)
    {
      base = connector(i);
      if ((base.connect & 12) != 0)
      {

        candidate.setSize(0);
        candidate.addElement(base);

        for (int j = i + 1; j < size; j++)
        {
          check = connector(j);
          if (check.x == base.x && (check.connect & 12) != 0)
          {
            int candidateSize = candidate.size();
            boolean inserted = false;


            for (int k = 0; k < candidateSize; k++)
            {
              ConnectorNode cand = candidate.elementAt(k);
              if (cand.y > check.y)
              {
                candidate.insertElementAt(check, k);
                inserted = true;
                break;
              }
            }

            if (!inserted) candidate.addElement(check);
          }
        }

        int cSize = candidate.size();
        for (int draw = 0; draw < cSize; draw++)
        {
          ConnectorNode baseDraw = candidate.elementAt(draw);
          if ((baseDraw.connect & 8) == 8)
          {
            for (int drawTo = draw + 1; drawTo < cSize; drawTo++)
            {
              ConnectorNode toDraw = candidate.elementAt(drawTo);
              if ((toDraw.connect & 4) == 4)
              {
                baseDraw.connect &= ~8;
                toDraw.connect &= ~4;
                connect(baseDraw, toDraw);
                break;
              }
            }
          }
        }
      }
    }

    base = null;
    check = null;
    candidate.setSize(0);

    for (int i = 0; i < size - 1; i++)
    {
      base = connector(i);
      if ((base.connect & 3) != 0)
      {

        candidate.setSize(0);
        candidate.addElement(base);

        for (int j = i + 1; j < size; j++)
        {
          check = connector(j);
          if (check.y == base.y && (check.connect & 3) != 0)
          {
            int candidateSize = candidate.size();
            boolean inserted = false;


            for (int k = 0; k < candidateSize; k++)
            {
              ConnectorNode cand = candidate.elementAt(k);
              if (cand.x > check.x)
              {
                candidate.insertElementAt(check, k);
                inserted = true;
                break;
              }
            }

            if (!inserted) candidate.addElement(check);
          }
        }

        int cSize = candidate.size();
        for (int draw = 0; draw < cSize; draw++)
        {
          ConnectorNode baseDraw = candidate.elementAt(draw);
          if ((baseDraw.connect & 2) == 2)
          {
            for (int drawTo = draw + 1; drawTo < cSize; drawTo++)
            {
              ConnectorNode toDraw = candidate.elementAt(drawTo);
              if ((toDraw.connect & 1) == 1)
              {
                baseDraw.connect &= ~2;
                toDraw.connect &= ~1;
                connect(baseDraw, toDraw);
                break;
              }
            }
          }
        }
      }
    }


    resetConnectors();
  }

  public ConnectorNode connector(int i)
  {
    try
    {
      return connectors.elementAt(i);
    }
    catch (Exception e)
    {
      log(e);
    }

    return null;
  }

  private static class ConnectorNode
  {
    public int x;
    public int y;
    public int connect;

    @Override
    public String toString()
    {
      return "(" + x + "," + y + ":" + connect + ")";
    }

    public ConnectorNode(int x, int y, int connect)
    {
      this.x = x;
      this.y = y;
      this.connect = connect;
    }
  }

  @Override
  public void setXORMode(Color c)
  {
    addPrintQueue(new PrintQueue(XORMODE, c));
  }

  @Override
  public void setPaintMode()
  {
    addPrintQueue(new PrintQueue(PAINTMODE));
  }

  private final String drawTextEscapeGraphics(String drawLine)
  {
    int x = (int)xpos;
    int y = (int)ypos;

    if (enableGraphics && drawLine != null && drawLine.startsWith(graphicsTag))
    {
      StringTokenizer st = new StringTokenizer(drawLine.substring(5), "");

      String token = null;
      token = st.nextToken();
      if (token == null) token = st.nextToken();

      String[] param = new String[8];
      int[] intParam = new int[8];

      String paramToken = null;
      int paramCounter = 0;
      while (st.hasMoreTokens() && paramCounter < 8)
      {
        paramToken = st.nextToken();
        param[paramCounter] = paramToken;

        if (paramToken != null && paramToken.length() > 0)
        {
          try
          {
            paramToken = paramToken.trim();

            if (paramToken.equals(""))
            {
              intParam[paramCounter] = x;
            }
            else if (paramToken.equals(""))
            {
              intParam[paramCounter] = y;
            }
            else
            {
              char tokenModifier = paramToken.charAt(0);

              switch (tokenModifier)
              {
                case 'c':
                case 'C':
                  intParam[paramCounter] = defaultLeftMargin + alignx + ConvertData.parseInt(paramToken.substring(1).trim()) * printerFontWidth;
                  break;

                case 'r':
                case 'R':
                  intParam[paramCounter] = defaultTopMargin + aligny + (int)((ConvertData.parseInt(paramToken.substring(1).trim()) + 1) * printerFontMetricHeight);
                  break;

                default:
                  intParam[paramCounter] = ConvertData.parseInt(paramToken.trim());
                  break;
              }
            }
          }
          catch (Throwable individualParameter)
          {
            log(individualParameter);
          }
        }

        paramCounter++;
      }

      if (token != null)
      {
        token = token.toUpperCase();

        if (token.equals("CLEARRECT") || token.equals("CLEAR"))
        {
          addPrintQueue(new PrintQueue(CLEARRECT, intParam[0], intParam[1], intParam[2], intParam[3]));
        }
        else if (token.equals("CLIPRECT") || token.equals("CLIP"))
        {
          addPrintQueue(new PrintQueue(CLIPRECT, intParam[0], intParam[1], intParam[2], intParam[3]));
        }
        else if (token.equals("COPYAREA") || token.equals("COPY"))
        {

          addPrintQueue(new PrintQueue(COPYAREA, intParam[0], intParam[1], intParam[2], intParam[3], intParam[4], intParam[5]));
        }
        else if (token.equals("") || token.equals(""))
        {
          addPrintQueue(new PrintQueue(DRAW3DRECT, intParam[0], intParam[1], intParam[2], intParam[3], intParam[4] != 0));
        }
        else if (token.equals("DRAWARC") || token.equals(""))
        {
          addPrintQueue(new PrintQueue(DRAWARC, intParam[0], intParam[1], intParam[2], intParam[3], intParam[4], intParam[5]));
        }
        else if (token.equals("DRAWLINE") || token.equals("LINE"))
        {
          addPrintQueue(new PrintQueue(DRAWLINE, intParam[0], intParam[1], intParam[2], intParam[3]));
        }
        else if (token.equals("DRAWOVAL") || token.equals("OVAL"))
        {
          addPrintQueue(new PrintQueue(DRAWOVAL, intParam[0], intParam[1], intParam[2], intParam[3]));
        }
        else if (token.equals("DRAWRECT") || token.equals("RECT") || token.equals("RECTANGLE"))
        {
          addPrintQueue(new PrintQueue(DRAWRECT, intParam[0], intParam[1], intParam[2], intParam[3]));
        }
        else if (token.equals("DRAWROUNDRECT") || token.equals("ROUNDRECT") || token.equals("ROUNDRECTANGLE"))
        {
          addPrintQueue(new PrintQueue(DRAWROUNDRECT, intParam[0], intParam[1], intParam[2], intParam[3], intParam[4], intParam[5]));
        }
        else if (token.equals("DRAWSTRING") || token.equals("STRING") || token.equals("TEXT"))
        {
          addPrintQueue(new PrintQueue(DRAWSTRING, param[0], intParam[1], intParam[2]));
        }
        else if (token.equals("") || token.equals(""))
        {
          addPrintQueue(new PrintQueue(FILL3DRECT, intParam[0], intParam[1], intParam[2], intParam[3], intParam[4] != 0));
        }
        else if (token.equals("FILLARC"))
        {
          addPrintQueue(new PrintQueue(FILLARC, intParam[0], intParam[1], intParam[2], intParam[3], intParam[4], intParam[5]));
        }
        else if (token.equals("FILLOVAL"))
        {
          addPrintQueue(new PrintQueue(FILLOVAL, intParam[0], intParam[1], intParam[2], intParam[3]));
        }
        else if (token.equals("FILLRECT") || token.equals("FILLRECTANGLE"))
        {
          addPrintQueue(new PrintQueue(FILLRECT, intParam[0], intParam[1], intParam[2], intParam[3]));
        }
        else if (token.equals("FILLROUNDRECT") || token.equals("FILLROUNDRECTANGLE"))
        {
          addPrintQueue(new PrintQueue(FILLROUNDRECT, intParam[0], intParam[1], intParam[2], intParam[3], intParam[4], intParam[5]));
        }
        else if (token.equals("FONT"))
        {
          Font f = Font.decode(param[0]);
          addPrintQueue(new PrintQueue(f));
        }
        else if (token.equals("PAINTMODE") || token.equals("PAINT"))
        {
          setPaintMode();
        }
        else if (token.equals("XORMODE") || token.equals("XOR"))
        {
          setXORMode(ColorProvider.getColor(param[0]));
        }
        else if (token.equals("COLOR"))
        {
          Color color = ColorProvider.getColor(param[0]);
          addPrintQueue(new PrintQueue(color));
        }
        else if (token.equals("TRANSLATE"))
        {
          addPrintQueue(new PrintQueue(TRANSLATE, intParam[0], intParam[1]));
        }
        else if (token.equals("SETLINE"))
        {
        }
        else if (token.equals("DRAWIMAGE") || token.equals("IMAGE"))
        {
          try
          {
            addPrintQueue(new PrintQueue(IMAGE, MediaImage.getImage(param[0]), intParam[1], intParam[2], intParam[3], intParam[4]));
          }
          catch (Exception exception)
          {
            log(exception);
          }
        }
        else
        {
          return drawLine;
        }

        return null;
      }
    }

    return drawLine;
  }

  @Override
  public String command(String command)
  {
    try
    {

      StringTokenizer st = new StringTokenizer(command.trim());
      String name, sx, sy, sz;
      
      if (st.hasMoreTokens())
      {        
        name = st.nextToken().trim().toUpperCase();
        
        if (name.equals("SCALE"))
        {
          sx = null;
          sy = null;
                         
          if (st.hasMoreTokens())
            {
              sx = st.nextToken().trim();  
              if (st.hasMoreTokens())
              {
                sy = st.nextToken().trim();
                addPrintQueue(new PrintQueue(SCALE, (double)Double.valueOf(sx), (double)Double.valueOf(sy), 0));
              }        
            }  
        }
        else if (name.equals("SHEAR"))
        {
          sx = null;
          sy = null;
                   
          if (st.hasMoreTokens())
            {
              sx = st.nextToken().trim();
              if (st.hasMoreTokens())
              {
                sy = st.nextToken().trim();
                addPrintQueue(new PrintQueue(SHEAR, (double)Double.valueOf(sx), (double)Double.valueOf(sy), 0));
              }        
            }         
        }
        else if (name.equals("ROTATE") || name.equals("ROTATE3"))
        {
          sx = null;
          sy = null;
          sz = null;
                   
          if (st.hasMoreTokens())
            {
              sx = st.nextToken().trim();
              if (st.hasMoreTokens())
              {
                sy = st.nextToken().trim();
                if (st.hasMoreTokens())
                {
                    sz = st.nextToken().trim();
                    addPrintQueue(new PrintQueue(ROTATE3, (double)Double.valueOf(sx), (double)Double.valueOf(sy), (double)Double.valueOf(sz)));
                }             
              }
              else
              {
                  addPrintQueue(new PrintQueue(ROTATE, (double)Double.valueOf(sx), 0, 0));
              }
            }         
        }
        else if (name.equals("TRANSFORM"))
        {
            try
            {
                String m0 = st.nextToken().trim();  
                String m1 = st.nextToken().trim();  
                String m2 = st.nextToken().trim();  
                String m3 = st.nextToken().trim();  
                String m4 = st.nextToken().trim();  
                String m5 = st.nextToken().trim();  
            
                addPrintQueue(new PrintQueue(TRANSFORM, (double)Double.valueOf(m0), (double)Double.valueOf(m1), (double)Double.valueOf(m2), (double)Double.valueOf(m3), (double)Double.valueOf(m4), (double)Double.valueOf(m5)));   
            }
            catch (Throwable t)
            {
                log(t);
            }
            
        }
      }
      
      // skip any remaining tokens
      while (st.hasMoreTokens()) st.nextToken();
    }
    catch (Throwable t)
    {
        log(t);
        return t.toString();
    }
    
    return " ";
  }

  public class PrintableDoc implements Doc
  {
    private Printable printable;

    public PrintableDoc(Printable printable)
    {
      this.printable = printable;
    }

    @Override
    public DocFlavor getDocFlavor()
    {
      return DocFlavor.SERVICE_FORMATTED.PRINTABLE;
    }

    @Override
    public DocAttributeSet getAttributes()
    {
      return null;
    }

    @Override
    public Object getPrintData() throws IOException
    {
      return printable;
    }

    @Override
    public Reader getReaderForText() throws IOException
    {
      return null;
    }

    @Override
    public InputStream getStreamForBytes() throws IOException
    {
      return null;
    }
  }
}
