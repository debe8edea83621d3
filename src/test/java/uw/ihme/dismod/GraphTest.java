/*
 * Runs Graph.main once for all tests and keeps the Graph frame and its first cell, the prevalence
 * plot, in static fields the tests share. The tests check the cells, click the plot with a Robot
 * and read the record dialog that opens, and read curves from private Plotter fields by
 * reflection. They also print into an image and drive PrintPreview's buttons. The Robot moves the
 * real mouse, so the tests need a screen, and the plot is painted before clicking since toScreenX
 * and toScreenY read the last laid-out area.
 */
package uw.ihme.dismod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Graph job as a user starts it, and printing a plot through PrintPreview.
 */
public class GraphTest
{
  private static Graph graph;
  private static Plotter prevalence;

  @BeforeClass
  public static void start() throws Exception
  {
    Graph.main(new String[0]);
    // The empty task waits until events queued ahead of it, such as any that main posted, have
    // run, so the frames exist when they are searched.
    SwingUtilities.invokeAndWait(() -> {});
    for (Frame frame : Frame.getFrames())
      if (frame instanceof Graph)
        graph = (Graph) frame;
    // Component 0 of the content pane is taken as the prevalence plot, which the clicks and prints
    // below use.
    prevalence = (Plotter) graph.getContentPane().getComponent(0);
  }

  @AfterClass
  public static void close()
  {
    // Disposes every window, including record dialogs and previews the tests leave open.
    for (Window window : Window.getWindows())
      window.dispose();
  }

  @Test
  public void showsSixCellsAndListsAClickedObservation() throws Exception
  {
    Container cells = graph.getContentPane();
    assertEquals(6, cells.getComponentCount());
    // Cell 4 is a panel holding only a message label, while the other five are plots.
    for (int i : new int[] {0, 1, 2, 3, 5})
      assertTrue(cells.getComponent(i) instanceof Plotter);
    JLabel label = (JLabel) ((JPanel) cells.getComponent(4)).getComponent(0);
    assertEquals("duration data are not available.", label.getText());

    // Lay the plot out, then click away from the observations and on the first one, ages 0 to 19
    // at 2 per 1000.
    SwingUtilities.invokeAndWait(() ->
        prevalence.paintImmediately(prevalence.getVisibleRect()));
    // A point far from every observation segment must open no dialog, so recordTable() finds none.
    click(50, 0.05);
    assertNull(recordTable());
    // Age 15 at 0.002 lies on the flat segment of the first observation, within the 5-pixel reach
    // of click().
    click(15, 0.002);
    JTable record = recordTable();
    assertNotNull(record);

    String weights = null;
    for (int row=0; row<record.getRowCount(); row++)
    {
      Object key = record.getValueAt(row, 0);
      if (key.equals("data_type"))
        assertEquals("prevalence data", record.getValueAt(row, 1));
      else if (key.equals("value"))
        assertEquals(2.0, record.getValueAt(row, 1));
      else if (key.equals("age_weights"))
      {
        weights = (String) record.getValueAt(row, 1);
        // Two lines of weights
        assertEquals(36, record.getRowHeight(row));
      }
    }
    // The weights keep their line break, which is why the row is tall enough for two lines.
    assertEquals("0.2,  0.3\n0.5", weights);
  }

  @Test
  public void plotsEachCurveUnderItsOwnName() throws Exception
  {
    // Incidence, with observations, has no MCMC mean, and case fatality, without, no median. The
    // upper UI at age 50 is 0.0072 and 0.036.
    assertEquals(0.0072, curve(3, "Upper_UI")[50], 0);
    assertEquals(0.036, curve(2, "Upper_UI")[50], 0);
  }

  @Test
  public void printsThePlotOnPageZeroOnly() throws Exception
  {
    // A default PageFormat is a Letter page with one-inch margins, so the image is 612 by 792 and
    // the imageable area starts at 72, 72.
    PageFormat page = new PageFormat();
    BufferedImage image = new BufferedImage((int) page.getWidth(), (int) page.getHeight(),
        BufferedImage.TYPE_INT_RGB);
    int[] results = new int[2];
    // Both calls run on the event thread, so draw() does not race a repaint over the plot area
    // fields it rewrites.
    SwingUtilities.invokeAndWait(() ->
    {
      results[0] = prevalence.print(image.createGraphics(), page, 0);
      results[1] = prevalence.print(image.createGraphics(), page, 1);
    });
    assertEquals(Printable.PAGE_EXISTS, results[0]);
    assertEquals(Printable.NO_SUCH_PAGE, results[1]);

    // The green observations are drawn, and nothing outside the imageable area.
    boolean green = false;
    // A TYPE_INT_RGB image starts black, so any non-zero pixel outside the imageable area would
    // mean drawing there. Inside, a single pure green pixel is enough.
    for (int x=0; x<image.getWidth(); x++)
      for (int y=0; y<image.getHeight(); y++)
      {
        boolean inside = x >= page.getImageableX() && y >= page.getImageableY()
            && x <= page.getImageableX() + page.getImageableWidth()
            && y <= page.getImageableY() + page.getImageableHeight();
        if (!inside)
          assertEquals(0, image.getRGB(x, y) & 0xffffff);
        else if (new Color(image.getRGB(x, y)).equals(Color.GREEN))
          green = true;
      }
    assertTrue(green);
  }

