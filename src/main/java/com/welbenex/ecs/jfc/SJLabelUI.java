/*
 * Paints a label whose text wraps onto several lines within the label's width. paint builds a
 * one-line view from the insets and font size. layoutIt then breaks the text into lines at spaces,
 * or mid-word when a single word is too wide, records each line's pixel width, and shifts the icon
 * and text rectangles for the vertical alignment. paint draws the icon, then each line one font
 * size below the previous one, offset for right or centre alignment, and underlines the mnemonic
 * only on the first line that contains it. Layout and paint share static rectangles and an Insets
 * object that each paint call overwrites.
 */
package com.welbenex.ecs.jfc;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicLabelUI;

class SJLabelUI extends BasicLabelUI
{
    /**
     * Runs the multi-line layout only for its effect on the three rectangles and returns the text
     * unchanged; the wrapped lines are discarded.
     */
    protected String layoutCL(SJLabel label, FontMetrics fontMetrics, String text, Icon icon, Rectangle viewR, Rectangle iconR, Rectangle textR)
    {
        layoutIt(label, fontMetrics, text, icon, viewR, iconR, textR);
        return text;
    }

    /**
     * Returns the wrapped lines with their measured widths in display order. Positioning treats
     * the text as one line whose height is the font size. Only at the end are textR.height and
     * viewR.height multiplied by the line count, so the caller's viewR is changed too. With null
     * or empty text the vector is empty, so both heights end up zero.
     */
    protected Vector<TextAndWidth> layoutIt(SJLabel label, FontMetrics fontMetrics, String text, Icon icon, Rectangle viewR, Rectangle iconR, Rectangle textR)
    {
        int hAlign = label.getHorizontalAlignment();
        int hTextPos = label.getHorizontalTextPosition();
        boolean justification = false;
        // With a parent that is not an LLabel, or with no parent, justification stays off, because
        // any throwable from the cast or the call is swallowed.
        try { justification = ((LLabel)label.getParent()).isJustified(); } catch(Throwable e){}
        switch(hAlign)
        {
            case javax.swing.SwingConstants.LEADING: hAlign = javax.swing.SwingConstants.LEFT; break;
            case javax.swing.SwingConstants.TRAILING: hAlign = javax.swing.SwingConstants.RIGHT; break;
            default: break;
        }
        switch(hTextPos)
        {
            case javax.swing.SwingConstants.LEADING: hTextPos = javax.swing.SwingConstants.LEFT; break;
            case javax.swing.SwingConstants.TRAILING: hTextPos = javax.swing.SwingConstants.RIGHT; break;
            default: break;
        }

        if (icon != null) {
            iconR.width = icon.getIconWidth();
            iconR.height = icon.getIconHeight();
        }
        else
            iconR.height = iconR.width = 0;

        boolean textIsEmpty = (text==null || text.equals(""));

        if (textIsEmpty) {
            textR.height = textR.width = 0;
            text = "";
        }
        else {
            textR.width = 0;
            // This is one line's height, the font's point size; it becomes the whole block's
            // height only after wrapping.
            textR.height = label.getFont().getSize();
        }

        // layout the text and icon
        int gap = (textIsEmpty || icon == null) ? 0 : label.getIconTextGap();
        int horizontalTextPosition = label.getHorizontalTextPosition();
        int verticalTextPosition = label.getVerticalTextPosition();

        Vector<TextAndWidth> v = new Vector<TextAndWidth>();

        if (!textIsEmpty) {
            int textWidth = 0;
            int availTextWidth;
            // With the text centred horizontally the icon sits above or below it, so the full view
            // width is available; otherwise the icon width and the gap are subtracted.
            if (horizontalTextPosition == javax.swing.SwingConstants.CENTER) {
                availTextWidth = viewR.width;
            } else {
                availTextWidth = viewR.width - (iconR.width + gap);
            }

            int usedTextWidth = 0;
            String indi = null;
            String group = text;

            // lineSeparate: Fit maximum amount of characters
            if (availTextWidth <= 0)
                availTextWidth = 1;
  
            // Each pass takes the remaining text, shortens it to the longest prefix that fits,
            // records it as a line and cuts it off group, until group is used up. The available
            // width is at least 1, so even a very narrow view still yields lines. Example: in "one
            // two three", where only "one two" fits, the lines are "one two" and then, with its
            // leading space dropped, "three".
            while (true) {
                indi = group;

                // shorten the line until it fits or is a single character
                while (true) {
                    // skip a leading space of the group of words
                    if ((indi.length() > 0 && indi.charAt(0) == ' ') && (v.size() > 0)) {
                        // The space is dropped from group as well, so the cut below and the
                        // remaining text stay in step; the first line keeps any leading space.
                        indi = indi.substring(1);
                        group = group.substring(1);
                    }

                    if (justification)
                        indi = indi.trim();

                    usedTextWidth = SwingUtilities.computeStringWidth(fontMetrics,indi);
                    // A single character is accepted even when it is wider than the available
                    // width, so each pass consumes at least one character and the outer loop ends.
                    if (indi.length() <= 1 || usedTextWidth <= availTextWidth)
                        break;

                    // Cutting at the last space keeps words whole; when the only space is at the
                    // start, or there is none, one character is dropped at a time, which splits
                    // the word.
                    int index = indi.lastIndexOf(' ');
                    if (index > 0)
                        indi = indi.substring(0,index);
                    else
                        indi = indi.substring(0,indi.length()-1);
                }
    
                // The widest line becomes textR.width.
                if (usedTextWidth > textWidth)
                    textWidth = usedTextWidth;
                // An empty candidate, such as a remainder that trim reduced to nothing, ends
                // wrapping without adding a line.
                if (indi.length() <= 0)
                    group = null;
                else {
                    // The remainder is cut where the candidate ends within the group, which allows
                    // for leading spaces that trim removed with justification on.
                    group = group.substring(group.indexOf(indi) + indi.length());
                    v.addElement(new TextAndWidth(indi,usedTextWidth));
                    if (group.length() == 0)
                        group = null;
                }
  
                if (group == null) {
                    textR.width = textWidth;
                    break;
                }
            }
        }

        // Placement beside the icon uses the one-line height. For TOP and BOTTOM the text edge
        // lines up with the icon's edge, or the text sits a gap above or below the icon when
        // centred horizontally. CENTER centres one line on the icon.
        if (verticalTextPosition == javax.swing.SwingConstants.TOP) {
            if (horizontalTextPosition != javax.swing.SwingConstants.CENTER) {
                textR.y = 0;
            } else {
                textR.y = -(textR.height + gap);
            }
        } else if (verticalTextPosition == javax.swing.SwingConstants.CENTER) {
            textR.y = iconR.height/2 - textR.height/2;
        } else { // (verticalTextPosition == BOTTOM)
            if (horizontalTextPosition != javax.swing.SwingConstants.CENTER) {
                textR.y = iconR.height-textR.height;
            } else {
                textR.y = (iconR.height + gap);
            }
        }

        // labelR is the combined icon and text Rect.
        int labelY = Math.min(iconR.y, textR.y);
        // labelY and labelHeight cover the icon and one line; the alignment below multiplies this
        // height by the number of lines.
        int labelHeight = Math.max(iconR.y + iconR.height, textR.y + textR.height) - labelY;

        // dx and dy shift iconR and textR into place; dx stays zero.
        int dx = 0;
        int dy = 0;

        int verticalAlignment = label.getVerticalAlignment();
        int useHeight = viewR.height;
        int totalLabelHeight = labelHeight * v.size();

        if (verticalAlignment == javax.swing.SwingConstants.TOP)
             dy = viewR.y - labelY;
        else if (verticalAlignment == javax.swing.SwingConstants.CENTER) {
             // Example: view y 0, height 20, labelY 0, labelHeight 12 and three lines give a total
             // of 36, so dy = 0 + (10 - 18) = -8, and the block overhangs the view by 8 above and
             // below.
             dy = viewR.y + ((useHeight / 2) - (labelY + ((totalLabelHeight) / 2)));
        } else {
             // Any other alignment, BOTTOM in practice, puts the end of the whole block at the
             // bottom of the view.
             dy = viewR.y + (useHeight - (labelY + (totalLabelHeight)));
        }

        // Scaling comes after dy is computed, so the offsets above use the one-line heights.
        textR.height *= v.size();
        viewR.height *= v.size();

        textR.x += dx;
        textR.y += dy;

        iconR.x += dx;
        iconR.y += dy;

        return v;
    }

