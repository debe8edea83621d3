/*
 * Starts Table.main once and keeps its displayable Table frame in a static field for all tests.
 * open() drives that frame on the event thread as a user would: it selects Europe, Male and a
 * display mode, presses OK, and gathers each frame whose title contains ": " into a sorted map
 * keyed by the text before it. The tests compare the tables' column names and cell values, and one
 * builds a second Table from edited JSON through reflection. find() searches component trees depth
 * first and is used by GraphTest too.
 */
package uw.ihme.dismod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Table job as its main() builds it: the tables that open for Europe, male, in each display
 * mode.
 */
public class TableTest
{
    private static Table table;

    @BeforeClass
    public static void start() throws Exception
    {
        Table.main(new String[0]);
        // The empty task waits until events queued ahead of it, such as any that main posted, have
        // run, so the frame exists when it is searched.
        SwingUtilities.invokeAndWait(() -> {});
        for (Frame frame : Frame.getFrames())
            if (frame instanceof Table && frame.isDisplayable())
                table = (Table) frame;
    }

    @AfterClass
    public static void close()
    {
        for (Window window : Window.getWindows())
            window.dispose();
    }

    @Test
    public void opensMcmcTablesOfTheSelectedRows() throws Exception
    {
        Map<String, JTable> tables = open("MCMC+Data");
        // The keys come out in alphabetical order because open() fills a TreeMap.
        assertEquals(Arrays.asList("all-cause mortality data", "case fatality data", "incidence data",
                "prevalence data", "remission data"), new ArrayList<>(tables.keySet()));
        JTable prevalence = tables.get("prevalence data");
        assertEquals(Arrays.asList("Data Value", "MCMC_Mean", "MCMC_Median", "Lower_UI", "Upper_UI"),
                columns(prevalence));
        // Europe, male, ages 0 to 19: 2 per 1000. The rows of Asia, and of females, at 20 to 39 do
        // not show.
        assertEquals("0.002", prevalence.getModel().getValueAt(10, 1));
        assertEquals("0.0", prevalence.getModel().getValueAt(25, 1));
        // Incidence has no MCMC mean and case fatality, which has no rows, no median. The upper UI
        // at age 50 is 0.0072 and 0.036.
        JTable incidence = tables.get("incidence data");
        assertEquals(Arrays.asList("Data Value", "MCMC_Median", "Lower_UI", "Upper_UI"), columns(incidence));
        assertEquals("0.0072", incidence.getModel().getValueAt(50, 4));
        JTable caseFatality = tables.get("case fatality data");
        assertEquals(Arrays.asList("MCMC_Mean", "Lower_UI", "Upper_UI"), columns(caseFatality));
        assertEquals("0.036", caseFatality.getModel().getValueAt(50, 3));
    }

    @Test
    public void maleIsOffWhereOnlyFemalesAndTotalsWereFitted() throws Exception
    {
        Table[] other = new Table[1];
        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                // Everything runs inside invokeAndWait, so a reflection failure wrapped in
                // RuntimeException reaches the test as an InvocationTargetException and fails it.
                other[0] = new Table();
                Field json = Table.class.getDeclaredField("json");
                json.setAccessible(true);
                // Drops male from the fitted sexes in the private json text, then runs the private
                // parse() on the edited text.
                json.set(other[0], ((String) json.get(other[0])).replace("male; female; total", "female; total"));
                Method parse = Table.class.getDeclaredMethod("parse");
                parse.setAccessible(true);
                parse.invoke(other[0]);
            }
            catch (ReflectiveOperationException e)
            {
                throw new RuntimeException(e);
            }
        });
        // find returns the first button with that text anywhere in the frame.
        assertFalse(find(other[0], AbstractButton.class, "Male").isEnabled());
        assertTrue(((AbstractButton) find(other[0], AbstractButton.class, "Female")).isSelected());
        SwingUtilities.invokeAndWait(() -> other[0].dispose());
    }

    @Test
    public void mapAndDataModesTakeTheirColumns() throws Exception
    {
        Map<String, JTable> tables = open("MAP+Data");
        assertEquals(Arrays.asList("Data Value", "MAP"), columns(tables.get("prevalence data")));
        assertEquals(Arrays.asList("MAP"), columns(tables.get("case fatality data")));

        tables = open("Data");
        assertEquals(Arrays.asList("Data Value"), columns(tables.get("prevalence data")));
        // Without rows there is nothing to show.
        assertFalse(tables.containsKey("case fatality data"));
        assertFalse(tables.containsKey("remission data"));
    }

    /**
     * Selects Europe, male and a display mode, presses OK and returns the tables that open by
     * data type.
     */
    private static Map<String, JTable> open(String mode) throws Exception
    {
        Map<String, JTable> tables = new TreeMap<>();
        SwingUtilities.invokeAndWait(() ->
        {
            // Disposing every other frame first removes tables from earlier calls and any Graph
            // frames, so only the frames this OK opens are displayable below.
            for (Frame frame : Frame.getFrames())
                if (frame != table)
                    frame.dispose();
            ((JList) find(table, JList.class, null)).setSelectedValue("Europe", false);
            ((AbstractButton) find(table, AbstractButton.class, "Male")).doClick();
            ((AbstractButton) find(table, AbstractButton.class, mode)).doClick();
            ((AbstractButton) find(table, AbstractButton.class, "OK")).doClick();
            for (Frame frame : Frame.getFrames())
                if (frame.isDisplayable() && frame.getTitle().contains(": "))
                {
                    JScrollPane scroll = (JScrollPane) ((JFrame) frame).getContentPane().getComponent(0);
                    tables.put(frame.getTitle().split(": ")[0], (JTable) scroll.getViewport().getView());
                }
        });
        return tables;
    }

    /** The visible columns, after the age */
    private static List<String> columns(JTable jTable)
    {
        List<String> names = new ArrayList<>();
        // getColumnCount and getColumnName work on the view, so columns the table hides are not
        // listed.
        for (int i = 0; i < jTable.getColumnCount(); i++)
            names.add(jTable.getColumnName(i));
        return names;
    }

    static Component find(Container container, Class<?> type, String text)
    {
        for (Component component : container.getComponents())
        {
            // When text is given, the component is cast to AbstractButton, so a non-null text must
            // go with a button type; a null text matches the first component of the type.
            if (type.isInstance(component)
                    && (text == null || text.equals(((AbstractButton) component).getText())))
                return component;
            // The search is depth first, so the first match in component order wins.
            if (component instanceof Container)
            {
                Component found = find((Container) component, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