  @Test
  public void previewRecordsPrintOrCancel() throws Exception
  {
    // The previews are built but never shown, so the clicks and the close event all run at once on
    // the event thread without waiting for a user.
    boolean[] cancelled = new boolean[3];
    SwingUtilities.invokeAndWait(() ->
    {
      PrintPreview preview = preview();
      ((AbstractButton) TableTest.find(preview, AbstractButton.class, "Print")).doClick();
      cancelled[0] = preview.isCancelled;
      preview = preview();
      ((AbstractButton) TableTest.find(preview, AbstractButton.class, "Close")).doClick();
      cancelled[1] = preview.isCancelled;
      preview = preview();
      // WINDOW_CLOSING is the event a window's close button sends, and it must count as
      // cancelling.
      preview.dispatchEvent(new WindowEvent(preview, WindowEvent.WINDOW_CLOSING));
      cancelled[2] = preview.isCancelled;
    });
    assertFalse(cancelled[0]);
    assertTrue(cancelled[1]);
    assertTrue(cancelled[2]);
  }

  @Test
  public void previewReportsAFailingPrintOnce() throws Exception
  {
    Printable failing = (g, format, page) ->
    {
      throw new PrinterException();
    };
    // invokeLater leaves the test thread free to poll the windows while the preview is showing and
    // rendering the failing Printable.
    SwingUtilities.invokeLater(() -> new PrintPreview(graph, failing, new PageFormat()).setVisible(true));
    // Each error message that shows is closed, which repaints the preview.
    int errors = 0;
    // Polls 30 times at 100 ms intervals, about three seconds, and disposes each error dialog,
    // whose closing repaints the preview; exactly one dialog may appear.
    for (int i=0; i<30; i++)
    {
      Thread.sleep(100);
      for (Window window : Window.getWindows())
        if (window instanceof JDialog && window.isVisible()
            && ((JDialog) window).getTitle().equals("Printing Error"))
        {
          errors++;
          SwingUtilities.invokeAndWait(() -> window.dispose());
        }
    }
    assertEquals(1, errors);
    // Leftover previews are disposed on the event thread, so later tests do not see them.
    for (Window window : Window.getWindows())
      if (window instanceof PrintPreview)
        SwingUtilities.invokeAndWait(() -> window.dispose());
  }

  private static PrintPreview preview()
  {
    return new PrintPreview(graph, prevalence, new PageFormat());
  }

  /** The values of the named curve in a cell's plot */
  private static double[] curve(int cell, String name) throws Exception
  {
    Plotter plotter = (Plotter) graph.getContentPane().getComponent(cell);
    Field legend = Plotter.class.getDeclaredField("legend");
    Field dataY = Plotter.class.getDeclaredField("dataY");
    legend.setAccessible(true);
    dataY.setAccessible(true);
    // Takes the first series with that name; a missing name gives index -1 and an exception.
    return ((double[][]) dataY.get(plotter))[Arrays.asList((String[]) legend.get(plotter)).indexOf(name)];
  }

  /** Clicks the prevalence plot with a real mouse at an age and a value. */
  private static void click(double age, double value) throws Exception
  {
    Point corner = prevalence.getLocationOnScreen();
    Robot robot = new Robot();
    // The screen position is the panel's corner plus the plot coordinates of the data point.
    robot.mouseMove(corner.x + prevalence.toScreenX(age), corner.y + prevalence.toScreenY(value));
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    // waitForIdle, a pause and waitForIdle again give the click's dialog time to open before the
    // test looks for it.
    robot.waitForIdle();
    Thread.sleep(300);
    robot.waitForIdle();
  }

  /** The table of the record dialog, if it is showing */
  private static JTable recordTable()
  {
    // The first visible dialog is taken as the record dialog, and its first component as the
    // scroll pane holding the table.
    for (Window window : Window.getWindows())
      if (window instanceof JDialog && window.isVisible())
        return (JTable) ((JScrollPane) ((JDialog) window).getContentPane().getComponent(0))
            .getViewport().getView();
    return null;
  }
}