    protected void paintEnabledText(JLabel l, Graphics g, String s, int textX, int textY, int mnemProp) 
    {
        g.setColor(l.getForeground());
        BasicGraphicsUtils.drawString(g,s,mnemProp,textX,textY);
    }

    /**
     * Gives an embossed look: the text is drawn in a lighter shade of the background, then again
     * one pixel right and down in a darker shade.
     */
    protected void paintDisabledText(JLabel l, Graphics g, String s, int textX, int textY, int mnemProp) 
    {
        Color background = l.getBackground();
        g.setColor(background.brighter());
        BasicGraphicsUtils.drawString(g, s, mnemProp, textX, textY);
        g.setColor(background.darker());
        BasicGraphicsUtils.drawString(g, s, mnemProp, textX+1, textY+1);
    }

    /**
     * Shared by every instance and overwritten on each paint call, so they hold only the layout of
     * the label being painted now.
     */
    private static Rectangle paintIconR = new Rectangle();
    private static Rectangle paintTextR = new Rectangle();
    private static Rectangle paintViewR = new Rectangle();
    private static Insets paintViewInsets = new Insets(0, 0, 0, 0);

    @Override
    public void paint(Graphics g, JComponent c) 
    {
        try
        {
          // Any exception, including a failed cast for a component that is not an SJLabel, is
          // swallowed and ends painting silently.
          SJLabel label = (SJLabel)c;
          String text = label.getText();
          Icon icon = label.isEnabled() ? label.getIcon() : label.getDisabledIcon();

          if ((icon == null) && (text == null))
              return;

          FontMetrics fm = g.getFontMetrics();
          // Refills the shared Insets object rather than allocating a new one on each paint.
          paintViewInsets = c.getInsets(paintViewInsets);

          paintViewR.x = paintViewInsets.left;
          paintViewR.y = paintViewInsets.top;
          paintViewR.width = c.getWidth() - (paintViewInsets.left + paintViewInsets.right);
          // The view is one line tall, the font size minus the vertical insets; layoutIt
          // multiplies it by the line count.
          paintViewR.height = g.getFont().getSize() - (paintViewInsets.top + paintViewInsets.bottom);

          // Both rectangles are zeroed because layoutIt adds its offsets to their existing x and
          // y.
          paintIconR.height = paintIconR.width = paintIconR.x = paintIconR.y = 0;
          paintTextR.height = paintTextR.width = paintTextR.x = paintTextR.y = 0;

          Vector<TextAndWidth> textVector = layoutIt(label, fm, text, icon, paintViewR, paintIconR, paintTextR);

          // Paint the icon at its laid-out location
          if (icon != null) 
              icon.paintIcon(c, g, paintIconR.x, paintIconR.y);
    
          // Paint the text lines at their laid-out location
    
          if (textVector == null)
              return;
    
          int ascent = fm.getAscent();
          int height = g.getFont().getSize();
          int textX = paintTextR.x;
          // The first baseline is the top of the text block plus the font ascent.
          int textY = paintTextR.y + ascent;
          int offsetX = 0;

          // each line is offset according to the horizontal alignment
          int align = label.getHorizontalAlignment();
          int masterWidth = paintViewR.width;

          // Both cases of the mnemonic are kept, so a line that contains either form counts as the
          // line that got the underline.
          int upperMnemonic = label.getDisplayedMnemonic();
          int lowerMnemonic = upperMnemonic;
          upperMnemonic = Character.toUpperCase((char)upperMnemonic);
          lowerMnemonic = Character.toLowerCase((char)lowerMnemonic);
    
          if(label.isEnabled())
          {
              int size = textVector.size();
              for(int i=0;i<size;i++)
              {
                  TextAndWidth taw = textVector.elementAt(i);
                  String elem = taw.getText();
                  offsetX = 0;
                  // RIGHT puts the line's end at masterWidth minus the right inset. CENTER splits
                  // the slack evenly, so masterWidth 100 and width 40 give 30. Any other value
                  // leaves the line at the left, including LEADING and TRAILING, which are not
                  // normalised here.
                  if (align == javax.swing.SwingConstants.RIGHT)
                      offsetX = masterWidth - taw.getWidth()-paintViewInsets.right;
                  else if (align == javax.swing.SwingConstants.CENTER)
                      offsetX = (masterWidth - taw.getWidth()) / 2;

                  // Lines are one font size apart, raised by one pixel. The mnemonic is passed
                  // until a line contains it in either case; it is then set to 0, so later lines
                  // get no underline.
                  paintEnabledText(label, g, elem, textX+offsetX, textY+(i*height)-1, upperMnemonic);
                  if (elem.indexOf(upperMnemonic) >= 0)
                      upperMnemonic = 0;
                  else
                  {
                      if (elem.indexOf(lowerMnemonic) >= 0)
                          upperMnemonic = 0;
                  }
              }
          }
          else
          {
              int size = textVector.size();
              for(int i=0;i<size;i++)
              {
                  TextAndWidth taw = textVector.elementAt(i);
                  String elem = taw.getText();
                  offsetX = 0;
                  if (align == javax.swing.SwingConstants.RIGHT)
                      offsetX = masterWidth - taw.getWidth()-paintViewInsets.right;
                  else if (align == javax.swing.SwingConstants.CENTER)
                      offsetX = (masterWidth - taw.getWidth()) / 2;

                  // Same placement and mnemonic handling as the enabled branch, but drawn through
                  // paintDisabledText.
                  paintDisabledText(label, g, elem, textX+offsetX, textY+(i*height)-1, upperMnemonic);
                  if (elem.indexOf(upperMnemonic) >= 0)
                      upperMnemonic = 0;
                  else
                  {
                      if (elem.indexOf(lowerMnemonic) >= 0)
                          upperMnemonic = 0;
                  }
              }
          }
        } catch (Exception e) { }

    }

}
