package uw.ihme.dismod;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 *  <p>A class for previewing pages to be sent to a printer. It
 * displays a rectangle for the page format, with the desired printed 
 * page inside it.  Buttons are provided at the bottom to establish
 * whether or not the document is to be actually sent to the printer.
 * To prevent the caller from having to keep track of whether the
 * user wants to really print the document, the field <code>isCancelled</code>
 is false if the user chose to print it.</p>
 */
public class PrintPreview extends JDialog
{
   //  The printer and the format for page parameters
   private Printable printer;
   private PageFormat pageFormat;

   /**
    * Creates a new <code>PrintPreview</code> instance that
    * allows the user to preview the print-out and then print it
    or not.
    * @param parent the parent of this dialog box, usually a JFrame
    * @param printer the Printable object that prints the page
    * @param pageFormat the PageFormat object that describes the position
    * and size of the page on the paper
    */
   public PrintPreview(JFrame parent, Printable printer, PageFormat pageFormat)
   {
      // Modal, so setVisible(true) blocks until a button or the window close disposes the dialog,
      // and the caller then reads isCancelled.
      super(parent, "Print Preview", true);

      //  Register the handler that closes the dialog box
      initComponents();

      //  Save the printer and its format for later printing, if necessary
      this.printer = printer;
      this.pageFormat = pageFormat;

      //  Stack the page and the buttons along the Y-axis
      Container contentPane = getContentPane();
      contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

      //  Create a panel for painting a scaled-down page image
      JPanel thePage = new PrintPreviewPanel();

      //  Keep the ratio of the panel size to the actual page size
      int width = 500;
      // Keeps the page aspect ratio. For example, a 612 x 792 point page gives a 500 x 647 panel.
      int height = (int)(width * (pageFormat.getHeight() / pageFormat.getWidth()));
      thePage.setPreferredSize(new Dimension(width, height));
      contentPane.add(thePage);

      //  Create a box in which the actual buttons are stacked horizontally
      JButton printButton = new JButton("Print");
      JButton closeButton = new JButton("Close");
      printButton.addActionListener(new PagePrinter(true));
      closeButton.addActionListener(new PagePrinter(false));
      JPanel buttonPanel = new JPanel();
      buttonPanel.add(printButton);
      buttonPanel.add(closeButton);
      buttonPanel.setAlignmentX(RIGHT_ALIGNMENT); //  Align the box to the right of the dialog box
      contentPane.add(buttonPanel);

      //  Position the dialog box over the parent
      Point windowCorner = parent.getLocationOnScreen();
      setLocation(windowCorner.x + 50, windowCorner.y + 30);
      // This pack sizes the dialog with the page and buttons. The earlier pack in initComponents
      // ran before they were added.
      pack();
   }

   /**
    *  Registers the window-closing handler and packs the dialog box.
    */
   private void initComponents()
   {
      addWindowListener(new WindowAdapter()
         {
            //  Closing the window cancels the printing
            public void windowClosing(WindowEvent evt)
            {
               closeDialog(evt);
            }
         });
      // Runs before any content is added.
      pack();
   }

   /**
    * Closes the dialog box after the window close option has been
    chosen. The parameter is not currently used.
    *@param evt the window's closing event
    */
   private void closeDialog(WindowEvent evt)
   {
      // Closing the window counts as a cancel.
      isCancelled = true;
      setVisible(false);
      dispose();
   }

   /*** This is a panel that contains a nearly scale view of the page. The scaling is
    done with the coordinate axes, so that the printer does not have to be given any
    special instructions as to how to scale the drawing. The clip area is displayed
    as well.
    */
   private class PrintPreviewPanel extends JPanel
   {
      /**
       *  Paints the panel with a nearly scaled representation of the page.
       *@param gc the graphics context
       */
      public void paintComponent(Graphics gc)
      {
         super.paintComponent(gc);
         Graphics2D gc2D = (Graphics2D)gc;

         //  Reduce or enlarge pageFormat to fit inside the panel
         double px = pageFormat.getWidth();
         double py = pageFormat.getHeight();
         // One pixel less so the page outline's right and bottom edges stay inside the panel.
         double sx = getWidth() - 1;
         double sy = getHeight() - 1;
         double scale;
         double xOff;
         double yOff;

         //  Reduce/enlarge to fit the width or height, whichever limits the allowance
         if ((px / py) < (sx / sy)) //  Fit the height, since the page is proportionately taller than the image panel
         {
            scale = sy / py;
            xOff = 0.5 * (sx - scale * px); //  Set aside horizontal offset
            yOff = 0.0; //  Indicate the vertical offset
         }
         else //  Page is proportionately wider than image panel, so fit the width
         {
            scale = sx / px;
            xOff = 0.0;
            yOff = 0.5 * (sy - scale * py);
         }
         // Translate comes before scale, so the offsets stay in panel pixels rather than page
         // units.
         gc2D.translate((float)xOff, (float)yOff);
         gc2D.scale((float)scale, (float)scale);

         //  A white sheet of paper with an edge to clip against
         Rectangle2D pageArea = new Rectangle2D.Double(0, 0, px, py);
         gc2D.setPaint(Color.white);
         gc2D.fill(pageArea);
         gc2D.setPaint(Color.black);
         gc2D.draw(pageArea);

         //  Display a dashed line representing the clip area
         Stroke oldStroke = gc2D.getStroke();
         Rectangle2D printArea = new Rectangle2D.Double(pageFormat.getImageableX()
            , pageFormat.getImageableY(), pageFormat.getImageableWidth(),
            pageFormat.getImageableHeight());
         gc2D.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT
            , BasicStroke.JOIN_BEVEL, 1f, dash, 0f));
         gc2D.draw(printArea);
         // The old stroke is restored so the printer does not draw with the dash.
         gc2D.setStroke(oldStroke);
         // The clip is set after the outline is drawn, so the dashed border stays fully visible
         // while printer output is kept to the imageable area.
         gc2D.setClip(printArea);

         //  Render the first page into the preview
         try
         {
            // Only page 0 is previewed. The graphics are already scaled, so the printer draws in
            // page units.
            printer.print(gc2D, pageFormat, 0);
         }
         catch (PrinterException ex)
         {
            //  Reported once: closing the message repaints the panel, which fails again
            if (!isFailed)
            {
               isFailed = true;
               JOptionPane.showMessageDialog(null, "Error in printing", "Printing Error", JOptionPane.ERROR_MESSAGE);
            }
         }
      }

      //  Whether printing into the preview has failed
      private boolean isFailed = false;

      //  Printing viewing clip paramters
      final float[] dash = {4.0f, 4.0f};
   }

   /**
    *  PagePrinter records whether the document is to be printed, according to isCancelled.
    */
   private class PagePrinter implements ActionListener
   {
      /**
       * Creates a new <code>PagePrinter</code> instance.
       * @param isPrint true if we want to actually print the document
       */
      public PagePrinter(boolean isPrint)
      {
         this.isPrint = isPrint;
      }

      /**
       * Records whether the document is to be printed and closes the
       * dialog box.
       * @param e not used in this class
       */
      public void actionPerformed(ActionEvent e)
      {
         // The dialog itself never prints. Print leaves isCancelled false and Close sets it true
         // for the caller to check.
         isCancelled = !isPrint;
         setVisible(false);
         dispose();
      }
      private boolean isPrint;
   }

   /**
    * Contains the response of the user as to whether the print job should be
    really printed.
    */
   protected boolean isCancelled = false;
}
