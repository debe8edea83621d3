/*
 * Draws data series against x inside a plot area that draw() lays out from the panel size and the
 * fonts, on screen through paintComponent and on paper through print(). draw() stores the area's
 * edges in left, right, top and bottom. toScreenX and toScreenY map data values through those
 * edges, so clicks land in the right place only after a paint. A left click runs click(), which
 * measures the distance to each clickable series' first-to-last segment and reports the nearest
 * one to the Graph. The popup's Print item shows a PrintPreview and then prints through this
 * Printable.
 */
package uw.ihme.dismod;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Panel that plots series of points against age for Graph: solid lines, dashed lines or markers
 * by symbol code, a gray band between two series and a legend inside the plot area. A click near
 * an observation segment lists that record through the callback listener, and a right click
 * offers to print the plot through PrintPreview.
 */
public class Plotter extends JPanel implements Printable
{
  /**
   * Creates a plot. The options that Graph leaves off (its false, zero and null arguments) are
   * accepted and draw nothing; the legend always stands inside the plot area, and the y axis runs
   * from 0 to a tenth above the largest value.
   * @param dataX the x values of each series, series i being the points dataX[i][k], dataY[i][k]
   * @param dataY the y values of each series; a null series is skipped
   * @param symbols per series: 8 a marker at each point, 10 a solid line, 12 a dashed line
   * @param fractionDigitsX the most fraction digits in an x axis number
   * @param maxX the right end of the x axis
   * @param minX the left end of the x axis
   * @param labelOffsetY where the y label stands, in pixels from the y axis numbers
   * @param lineWidth the width of lines in pixels
   * @param callbackListener the frame whose display() lists a clicked observation
   * @param callBackIndex {first, end}: series first to end-1 are the clickable observations
   * @param fillGrayIndex {a, b}: the band between series a and b is filled light gray
   */
  public Plotter(double[][] dataX, double[][] dataY, String title, String labelX,
      String labelY, String[] legend, int[] symbols, Color[] colors,
      boolean logScaleX, boolean logScaleY, boolean gridX, boolean gridY,
      boolean showValues, boolean barChart, boolean stacked,
      double referenceX, double referenceY,
      String[] tickLabelsX, String[] tickLabelsY, double[][] errorBars,
      String legendPlacement, int legendInset, int legendColumns,
      int fractionDigitsX, int fractionDigitsY, int minorTicksX, int minorTicksY,
      int marginTop, int marginRight,
      double maxX, double minX, double maxY, double minY,
      Font titleFont, Font labelFont, Font legendFont, Font numberFont,
      int titleOffset, int labelOffsetX, int labelOffsetY, int legendOffset,
      boolean zoomX, boolean zoomY, boolean showCursor, boolean showToolTips,
      boolean boxedLegend,
      double barWidth, boolean barOutline, String footnote,
      int labelRotation, int lineWidth,
      Graph callbackListener,
      int[][] highlightIndex, int[] callBackIndex, int[] fillGrayIndex)
  {
    this.dataX = dataX;
    this.dataY = dataY;
    this.title = title;
    this.labelX = labelX;
    this.labelY = labelY;
    this.legend = legend;
    this.symbols = symbols;
    this.colors = colors;
    this.legendInset = legendInset;
    // setMaximumFractionDigits overrides the single optional digit of the "0.#" pattern. With 1
    // digit, 0.25 prints as 0.2 under DecimalFormat's default half-even rounding, and trailing
    // zeros never show.
    formatX.setMaximumFractionDigits(fractionDigitsX);
    formatY.setMaximumFractionDigits(fractionDigitsY);
    this.maxX = maxX;
    this.minX = minX;
    this.titleFont = titleFont;
    this.labelFont = labelFont;
    this.legendFont = legendFont;
    this.numberFont = numberFont;
    this.labelOffsetY = labelOffsetY;
    // Both strokes are built once and swapped in by drawSymbol. The dashed one repeats 6 pixels
    // drawn and 4 left open, starting with a drawn dash.
    solid = new BasicStroke(lineWidth);
    dashed = new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1f,
        new float[] {6f, 4f}, 0f);
    // A null callBackIndex turns clicking off, and a null fillGrayIndex turns the gray band off;
    // click() and draw() test for both.
    this.callbackListener = callbackListener;
    this.callBackIndex = callBackIndex;
    this.fillGrayIndex = fillGrayIndex;

    // The y axis ends a tenth above the largest value, e.g. 0.11 for a largest value of 0.1.
    for (int i=0; i<dataY.length; i++)
      if (dataY[i] != null)
        for (double y : dataY[i])
          topY = Math.max(topY, 1.1*y);

