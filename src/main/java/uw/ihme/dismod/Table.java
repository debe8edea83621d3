/*
 * Shows a window for choosing regions, sex and a display mode over a disease data set read from a
 * bundled JSON resource, and on OK opens one table window per data type that has something to
 * show. The constructor builds the controls, reads the resource into a string, then parses it,
 * filling the region list, year box and sex buttons from the "params" map. On OK, matching rows of
 * the "data" list are sorted into six per-type parallel lists, spread over an age mesh, and
 * combined with the MAP or MCMC curves from "params". Each table shows the age as a fixed row
 * header beside the value columns.
 */
package uw.ihme.dismod;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.stringtree.json.JSONReader;

public class Table extends JFrame
{
    /**
     * The order matters: parse() fills controls that initComponents() creates, and it parses the
     * string that read() loads.
     */
    public Table()
    {
        initComponents();
        read();
        parse();
    }

    // GUI elements
    private void initComponents()
    {
        sexButtonGroup = new ButtonGroup();
        displayButtonGroup = new ButtonGroup();
        yearComboBox = new JComboBox();
        regionLabel = new JLabel();
        sexLabel = new JLabel();
        yearLabel = new JLabel();
        displayLabel = new JLabel();
        maleRadioButton = new JRadioButton();
        femaleRadioButton = new JRadioButton();
        bothRadioButton = new JRadioButton();
        headingLabel = new JLabel();
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        regionScrollPane = new JScrollPane();
        regionList = new JList();
        dataRadioButton = new JRadioButton();
        mapRadioButton = new JRadioButton();
        mcmcRadioButton = new JRadioButton();

        // Disposing this window leaves any table frames it opened on screen, since each of them is
        // its own JFrame.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new GridBagLayout());

        yearComboBox.setMaximumSize(new Dimension(200, 22));
        yearComboBox.setMinimumSize(new Dimension(200, 22));
        yearComboBox.setPreferredSize(new Dimension(200, 22));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(10, 2, 0, 12);
        getContentPane().add(yearComboBox, gridBagConstraints);

        regionLabel.setText("Region:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new Insets(12, 12, 2, 0);
        getContentPane().add(regionLabel, gridBagConstraints);

        sexLabel.setText("Sex:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 12, 1, 0);
        getContentPane().add(sexLabel, gridBagConstraints);

        yearLabel.setText("Year:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(12, 12, 2, 0);
        getContentPane().add(yearLabel, gridBagConstraints);

        displayLabel.setText("Display:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 12, 5, 0);
        getContentPane().add(displayLabel, gridBagConstraints);

        sexButtonGroup.add(maleRadioButton);
        maleRadioButton.setText("Male");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 2, 2, 0);
        getContentPane().add(maleRadioButton, gridBagConstraints);

        sexButtonGroup.add(femaleRadioButton);
        femaleRadioButton.setText("Female");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 0, 2, 0);
        getContentPane().add(femaleRadioButton, gridBagConstraints);

        sexButtonGroup.add(bothRadioButton);
        bothRadioButton.setText("Total");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 0, 2, 12);
        getContentPane().add(bothRadioButton, gridBagConstraints);

        headingLabel.setText("Select data to display");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(12, 12, 0, 11);
        getContentPane().add(headingLabel, gridBagConstraints);

        okButton.setText("OK");
        okButton.setMaximumSize(new Dimension(67, 23));
        okButton.setMinimumSize(new Dimension(67, 23));
        okButton.setPreferredSize(new Dimension(67, 23));
        // The listener only forwards to okButtonActionPerformed, which does all the table
        // building.
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                okButtonActionPerformed(evt);
            }
        });
        buttonPanel.add(okButton);

        cancelButton.setText("Cancel");
        cancelButton.setMargin(new Insets(2, 10, 2, 10));
        cancelButton.setMaximumSize(new Dimension(67, 23));
        cancelButton.setMinimumSize(new Dimension(67, 23));
        cancelButton.setPreferredSize(new Dimension(67, 23));
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                cancelButtonActionPerformed(evt);
            }
        });
        buttonPanel.add(cancelButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.insets = new Insets(8, 12, 6, 12);
        getContentPane().add(buttonPanel, gridBagConstraints);

        regionScrollPane.setPreferredSize(new Dimension(200, 60));
        regionScrollPane.setViewportView(regionList);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 2, 0, 12);
        getContentPane().add(regionScrollPane, gridBagConstraints);

        displayButtonGroup.add(dataRadioButton);
        // "Data" is selected by default, so exactly one display mode is always chosen in
        // displayButtonGroup.
        dataRadioButton.setSelected(true);
        dataRadioButton.setText("Data");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.insets = new Insets(4, 1, 1, 0);
        getContentPane().add(dataRadioButton, gridBagConstraints);

        displayButtonGroup.add(mapRadioButton);
        mapRadioButton.setText("MAP+Data");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.insets = new Insets(4, 0, 1, 0);
        getContentPane().add(mapRadioButton, gridBagConstraints);

        displayButtonGroup.add(mcmcRadioButton);
        mcmcRadioButton.setText("MCMC+Data");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.insets = new Insets(4, 0, 1, 12);
        getContentPane().add(mcmcRadioButton, gridBagConstraints);

        // pack() sizes the window from its layout, but parse() later replaces that with a fixed
        // 320 by 280.
        pack();
    }

    // create tables according to user's specification
    private void okButtonActionPerformed(ActionEvent evt)
    {
        // With no region selected, no data row matches, so only the curve columns can fill the
        // tables.
        ArrayList selectedRegions = new ArrayList(Arrays.asList(regionList.getSelectedValues()));
        // The year selection is not used as a filter, so rows from every year pass through.

        // create selected sex list
        ArrayList selectedSexes = new ArrayList();
        // The sex buttons share sexButtonGroup, so only one is selected. "Total" selects male,
        // female and total rows together.
        if (maleRadioButton.isSelected())
            selectedSexes.add("male");
        else if (femaleRadioButton.isSelected())
            selectedSexes.add("female");
        else
        {
            // "Total" keeps male, female and total rows together, so all three are gathered into
            // the same per-type lists.
            selectedSexes.add("male");
            selectedSexes.add("female");
            selectedSexes.add("total");
        }

        // get measured data for selected region, sex
        int size = dataList.size();
        // The six lists are rebuilt on every OK press, so rows from an earlier choice do not pile
        // up.
        for (int j = 0; j < 6; j++)
        {
            startAges[j] = new ArrayList();
            endAges[j] = new ArrayList();
            radices[j] = new ArrayList();
            values[j] = new ArrayList();
        }
        int j = 0;
        for (int i = 0; i < size; i++)
        {
            HashMap m = (HashMap) dataList.get(i);
            // indexOf compares with equals, so a row's region and sex must match the listed
            // strings exactly, including case.
            if (selectedRegions.indexOf(m.get("region")) == -1 || selectedSexes.indexOf(m.get("sex")) == -1)
                continue;

            // type of data
            String parameter = (String) m.get("data_type");
            // These indexes follow the order of the plots array below, which uses the same index
            // to name the table and to look up curves.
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
                // An unknown type ends the whole press before any table opens; the rows gathered
                // so far are dropped at the next press.
                JOptionPane.showMessageDialog(
                        Table.this, "The " + parameter + " is not a data_type.", "Input Error",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The four lists stay parallel: entry i of each comes from the same data row.
            startAges[j].add(m.get("age_start"));
            endAges[j].add(m.get("age_end"));
            radices[j].add(m.get("radix"));
            values[j].add(m.get("value"));
        }

        HashMap units = (HashMap) paramMap.get("units");
        // The sex in the title comes from the params string, not from the chosen button.
        String title = paramMap.get("condition") + "; " + paramMap.get("sex") + "; "
                + yearComboBox.getSelectedItem();

        // what to display; data, MCMC, or MAP
        String param = "";
        // The three checks are independent, but displayButtonGroup lets only one of them be true.
        if (dataRadioButton.isSelected())
            param = "Data";
        if (mapRadioButton.isSelected())
            param = "Data and MAP";
        if (mcmcRadioButton.isSelected())
            param = "Data and MCMC";

        // age column
        ArrayList mesh = (ArrayList) paramMap.get("estimate_age_mesh");
        // Mesh entries are cast to Long, so the JSON must give them as whole numbers.
        int n = mesh.size();
        double[] ageColumn = null;
        if (n > 0)
        {
            ageColumn = new double[n];
            for (int i = 0; i < n; i++)
                ageColumn[i] = ((Long) mesh.get(i)).doubleValue();
        }

        // Each name is both the title prefix of table j and the key under each curve map in
        // params.
        String[] plots = new String[] { "prevalence data", "remission data", "case fatality data", "incidence data",
                "duration data", "all-cause mortality data" };
        // Only curves[5], "map", is read from this array; the MCMC keys are spelled out where they
        // are fetched.
        String[] curves = new String[] { "mcmc_mean", "mcmc_median", "mcmc_lower_ui", "mcmc_upper_ui", "initial_value",
                "map" };
        String[] name = null;
        // Every table gets one row per mesh entry.
        int nr = ageColumn.length;

        // create a table for each data_type
        int nTable = 0;
        for (j = 0; j < 6; j++)
        {
            // nc counts columns; the age column is always there, and the data column and each
            // curve found add one.
            int nc = 1;
            // The MCMC curves found for this data type, in the order of their names
            ArrayList<double[]> cl = new ArrayList<>();
            int count = startAges[j].size();
            double[] dataColumn = null;
            // Rows of the mesh with no data row stay 0.0 in this column.
            if (count != 0)
            {
                nc += 1;
                dataColumn = new double[nr];
                for (int i = 0; i < count; i++)
                {
                    // Ages are read as Long and then used directly as row indexes into dataColumn.
                    long start = ((Long) startAges[j].get(i)).longValue();
                    long end = ((Long) endAges[j].get(i)).longValue();
                    // An end of -99 is read as age 100; for example, start 80 and end -99 fill
                    // rows 80 through 100.
                    if (end == -99)
                        end = 100;
                    Object obj = values[j].get(i);
                    double value;
                    // A value may come back as Double or BigDecimal, and it is divided by its
                    // radix: 12.0 with radix 1000 gives 0.012.
                    if (obj instanceof Double)
                        value = ((Double) obj).doubleValue() / ((Long) radices[j].get(i)).longValue();
                    else
                        value = ((BigDecimal) obj).doubleValue() / ((Long) radices[j].get(i)).longValue();
                    // Row k stands for age k, so each end must be below nr. If two data rows cover
                    // the same age, the later one overwrites it.
                    for (int k = (int) start; k <= (int) end; k++)
                        dataColumn[k] = value;
                }
            }

            // header of table
            if (param.equals("Data and MAP"))
            {
                double[] map = getDoubleArray("map", plots[j]);
                if (map != null)
                    nc += 1;
                // With neither data nor a curve, only the age column is left, so the type is
                // skipped and no window opens.
                if (nc < 2)
                    continue;
                name = new String[nc];
                if (map != null)
                    name[nc - 1] = "MAP";
            }
            else if (param.equals("Data and MCMC"))
            {
                // Each MCMC curve is optional, and a missing one just leaves out its column.
                double[] mean = getDoubleArray("mcmc_mean", plots[j]);
                if (mean != null)
                    nc += 1;
                double[] median = getDoubleArray("mcmc_median", plots[j]);
                if (median != null)
                    nc += 1;
                double[] lower_ui = getDoubleArray("mcmc_lower_ui", plots[j]);
                if (lower_ui != null)
                    nc += 1;
                double[] upper_ui = getDoubleArray("mcmc_upper_ui", plots[j]);
                if (upper_ui != null)
                    nc += 1;
                if (nc < 2)
                    continue;
                // Names and curves are added in the same fixed order, so name i + k always labels
                // the curve at cl.get(i).
                ArrayList<String> nl = new ArrayList<>();
                if (mean != null)
                    nl.add("MCMC_Mean");
                if (median != null)
                    nl.add("MCMC_Median");
                if (lower_ui != null)
                    nl.add("Lower_UI");
                if (upper_ui != null)
                    nl.add("Upper_UI");
                for (double[] curve : new double[][] { mean, median, lower_ui, upper_ui })
                    if (curve != null)
                        cl.add(curve);
                name = new String[nc];
                // Curve names start after the age and data columns. For example, with data, a mean
                // and an upper UI, nc is 4, k is 2, and names land at 2 and 3.
                int k = (count == 0) ? 1 : 2;
                for (int i = 0; i < nl.size(); i++)
                    name[i + k] = nl.get(i);
            }
            else
            {
                // In Data mode only the measured column is shown, so a type with no data rows is
                // skipped.
                if (nc < 2)
                    continue;
                name = new String[nc];
            }

            // table data
            double[][] data = new double[nc][nr];
            // name[0] stays null; this column is shown as the row header, under the "Age" corner
            // label.
            data[0] = ageColumn;
            if (count > 0)
            {
                // In MAP mode with data, nc is 3, so the MAP curve lands in column 2.
                if (param.equals("Data and MAP"))
                    data[nc - 1] = getDoubleArray(curves[5], plots[j]);
                else
                    for (int i = 2; i < nc; i++)
                        data[i] = cl.get(i - 2);
                name[1] = "Data Value";
                data[1] = dataColumn;
            }
            else if (count == 0)
                if (param.equals("Data and MAP"))
                    data[1] = getDoubleArray(curves[5], plots[j]);
                else
                    for (int i = 1; i < nc; i++)
                        data[i] = cl.get(i - 1);

            // nTable counts only the tables actually opened, so skipped types leave no gap in the
            // window offsets.
            fill(data, name, plots[j] + ": " + title, nTable++);
        }
    }

    /**
     * Only the selection window closes; tables already opened stay up.
     */
    private void cancelButtonActionPerformed(ActionEvent evt)
    {
        dispose();
    }

    public static void main(String args[])
    {
        // The window is built on the Swing event thread, as Swing requires.
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                new Table();
            }
        });
    }

    private void read()
    {
        // The resource is found on the class path by this absolute path.
        InputStream in = getClass().getResourceAsStream("/uw/ihme/dismod/15.json");
        // The bytes are decoded all at once, so no character is split between chunks.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // The stream is closed when the reading ends, whether or not it fails.
        try (in)
        {
            int n;
            while ((n = in.read(b)) != -1)
                buffer.write(b, 0, n);
            // toString() decodes the bytes with the platform's default charset. If reading fails,
            // json keeps its previous value, which is null here.
            json = buffer.toString();
        }
        catch (IOException e)
        {
        }
    }

    private void parse()
    {
        // parse JSON data
        HashMap dataMap = (HashMap) (new JSONReader().read(json));
        // Each element is a map for one data row, with keys such as region, sex, data_type,
        // age_start, age_end, radix and value.
        dataList = (ArrayList) dataMap.get("data");
        paramMap = (HashMap) dataMap.get("params");

        // list for region
        // Regions and years are single strings separated by "; ".
        String[] region = ((String) paramMap.get("region")).split("; ");
        // The list model holds the region names in their order in the params string.
        DefaultListModel listModel = new DefaultListModel();
        for (int i = 0; i < region.length; i++)
            listModel.addElement(region[i]);
        regionList.setModel(listModel);

        // available sexes
        String sex = ";" + paramMap.get("sex");

        // combo box for year, radio buttons for sex
        String[] year = ((String) paramMap.get("year")).split("; ");
        // The year box gets one item per "; "-separated year, and the first one added is selected.
        for (int i = 0; i < year.length; i++)
            yearComboBox.addItem(year[i]);
        // Each sex button is enabled only if its word occurs in the params "sex" string. "female"
        // is taken out before looking for "male", which it contains.
        maleRadioButton.setEnabled(sex.replace("female", "").indexOf("male") != -1);
        femaleRadioButton.setEnabled(sex.indexOf("female") != -1);
        bothRadioButton.setEnabled(sex.indexOf("total") != -1);
        // The first enabled button is selected, in the order male, female, total. If none is
        // enabled, Total is still selected while disabled.
        if (maleRadioButton.isEnabled())
            maleRadioButton.setSelected(true);
        else if (femaleRadioButton.isEnabled())
            femaleRadioButton.setSelected(true);
        else
            bothRadioButton.setSelected(true);

        // This replaces the size that pack() gave, and showing the window ends the constructor's
        // work.
        setSize(320, 280);
        setVisible(true);
    }

    // display data in a table
    private void fill(double[][] dataIn, String[] header, String title, int nTable)
    {
        // The row count comes from the age column, so every other column must be at least that
        // long.
        int nr = dataIn[0].length;
        int nc = dataIn.length;

        String[][] data = new String[nr][nc];
        // The loop turns columns into rows for the table model: dataIn[j][i] becomes data[i][j].
        // The age is cut to an int, so 20.0 shows as "20".
        for (int i = 0; i < nr; i++)
            for (int j = 0; j < nc; j++)
                if (j == 0)
                    data[i][j] = String.valueOf((int) dataIn[j][i]);
                else
                    data[i][j] = String.valueOf(dataIn[j][i]);

        JTable table = new JTable();
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(table);
        JFrame frame = new JFrame();
        frame.getContentPane().add(scrollPane);
        // One model holds every column; the two column models below split it between the main
        // table and the row header.
        DefaultTableModel tableModel = new DefaultTableModel(data, header);
        table.setModel(tableModel);

        // This model drops the first column it is given, the age, and gives each other column a
        // minimum width of 150.
        TableColumnModel columnModel = new DefaultTableColumnModel()
        {
            boolean first = true;

            public void addColumn(TableColumn tc)
            {
                if (first)
                    first = false;
                else
                {
                    tc.setMinWidth(150);
                    super.addColumn(tc);
                }
            }
        };

        // This model keeps only the first column, the age, at most 80 wide, and drops all others.
        TableColumnModel rowHeaderModel = new DefaultTableColumnModel()
        {
            boolean first = true;

            public void addColumn(TableColumn tc)
            {
                if (first)
                {
                    tc.setMaxWidth(80);
                    super.addColumn(tc);
                    first = false;
                }
            }
        };

        // The filtering model must be in place before the columns are created, so the columns pass
        // through its addColumn.
        table.setColumnModel(columnModel);
        JTable headerColumn = new JTable(tableModel, rowHeaderModel);

        // The "first" flags count on columns being created once and in model order, so column 0 is
        // the age.
        table.createDefaultColumnsFromModel();
        headerColumn.createDefaultColumnsFromModel();

        // Sharing one selection model keeps the selected rows of the header column and the main
        // table in step.
        table.setSelectionModel(headerColumn.getSelectionModel());
        table.setRowSelectionAllowed(true);
        table.setCellSelectionEnabled(true);
        table.setColumnSelectionAllowed(true);
        rowHeaderModel.getColumn(0).setCellRenderer(new HeaderCellRenderer());
        // The corner label heads the age column, whose own header name is null.
        JLabel corner = new JLabel("Age");
        corner.setFont(new Font("Tahoma", Font.PLAIN, 11));
        corner.setBackground(new Color(204, 204, 204));
        corner.setHorizontalAlignment(SwingConstants.CENTER);
        scrollPane.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, corner);
        headerColumn.setBackground(new Color(204, 204, 204));
        headerColumn.setColumnSelectionAllowed(false);
        headerColumn.setCellSelectionEnabled(false);

        JViewport rowHeaderViewport = new JViewport();
        rowHeaderViewport.setView(headerColumn);
        // Making the viewport as wide as the header table's maximum size lets the 80-pixel age
        // column show in full.
        rowHeaderViewport.setPreferredSize(headerColumn.getMaximumSize());
        // With auto-resize off, columns keep their minimum width of 150 and the pane scrolls
        // sideways.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        scrollPane.setRowHeader(rowHeaderViewport);

        frame.setTitle(title);
        // Closing a table frees its window, so the program can end when all are closed.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Windows cascade: table n is placed n * 80 right and n * 50 down, so the third one (n =
        // 2) is at (160, 100).
        frame.setLocation(nTable * 80, nTable * 50);
        frame.setSize(600, 600);
        frame.setVisible(true);
    }

    /**
     * Returns params[curve][plot] as doubles, or null when either the curve map or that plot's
     * list is missing; callers treat null as "no column".
     */
    private double[] getDoubleArray(String curve, String plot)
    {
        HashMap m = (HashMap) paramMap.get(curve);
        if (m == null)
            return null;
        ArrayList values = (ArrayList) m.get(plot);
        if (values == null)
            return null;
        int n = values.size();
        double[] d = new double[n];
        // i starts at -1 because it is increased before each store.
        int i = -1;
        for (Object o : values)
            if (o instanceof Double)
                d[++i] = (Double) o;
            else
                d[++i] = ((BigDecimal) o).doubleValue();
        return d;
    }

    // render the row header cells centered
    private class HeaderCellRenderer extends DefaultTableCellRenderer
    {
        /**
         * The superclass sets the text, colours and selection look; the alignment is set again on
         * each call since this one renderer is reused for every cell.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int col)
        {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
            setHorizontalAlignment(CENTER);
            return this;
        }
    }

    private ButtonGroup sexButtonGroup;
    private ButtonGroup displayButtonGroup;
    private JRadioButton bothRadioButton;
    private JRadioButton femaleRadioButton;
    private JButton okButton;
    private JButton cancelButton;
    private JLabel regionLabel;
    private JLabel sexLabel;
    private JLabel yearLabel;
    private JLabel displayLabel;
    private JLabel headingLabel;
    private JPanel buttonPanel;
    private JRadioButton dataRadioButton;
    private JRadioButton mapRadioButton;
    private JRadioButton mcmcRadioButton;
    private JScrollPane regionScrollPane;
    private JRadioButton maleRadioButton;
    private JList regionList;
    private JComboBox yearComboBox;
    /**
     * The raw JSON text set by read(); it stays null if reading fails.
     */
    private String json;

    /**
     * Rows from the JSON "data" array; OK scans all of them on every press.
     */
    private ArrayList dataList;
    /**
     * The four arrays are indexed by data type 0 to 5 in the order of plots, and each slot holds a
     * list rebuilt on every OK press.
     */
    private ArrayList[] startAges = new ArrayList[6];
    private ArrayList[] endAges = new ArrayList[6];
    private ArrayList[] radices = new ArrayList[6];
    private ArrayList[] values = new ArrayList[6];
    /**
     * The JSON "params" map, holding the region, sex and year strings, the age mesh, the title
     * fields and the curve maps keyed by data type.
     */
    private HashMap paramMap;
}
