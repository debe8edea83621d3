package uw.ihme.dismod;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.stringtree.json.JSONReader;

/**
 * Frame that lays out six plots, one per data_type, from a JSON resource. Clicking an observation
 * opens a dialog listing that record's fields.
 */
public class Graph extends JFrame
{
  //  A dialog with a JScrollPane to hold the JTable
  private JDialog dialog;
  private JScrollPane scrollPane;
  //  A table to display a collection of objects
  private JTable  table;
  
  /** JSON string with generated model and age_curve values */
  private String json;
  /** ArrayList containing the data columns and their values. */
  private ArrayList dataList;
  
  public static void main(String[] args)
  {
    try
    {
      // All setup runs on the event dispatch thread, so the catch below only sees errors from
      // scheduling, not from the steps inside run().
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          Graph app = new Graph();
          // Order matters: initComponents() sets a null layout that parse() replaces with the
          // grid, and read() must fill json before parse() uses it.
          app.initComponents();
          app.read();
          app.parse();
        }
      });
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Reads in the JSON string from a resource text file.
   */
  private void read()
  {
    // The absolute path is resolved from the classpath root.
    InputStream in = getClass().getResourceAsStream("/uw/ihme/dismod/15.json");
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    int count;
    byte[] bytes = new byte[4096];

    // The stream is closed when the reading ends, whether or not it fails.
    try (in)
    {
      while ((count=in.read(bytes))!=-1)
      {
        // The bytes are decoded all at once with the platform default charset, so no character
        // is split between chunks.
        buffer.write(bytes,0,count);
      }
      // json is assigned only after the whole stream is read; on IOException it stays null.
      json = buffer.toString();
    }
    catch (IOException e)
    {
    }
  }
  
  /**
   * Parse the JSON string and extract the model and age_curve values. 
   * Plot the generated age_curve data against the Age column of the data set.
   */
  private void parse()
  {
    // One cell per plot, filled in loop order: prevalence, remission and case fatality on top,
    // then incidence, duration and all-cause mortality.
    getContentPane().setLayout(new GridLayout(2,3));

    // Get the list of columns and their values from the JSON string 
    HashMap dataMap = (HashMap) new JSONReader().read(json);
    // JSONReader yields HashMap for objects and ArrayList for arrays, as the casts here assume.
    dataList = (ArrayList) dataMap.get("data");
    int size = dataList.size();
    
    // Initialize the arrays of data values in the 6 plots
    for (int j=0; j<6; j++)
    {
      // Four parallel lists per plot: entry i of each belongs to the same observation.
      ageStarts[j] = new ArrayList();
      ageEnds[j] = new ArrayList();
      radixes[j] = new ArrayList();
      values[j] = new ArrayList();
    }
    
    // Group the observations by plot (prevalence, remission, etc.)
    int j = 0;
    // Rows are kept in dataList order; display() relies on this order to map a clicked id back to
    // its row.
    for (int i=0; i<size; i++)
    {
      HashMap row = (HashMap) dataList.get(i);
      String parameter = (String) row.get("data_type");
      
      // The indices 0 to 5 must match the order of the plots array below.
      if (parameter.equals("prevalence data"))
        j = 0;
      else if (parameter.equals("remission data"))
        j = 1;
      else if (parameter.equals("case fatality data"))
        j = 2;
      else if (parameter.equals("incidence data"))
        j = 3;
      else if (parameter.equals("duration data"))
        j = 4;
      else if (parameter.equals("all-cause mortality data"))
        j = 5;
      else
      {
        // An unknown data_type abandons parsing before setVisible, so the frame is never shown.
        JOptionPane.showMessageDialog(this,
            "The " + parameter + " is not a data_type.",
            "Input Error", JOptionPane.ERROR_MESSAGE);
        return;
      }
      
      ageStarts[j].add(row.get("age_start"));
      ageEnds[j].add(row.get("age_end"));
      radixes[j].add(row.get("radix"));
      values[j].add(row.get("value"));
    }

    // Extract the parameters from the JSON string
    paramMap = (HashMap) dataMap.get("params");
    String condition = (String) paramMap.get("condition");
    String sex = (String) paramMap.get("sex");
    String year = (String) paramMap.get("year");
    HashMap units = (HashMap) paramMap.get("units");
    String title = condition + "; " + sex + "; " + year;
    ArrayList mesh = (ArrayList) paramMap.get("estimate_age_mesh");
    int n = mesh.size();
    double[] x = null;
    if (n > 0)
    {
      x = new double[n];
      // Mesh entries must be Long (integer JSON numbers), e.g. [0, 5, 10] gives x = {0.0, 5.0,
      // 10.0}.
      for (int i=0; i<n; i++)
        x[i] = ((Long) mesh.get(i)).doubleValue();
    }
    
    // Create the six plots one at a time
    String[] plots = new String[] {"prevalence data", "remission data",
        "case fatality data", "incidence data", "duration data",
        "all-cause mortality data"};
    // The first four names follow the MCMC order mean, median, lower, upper; index 5 is the MAP
    // curve.
    String[] curves = new String[] {"mcmc_mean", "mcmc_median", "mcmc_lower_ui",
        "mcmc_upper_ui", "initial_value", "map"};
    int[] symbol = null;
    Color[] color = null;
    String[] name = null;

    // Series layout per plot: index 0 is the Age Average (only with observations), 1..nData are
    // per-observation segments, then the model curves.
    for (j=0; j<6; j++)
    {
      // Find all of the sets of curves that are non-null
      int nCurves = 0;
      // With observations, nCurves counts the Age Average series once, so the arrays have nData +
      // nCurves slots.
      int nData = ageStarts[j].size();
      if (nData != 0)
        nCurves++;
      
      boolean ui = false;
      // The MCMC curves found for this plot, in the order of their names
      ArrayList<double[]> curveList = new ArrayList<double[]>();
      if (param.equals("MAP")) // Plot the map values
      {
        double[] map = getDoubleArray("map", plots[j]);
        if (map != null)
          nCurves++;

        if (nData + nCurves == 0)
        {
          JPanel panel = new JPanel();
          panel.add(new JLabel(plots[j] + " are not available."));
          getContentPane().add(panel);
          continue;
        }
        
        symbol = new int[nData + nCurves];
        color = new Color[nData + nCurves];
        name = new String[nData + nCurves];

        if (map != null)
        {
          // The MAP curve always takes the last slot, e.g. nData 3 with a map gives 5 slots and
          // the curve at index 4.
          symbol[nData + nCurves - 1] = 10;
          color[nData + nCurves - 1] = Color.red;
          name [nData + nCurves - 1] = "MAP";
        }
      }

      else if (param.equals("MCMC")) // Plot the mcmc_values
      {
        double[] mean = getDoubleArray("mcmc_mean", plots[j]);
        if (mean != null)
          nCurves++;
        
        double[] median = getDoubleArray("mcmc_median", plots[j]);
        if (median != null)
          nCurves++;
        
        double[] lower_ui = getDoubleArray("mcmc_lower_ui", plots[j]);
        if (lower_ui != null)
          nCurves++;
        
        double[] upper_ui = getDoubleArray("mcmc_upper_ui", plots[j]);
        if (upper_ui != null)
          nCurves++;

        if (nData + nCurves == 0)
        {
          JPanel panel = new JPanel();
          panel.add(new JLabel(plots[j] + " are not available."));
          getContentPane().add(panel);
          continue;
        }
        
        ArrayList<Integer> symbolList = new ArrayList<Integer>();
        ArrayList<Color> colorList = new ArrayList<Color>();
        ArrayList<String> nameList = new ArrayList<String>();

        if (mean != null)
        {
          symbolList.add(10);
          colorList.add(Color.red);
          nameList.add("MCMC_Mean");
        }
        if (median != null)
        {
          symbolList.add(10);
          colorList.add(Color.blue);
          nameList.add("MCMC_Median");
        }
        if (lower_ui != null)
        {
          symbolList.add(12);
          colorList.add(Color.gray);
          nameList.add("Lower_UI");
      }
        if (upper_ui != null)
        {
          symbolList.add(12);
          colorList.add(Color.cyan);
          nameList.add("Upper_UI");
        }
        for (double[] curve : new double[][] {mean, median, lower_ui, upper_ui})
          if (curve != null)
            curveList.add(curve);
        symbol = new int[nData + nCurves];
        color = new Color[nData + nCurves];
        name = new String[nData + nCurves];

        // k skips slot 0, which is reserved for the Age Average series. For example, nData 3 with
        // four curves puts the curves at 4 to 7.
        int k = nData == 0 ? 0 : 1;
        for (int i=0; i<symbolList.size(); i++)
        {
          symbol[nData+i+k] = symbolList.get(i);
          color[nData+i+k] = colorList.get(i);
          name[nData+i+k] = nameList.get(i);
        }
        
        // Make sure we have ui data
        if (lower_ui != null && upper_ui != null)
          ui = true;
      }
      else // Plot the initial_values
      {
        if (nData + nCurves == 0)
        {
          JPanel panel = new JPanel();
          panel.add(new JLabel(plots[j] + " are not available."));
          getContentPane().add(panel);
          continue;
        }
        symbol = new int[nData + nCurves];
        color = new Color[nData + nCurves];
        name = new String[nData + nCurves];
      }

      // Collect the plot data in a two dimensional array
      // dataX[nData + nCurves][] and dataY[nData + nCurves][]
      double[][] dataX = new double[nData + nCurves][];
      double[][] dataY = new double[nData + nCurves][];

        // Observations present
      if (nData > 0)
      {
        // Collect the curves values
        for(int i=1; i<nCurves; i++)
          dataX[nData + i] = x;
        if (param.equals("MAP"))
          dataY[nData + nCurves - 1] = getDoubleArray(curves[5], plots[j]);
        else
        {
          for(int i=1; i<nCurves; i++)
            dataY[nData + i] = curveList.get(i - 1);
        }
      }
      
      // No observations, only the curves
      else if (nData == 0)
      {
        for(int i=0; i<nCurves; i++)
          dataX[i] = x;
        if (param.equals("MAP"))
          dataY[0] = getDoubleArray(curves[5], plots[j]);
        else
        {
          for(int i=0; i<nCurves; i++)
          dataY[i] = curveList.get(i);
        }
      }

      if (nData > 0)
      {
        dataX[0] = new double[nData];
        dataY[0] = new double[nData];
        
      // Store each observation's age interval and its midpoint
      for (int i=1; i<=nData; i++)
      {
        dataX[i] = new double[2];
        dataY[i] = new double[2];
        // The casts require age_start and age_end to be Long values.
        dataX[i][0] = (long) ageStarts[j].get(i-1);
        long end = (long) ageEnds[j].get(i-1);
        if (end == -99) // an age_end of -99 is plotted as 100
          end = 100;
        dataX[i][1] = end;
        // The midpoint feeds the Age Average series. For example, start 20 and end -99 span 20 to
        // 100 with midpoint 60.
        dataX[0][i-1] = 0.5*(dataX[i][0] + dataX[i][1]);
        Long radix = (Long) radixes[j].get(i-1);

        Object value = values[j].get(i-1);
        // Numbers arrive as Double or BigDecimal. The value is scaled by radix, e.g. 15 over 1000
        // gives 0.015.
        if (value instanceof Double)
          dataY[i][1] = dataY[i][0] = dataY[0][i-1] =
            (Double) value/radix;
        else
          dataY[i][1] = dataY[i][0] = dataY[0][i-1] =
            ((BigDecimal) value).doubleValue()/radix;
        // Each observation is drawn as a flat segment from age_start to age_end at its value.
        symbol[i] = 10;
        color[i] = Color.GREEN;
        name[i] = "Data Value";
      }
      symbol[0] = 8;
      color[0] = Color.BLACK;
      name[0] = "Age Average";
      }
      
      // Adjust plot parameters for plotter
      String labelY = plots[j];
      // display() recovers the data_type by cutting the label at " (", so each unit text must
      // begin with "(".
      labelY += " " + units.get(labelY);
      // The bounds 1 and nData + 1 bracket the per-observation series, which sit at indices 1
      // through nData.
      int[] callBackIndex = nData > 0 ?
          new int[] {1, nData + 1} : null;
      int[] fillGrayIndex = ui ?
          new int[] {nData + nCurves - 2, nData + nCurves - 1} : null;
    
      // Plot the data
      plot(dataX, dataY, title, labelY, symbol, color, name,
          callBackIndex, fillGrayIndex);
    }
    
    // Show the frame with the plots
    setSize(1281, 800);
    setVisible(true);
  }
  
  /**
   * Get the double values for a data array.
   * @param curve the name of the curve set in the parameters
   * @param plot the data_type of the plot
   * @return the values, or null if the curve or plot is missing
   */
  @SuppressWarnings("unchecked")
  private double[] getDoubleArray(String curve, String plot)
  {
    // Returns null when either the curve set or this plot's list is missing. Elements must be
    // Double or BigDecimal.
    HashMap plotMap = (HashMap) paramMap.get(curve);
    if (plotMap == null)
      return null;
    ArrayList list = (ArrayList) plotMap.get(plot);
    if (list == null)
      return null;
    int n = list.size();
    double[] values = new double[n];
    // Starts at -1 so the pre-increment fills slots 0 to n-1.
    int i = -1;
    for (Object value : list)
    if (value instanceof Double)
        values[++i] = (Double) value;
    else
      values[++i] = ((BigDecimal) value).doubleValue();
    return values;
  }
  
  /**
   * Plot the data in a Plotter object.
   * @param dataX an array of double value age intervals.
   * @param dataY the array of model and data values.
   * @param title the plot title
   * @param labelY Label on the vertical (Y) axis.
   */
  private void plot (double[][] dataX, double[][] dataY,
      String title, String labelY, int[] symbol, Color[] color,
      String[] name, int[] callBackIndex, int[] fillGrayIndex)
  {
    Font titleFont = new Font("SansSerif", Font.BOLD, 12);
    Font labelFont = new Font("SansSerif", Font.BOLD, 12);
    Font legendFont = new Font("SansSerif", Font.BOLD, 11);
    Font numberFont = new Font("SansSerif", Font.BOLD, 14);
    
    // This frame is the callback listener, so clicks on points come back to display().
    Plotter plotter = new Plotter(dataX, dataY,
        title, /*labelX*/ "Age (years)", /*labelY*/ labelY,
        /*legend*/ name, /*symbols*/ symbol, /*color*/ color,
        false, false, false, false, false, false, false,
        0.0, 0.0,
        null, null, null,
        "Inside", 10, 0,
        3, 3, 0, 0, 0, 0,
        100.0, 0.0, 0.0, 0.0,
        /*titleFont*/ titleFont, /*labelFont*/ labelFont,
        /*legendFont*/ legendFont, /*numberFont*/ numberFont,
        0, 0, -25, 0,
        false, false, false, false, false,
        0.0, false, null,
        0, 2,
        /*callbackListener*/ this,
        null, callBackIndex, fillGrayIndex);
  // Each call fills the next grid cell.
  getContentPane().add(plotter);
  }
  
  /**
   * Displays a list of model fields and their values for a single
   * record identified when the mouse clicks a callback point on a plot.
   * @param labelY One of the six plotY field names.
   * @param id The identifier of a point in a plot.
   */
  @SuppressWarnings("unchecked")
  protected void display(String labelY, int id)
  {
    // Count the observations grouped by plot (prevalence, remission, etc.)
    int size = dataList.size();
    // j counts rows of the clicked data_type in the same order parse() grouped them, so id 0 is
    // the first such row.
    int j = 0;
    for (int i=0; i<size; i++)
    {
      HashMap row = (HashMap) dataList.get(i);
      ArrayList keyList = new ArrayList(row.keySet());
      // Fields are listed alphabetically by key.
      Collections.sort(keyList);
      int nKeys =  keyList.size();
      Object[][] data = new Object[nKeys][2];
      // The age_weights row and its height, applied once the new model is set
      int weightRow = -1;
      int weightHeight = 0;
      
      // Verify that we have a click on a data_type curve
      String parameter = (String) row.get("data_type");
      if (!parameter.equals(labelY.substring(0, labelY.indexOf(" ("))))
        continue;
      
      // Get the data point with this identifying id on a callable point.
      if (++j != id + 1)
        continue;

      for (int k=0; k<nKeys; k++)
      {
        
        data[k][0] = keyList.get(k);
        
        // Format the age weights list if it is the field value
        if (data[k][0].equals("age_weights"))
        {
          ArrayList ageWeightList = (ArrayList) row.get("age_weights");
          String ageWeightString = "";
          // Two weights per line. nr counts the lines, e.g. 5 weights give 3 lines.
          int nr = 0;
          boolean isNewLine = true;
          for (Object weight : ageWeightList)
          {
            if (isNewLine)
            {
              ageWeightString += "\n";
              nr++;
            }
            else
              ageWeightString += ",  ";
            isNewLine = !isNewLine;
            if (weight instanceof Double)
              ageWeightString += String.valueOf(weight);
            else
              ageWeightString += String.valueOf(
              ((BigDecimal) weight).doubleValue());
          }
          // For example, 3 lines give a height of 52.
          weightRow = k;
          weightHeight = nr*16 + 4; // 16 pixels per line of weights
          // trim drops the leading newline.
          data[k][1] = ageWeightString.trim();
        }
        else
          data[k][1] = row.get(keyList.get(k));
        }
      
      // Create a new table model with those restrictions
      DefaultTableModel dm = new DefaultTableModel()
      {
        // Reporting every column as String routes all cells to MultiLineCellRenderer.
        public Class getColumnClass(int columnIndex)
        {
          return String.class;
        }
        public boolean isCellEditable(int row, int col)
        {
          return false;
        }
      };

      // Insert the list
      String[] header = {"PROPERTY", "CONTENT"};
      dm.setDataVector(data, header);
      table.setModel(dm);
      // setModel resets the row heights, so the age_weights height is set after it.
      if (weightRow != -1)
        table.setRowHeight(weightRow, weightHeight);
      table.setDefaultRenderer(String.class, new MultiLineCellRenderer());
    
      // Set the column width of key and value
      TableColumnModel colModel = table.getColumnModel();
      colModel.getColumn(0).setPreferredWidth(100);
      colModel.getColumn(1).setPreferredWidth(310);
    
      dialog.setSize(400,400);
      dialog.setVisible(true);
    }
  }
  
  private void initComponents()
  {
    dialog = new JDialog();
    scrollPane = new JScrollPane();
    table = new JTable();

    scrollPane.setPreferredSize(new Dimension(400, 360));
    // Placeholder model. display() replaces it for each clicked record.
    table.setModel(new DefaultTableModel(
      new Object[][]
      {
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null}
      },
      new String[]
      {
        "Title 1", "Title 2", "Title 3", "Title 4"
      }
    ));
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    table.setRowHeight(20);
    
    scrollPane.setViewportView(table);
    dialog.getContentPane().add(scrollPane, BorderLayout.CENTER);
    // Null layout until parse() installs the grid.
    getContentPane().setLayout(null);

  }
  
  //  A wrapper class for the text area
  public class MultiLineCellRenderer extends JTextArea implements TableCellRenderer
  {
    /**
     * One instance renders every cell, so each call resets colors, border and text.
     */
    public MultiLineCellRenderer()
    {
    }
    
    //  Display a string or Double value in the content panel
    public Component getTableCellRendererComponent(JTable table,  //table
      Object value,  //value to display
      boolean isSelected, //isSelected
      boolean hasFocus, //hasFocus
      int row, //row
      int column) //column
    {
      if (isSelected)
      {
        // Display the selected row contents
        setForeground(table.getSelectionForeground());
        setBackground(table.getSelectionBackground());
      }
      else
      {
        // Display the unselected row contents
        setForeground(table.getForeground());
        setBackground(table.getBackground());
      }
      setFont(table.getFont());
      if (hasFocus)
      {
        // Highlight the focused cell
        setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
        // The models from display() are never editable, so the focus colors do not apply there.
        if (table.isCellEditable(row, column))
        {
          setForeground(UIManager.getColor("Table.focusCellForeground"));
          setBackground(UIManager.getColor("Table.focusCellBackground"));
        }
      }
      else
      {
        setBorder(new EmptyBorder(1, 2, 1, 2));
      }
      setText((value == null) ? "" : value.toString());
      //  Set row to read-only
      setEditable(false);
      return this;
    }
  }
  
  /**
   * Indexed 0 to 5 in the order of the plots array in parse().
   */
  private ArrayList[] ageStarts = new ArrayList[6];
  private ArrayList[] ageEnds = new ArrayList[6];
  private ArrayList[] radixes = new ArrayList[6];
  private ArrayList[] values = new ArrayList[6];
  
  /** The parameter set that was used to generate the fit. */
  private HashMap paramMap;

  /** "MAP" or "MCMC" type parameter set from the model run */
  private final String param = "MCMC";

}