    // Clicks are hit-tested through toScreenX and toScreenY, which read the plot area that the
    // last draw() stored, so hit testing follows the current panel size.
    addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent evt)
      {
        // The right button belongs to the popup menu.
        if (SwingUtilities.isLeftMouseButton(evt))
          click(evt.getX(), evt.getY());
      }
    });

    JPopupMenu popup = new JPopupMenu();
    JMenuItem printItem = new JMenuItem("Print...");
    printItem.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        printPlot();
      }
    });
    popup.add(printItem);
    // setComponentPopupMenu lets Swing open the menu on the platform's popup trigger,
    // independently of the click handling above.
    setComponentPopupMenu(popup);
  }

  protected void paintComponent(Graphics g)
  {
    // When the panel is opaque, super.paintComponent fills the whole background first, which
    // clears the margins around the white plot area on each repaint.
    super.paintComponent(g);
    draw((Graphics2D) g);
  }

  /**
   * Draws the plot at the panel's size, on the screen and on the printed page alike.
   */
  private void draw(Graphics2D g)
  {
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    FontMetrics titleMetrics = g.getFontMetrics(titleFont);
    FontMetrics labelMetrics = g.getFontMetrics(labelFont);
    FontMetrics numberMetrics = g.getFontMetrics(numberFont);
    // Ticks run from minX in steps of about a fifth of the x range, e.g. 20 for 0 to 100, while y
    // ticks always start at 0.
    double stepX = step(maxX - minX);
    double stepY = step(topY);

    // The left margin holds the rotated y label and the widest y number beside the axis.
    int numberWidth = 0;
    // Uses the same tick values as the y axis loop below, so the margin fits exactly the numbers
    // drawn there.
    for (int i=0; i*stepY <= topY; i++)
      numberWidth = Math.max(numberWidth,
          numberMetrics.stringWidth(formatY.format(i*stepY)));
    // Example: a label ascent of 12, labelOffsetY 0 and a widest number of 30 give left = 5 + 12 +
    // 30 + 4 = 51. Each pixel of positive labelOffsetY moves the axis one pixel left.
    left = 5 + labelMetrics.getAscent() - labelOffsetY + numberWidth + 4;
    // Fixed margins: 20 pixels on the right, the title height plus 10 above, and room for the x
    // numbers, the x label and 8 pixels below.
    right = getWidth() - 20;
    top = titleMetrics.getHeight() + 10;
    bottom = getHeight() - numberMetrics.getHeight() - labelMetrics.getHeight() - 8;

    g.setColor(Color.WHITE);
    // Only the plot area is filled white; the band and the series are drawn after it, and nothing
    // clips them to it.
    g.fillRect(left, top, right - left, bottom - top);

    // The gray band goes first, so the lines stay on top of it.
    if (fillGrayIndex != null)
    {
      // The band walks series a forward and series b backward, so the polygon closes between their
      // ends; with three points each it has six vertices. It only forms a band when both series
      // run in the same x order.
      Polygon band = new Polygon();
      int a = fillGrayIndex[0];
      int b = fillGrayIndex[1];
      for (int k=0; k<dataX[a].length; k++)
        band.addPoint(toScreenX(dataX[a][k]), toScreenY(dataY[a][k]));
      for (int k=dataX[b].length-1; k>=0; k--)
        band.addPoint(toScreenX(dataX[b][k]), toScreenY(dataY[b][k]));
      g.setColor(Color.LIGHT_GRAY);
      g.fill(band);
    }

    // Series are drawn in index order, later ones over earlier ones. colors and symbols are
    // indexed by the same i and need an entry for every series drawn.
    for (int i=0; i<dataX.length; i++)
    {
      // Curves have no x values when the age mesh is empty, and such a series is skipped.
      if (dataX[i] == null || dataY[i] == null)
        continue;
      int[] xs = new int[dataX[i].length];
      int[] ys = new int[dataX[i].length];
      for (int k=0; k<xs.length; k++)
      {
        xs[k] = toScreenX(dataX[i][k]);
        ys[k] = toScreenY(dataY[i][k]);
      }
      g.setColor(colors[i]);
      drawSymbol(g, symbols[i], xs, ys);
    }

    // Axes with their ticks and numbers
    g.setColor(Color.BLACK);
    // The frame is drawn after the series, so line ends at the border sit under it.
    g.drawRect(left, top, right - left, bottom - top);
    g.setFont(numberFont);
    // x ticks start at minX and stop at the last step not past maxX, and each number is centered
    // under its tick.
    for (int i=0; minX + i*stepX <= maxX; i++)
    {
      int x = toScreenX(minX + i*stepX);
      String number = formatX.format(minX + i*stepX);
      g.drawLine(x, bottom, x, bottom + 3);
      g.drawString(number, x - numberMetrics.stringWidth(number)/2,
          bottom + 3 + numberMetrics.getAscent());
    }
    for (int i=0; i*stepY <= topY; i++)
    {
      int y = toScreenY(i*stepY);
      String number = formatY.format(i*stepY);
      g.drawLine(left - 3, y, left, y);
      // Setting the baseline half an ascent below the tick roughly centers the number on it
      // vertically.
      g.drawString(number, left - 4 - numberMetrics.stringWidth(number),
          y + numberMetrics.getAscent()/2);
    }

    // Title over the plot, labelX under the x axis and labelY up the y axis
    g.setFont(titleFont);
    // The title and the x label are centered over the plot area, not over the whole panel.
    g.drawString(title, (left + right - titleMetrics.stringWidth(title))/2,
        titleMetrics.getAscent() + 4);
    g.setFont(labelFont);
    g.drawString(labelX, (left + right - labelMetrics.stringWidth(labelX))/2,
        bottom + 3 + numberMetrics.getHeight() + labelMetrics.getAscent());
    // The transform is saved and restored, so only labelY is drawn rotated. After the turn of -90
    // degrees the text reads upwards from the translated point; starting half its width below the
    // middle centers it on the plot's height.
    AffineTransform transform = g.getTransform();
    // This x works out to 5 plus the label ascent whatever labelOffsetY is, so the label keeps its
    // place and labelOffsetY moves the axis instead.
    g.translate(left - 4 - numberWidth + labelOffsetY,
        (top + bottom + labelMetrics.stringWidth(labelY))/2);
    g.rotate(-Math.PI/2);
    g.drawString(labelY, 0, 0);
    g.setTransform(transform);

    // The legend has one line per distinct name, in the order the names first appear.
    Map<String, Integer> entries = new LinkedHashMap<String, Integer>();
    // Keeps the first series of each name, whose color and symbol then stand for all series of
    // that name. A null name, or a series with null x values, gets no line, and the keys keep
    // first-appearance order.
    for (int i=0; i<legend.length; i++)
      if (legend[i] != null && dataX[i] != null && !entries.containsKey(legend[i]))
        entries.put(legend[i], i);
    FontMetrics legendMetrics = g.getFontMetrics(legendFont);
    int width = 0;
    for (String name : entries.keySet())
      width = Math.max(width, legendMetrics.stringWidth(name));
    int lineHeight = legendMetrics.getHeight();
    // The box sits legendInset pixels in from the plot area's top-left corner. It is 36 pixels
    // wider than the longest name, leaving room for a sample from x + 5 and text from x + 31. It
    // is 6 pixels taller than its lines, e.g. 51 pixels for three 15-pixel lines.
    int x = left + legendInset;
    int y = top + legendInset;
    g.setColor(Color.WHITE);
    g.fillRect(x, y, width + 36, entries.size()*lineHeight + 6);
    g.setColor(Color.BLACK);
    g.drawRect(x, y, width + 36, entries.size()*lineHeight + 6);
    g.setFont(legendFont);
    for (Map.Entry<String, Integer> entry : entries.entrySet())
    {
      // y moves down before drawing, so it is this entry's baseline, and middle, half an ascent
      // above it, is where the sample is drawn.
      y += lineHeight;
      int i = entry.getValue();
      int middle = y - legendMetrics.getAscent()/2;
      g.setColor(colors[i]);
      // A marker is drawn once at the sample's center, while lines get a 20-pixel stretch from x +
      // 5 to x + 25.
      if (symbols[i] == 8)
        drawSymbol(g, 8, new int[] {x + 15}, new int[] {middle});
      else
        drawSymbol(g, symbols[i], new int[] {x + 5, x + 25}, new int[] {middle, middle});
      g.setColor(Color.BLACK);
      g.drawString(entry.getKey(), x + 31, y);
    }
  }

  /**
   * Draws points by symbol code: 8 a marker at each point, 12 a dashed line, else a solid line.
   */
  private void drawSymbol(Graphics2D g, int symbol, int[] xs, int[] ys)
  {
    // Each oval spans 3 pixels either side of the point, so it is centered on it.
    if (symbol == 8)
    {
      for (int k=0; k<xs.length; k++)
        g.fillOval(xs[k] - 3, ys[k] - 3, 7, 7);
      return;
    }
    // The previous stroke is put back, so the frame, ticks and markers drawn later are not dashed
    // or widened.
    Stroke stroke = g.getStroke();
    g.setStroke(symbol == 12 ? dashed : solid);
    g.drawPolyline(xs, ys, xs.length);
    g.setStroke(stroke);
  }

  /**
   * A tick step of 1, 2 or 5 times a power of ten that gives about five ticks over the range,
   * e.g. 20 for the ages 0 to 100.
   */
  private static double step(double range)
  {
    // Example: range 100 gives range/5 = 20, power 10 and ratio 2, which picks 2 and a step of 20.
    // Range 0.011 gives 0.0022, power 0.001 and ratio 2.2, a step of 0.002. Because the ratio lies
    // in [1, 10), the result is 1, 2, 5 or 10 times the power.
    double power = Math.pow(10, Math.floor(Math.log10(range/5)));
    double ratio = range/5/power;
    return power * (ratio < 1.5 ? 1 : ratio < 3.5 ? 2 : ratio < 7.5 ? 5 : 10);
  }

  int toScreenX(double x)
  {
    // Maps minX to left and maxX to right in a straight line; e.g. minX 0, maxX 100, left 50 and
    // right 450 put 25 at 150. Package access lets GraphTest aim its clicks with it.
    return left + (int) Math.round((x - minX)/(maxX - minX)*(right - left));
  }

  int toScreenY(double y)
  {
    // Maps 0 to bottom and topY to top, with screen y growing downwards; e.g. topY 0.011, top 30
    // and bottom 250 put 0.002 at 250 - 40 = 210.
    return bottom - (int) Math.round(y/topY*(bottom - top));
  }

  /**
   * Lists the observation whose segment lies within a few pixels of the click, the nearest one
   * if several do. A click elsewhere does nothing.
   */
  private void click(int x, int y)
  {
    // Without callBackIndex no series is clickable.
    if (callBackIndex == null)
      return;
    int nearest = -1;
    // A series counts as a hit only within 5 pixels. Each closer or equally close series replaces
    // the last one, so on a tie the later index wins.
    double distance = 5;
    for (int i=callBackIndex[0]; i<callBackIndex[1]; i++)
    {
      int end = dataX[i].length - 1;
      // Only the straight segment from a series' first point to its last is measured, so each
      // clickable series needs at least one point.
      double d = Line2D.ptSegDist(toScreenX(dataX[i][0]), toScreenY(dataY[i][0]),
          toScreenX(dataX[i][end]), toScreenY(dataY[i][end]), x, y);
      if (d <= distance)
      {
        distance = d;
        nearest = i;
      }
    }
    // The listener gets the y label and the hit's position among the clickable series: with
    // callBackIndex {4, 10}, a hit on series 6 passes 2.
    if (nearest != -1)
      callbackListener.display(labelY, nearest - callBackIndex[0]);
  }

  /**
   * Previews the plot and prints it unless the user closes the preview.
   */
  private void printPlot()
  {
    // The job's default page both lays out the preview and goes to setPrintable, so the preview
    // shows the page that prints.
    PrinterJob job = PrinterJob.getPrinterJob();
    PageFormat pageFormat = job.defaultPage();
    // The cast requires the panel to sit inside a JFrame, and isCancelled is read as soon as
    // setVisible returns.
    PrintPreview preview = new PrintPreview(
        (JFrame) SwingUtilities.getWindowAncestor(this), this, pageFormat);
    preview.setVisible(true);
    if (preview.isCancelled)
      return;
    try
    {
      job.setPrintable(this, pageFormat);
      // print() runs without a print dialog, on the job's current printer, and a PrinterException
      // only shows the message below.
      job.print();
    }
    catch (PrinterException ex)
    {
      JOptionPane.showMessageDialog(this, "Error in printing", "Printing Error",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Prints the plot as laid out on the screen on page 0, scaled into the imageable area.
   */
  public int print(Graphics g, PageFormat pageFormat, int page)
  {
    // Only page 0 exists, so the print system stops asking after it.
    if (page > 0)
      return NO_SUCH_PAGE;
    Graphics2D g2 = (Graphics2D) g;
    // The smaller ratio keeps the aspect: a 600 by 400 panel on a 468 by 648 area scales by 0.78,
    // leaving space below. draw() still lays out in panel units, so the page matches the screen.
    double scale = Math.min(pageFormat.getImageableWidth()/getWidth(),
        pageFormat.getImageableHeight()/getHeight());
    g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
    g2.scale(scale, scale);
    draw(g2);
    return PAGE_EXISTS;
  }

  private double[][] dataX;
  private double[][] dataY;
  private String title;
  private String labelX;
  private String labelY;
  private String[] legend;
  private int[] symbols;
  private Color[] colors;
  private int legendInset;
  /**
   * Both patterns always show at least one integer digit, and the constructor sets their fraction
   * digit limits.
   */
  private DecimalFormat formatX = new DecimalFormat("0.#");
  private DecimalFormat formatY = new DecimalFormat("0.#");
  private double maxX;
  private double minX;
  private Font titleFont;
  private Font labelFont;
  private Font legendFont;
  private Font numberFont;
  private int labelOffsetY;
  private Stroke solid;
  private Stroke dashed;
  private Graph callbackListener;
  private int[] callBackIndex;
  private int[] fillGrayIndex;

  /** The top of the y axis, which starts at 0 */
  private double topY;
  /** The plot area in pixels, as last laid out by draw() */
  private int left;
  private int right;
  private int top;
  private int bottom;
}
