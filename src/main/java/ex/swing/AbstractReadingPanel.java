/*
 * Shows samples read from an instrument's FIFO in a table, with a control column beside it for
 * starting reads, clearing and saving. Subclasses supply the device calls: retrieveData reads a
 * batch, addReadings moves it into the table, and doClearFifo empties the FIFO. A read starts from
 * the Get button or from update() in continuous mode. readFifoData() then runs a chain of
 * SwingWorkers, each reading at most FIFO_READ_COUNT_MAX samples off the event thread and starting
 * the next from done(). The chain's shared state is held in the flags stopFifoRead and reading and
 * in the remaining-count field. Every component and action is built lazily by its getter and
 * cached in a field.
 */
package ex.swing;

import ex.Sfp;
import ex.platform.PlatformCore;
import ex.util.MyFileFilter;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public abstract class AbstractReadingPanel extends JPanel
{
    public static final long serialVersionUID = -1;

    protected static final Dimension buttonSize = new Dimension(0, 20);
    protected double FIFO_READ_TIMEOUT = 10;
    /**
     * Largest sample count passed to one retrieveData call; bigger requests are split over
     * successive workers in chunks of this size.
     */
    protected int FIFO_READ_COUNT_MAX = 100;
    protected JPanel readingInfoPanel = null;
    protected JButton getReading = null;
    protected JButton saveToFile = null;
    protected JFileChooser saveFileChooser = null;
    protected Action fileSaveAction = null;
    protected JButton clearFIFO = null;
    protected JButton clearTable = null;
    protected JTextField count = null;
    protected JTextField remaining = null;
    protected JTable table = null;
    protected String[] columnNames;
    /**
     * Backing rows of the table model, seeded with TABLEDATA_INITIAL_SIZE empty rows so the table
     * shows a blank grid; cells of unfilled rows are null.
     */
    protected Vector<Object[]> tableData = null;
    protected final static int TABLEDATA_INITIAL_SIZE = 25;
    /**
     * Index of the next row addTableElement fills; rows below it hold real readings, and doSave
     * writes only those rows.
     */
    protected int tableDataTopElementIndex = 0;
    /**
     * While true, update() starts no new read; it is cleared only when the read chain ends.
     */
    protected boolean reading = false; // indicator if fifo is being read
    protected JScrollPane scrollPane = null;
    protected JCheckBox getAllCheckBox = null;
    protected JCheckBox getContinuousCheckBox = null;
    protected Action readingAction = null;
    protected Action clearFifoAction = null;
    protected Action clearTableAction = null;
    /**
     * True when no read chain is running or a stop was asked for; readFifoData() starts a chain
     * only when it is true, and each worker's done() ends the chain when it finds it true.
     */
    protected boolean stopFifoRead = true;
    protected Sfp sfpCalls = null;
    protected String name;

    public AbstractReadingPanel(Sfp sfpCalls, String[] columnNames, String name)
    {
        // These fields must be set before getScrollPane() runs, because building the table reads
        // columnNames to size the model and the placeholder rows.
        this.sfpCalls = sfpCalls;
        this.columnNames = columnNames;
        this.name = name;

        // Get the specific bluePanel
        setLayout(new java.awt.GridBagLayout());
        setName("BluePanel");

        // Add the data table.
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(10, 10, 10, 10);
        c.gridx = 0;
        c.gridy = 0;
        c.weighty = 1;
        c.weightx = 1;

        // The table takes column 0 and all spare space; the control panel in column 1 has weightx
        // 0, so it keeps its preferred width.
        add(getScrollPane(), c);

        c.gridx = 1;
        c.weightx = 0;
        c.insets = new Insets(0, 0, 0, 0);
        add(getReadingInfoPanel(), c);
    }

    /**
     * Receives the FIFO count and shows it in the remaining field, which readFifoData(int) later
     * parses as the number of samples available. In continuous mode, with samples waiting and no
     * read in flight, this begins a read automatically.
     */
    public void update(int count)
    {
        getRemainingTextField().setText(Integer.toString(count));
        if (!reading)
        {
            if (getGetContinuousCheckBox().isSelected() && count > 0)
            {
                readFifoData();
            }
        }
    }

    public void setEnabled(boolean val)
    {
        setAllEnabled(val);
    }

    /**
     * Get and GET ALL stay disabled while continuous mode is ticked, since reads then start on
     * their own; the count field stays disabled while GET ALL is ticked, because its value is then
     * ignored.
     */
    public void setAllEnabled(boolean val)
    {
        getGetAllCheckBox().setEnabled(val && !getGetContinuousCheckBox().isSelected());
        getGetContinuousCheckBox().setEnabled(val);
        getClearFIFOButton().setEnabled(val);
        getClearTableButton().setEnabled(val);
        getGetReadingButton().setEnabled(val && !getGetContinuousCheckBox().isSelected());
        getSaveToFileButton().setEnabled(val);

        getCountTextField().setEnabled(val && !getGetAllCheckBox().isSelected());
        getRemainingTextField().setEnabled(val);
    }

    /**
     * Two-column grid: continuous box across both columns, then Get with GET ALL, the count row,
     * the FIFO count row, the two clear buttons, and Save across both columns; gridy grows by one
     * per row.
     */
    protected JPanel getReadingInfoPanel()
    {
        JLabel l = null;

        if (readingInfoPanel == null)
        {
            readingInfoPanel = new JPanel();
            readingInfoPanel.setLayout(new java.awt.GridBagLayout());
            readingInfoPanel.setName("BlackPanel");

            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.HORIZONTAL;

            c.gridx = 0;
            c.gridy = 0;
            c.gridwidth = 2;
            c.insets = new Insets(4, 4, 4, 4);
            readingInfoPanel.add(getGetContinuousCheckBox(), c);

            c.gridwidth = 1;
            c.gridy++;
            readingInfoPanel.add(getGetReadingButton(), c);
            c.gridx++;
            readingInfoPanel.add(getGetAllCheckBox(), c);

            c.gridx = 0;
            c.gridy++;
            l = new JLabel("GET COUNT");
            l.setName("BlackPanel");
            readingInfoPanel.add(l, c);
            c.gridx++;
            readingInfoPanel.add(getCountTextField(), c);

            c.gridx = 0;
            c.gridy++;
            l = new JLabel("FIFO COUNT");
            l.setName("BlackPanel");
            readingInfoPanel.add(l, c);
            c.gridx++;
            readingInfoPanel.add(getRemainingTextField(), c);

            c.gridx = 0;
            c.gridy++;
            readingInfoPanel.add(getClearTableButton(), c);
            c.gridx++;
            readingInfoPanel.add(getClearFIFOButton(), c);

            c.gridy++;
            c.gridx = 0;
            c.gridwidth = 2;
            readingInfoPanel.add(getSaveToFileButton(), c);
        }

        return readingInfoPanel;
    }

    protected JCheckBox getGetAllCheckBox()
    {
        if (getAllCheckBox == null)
        {
            getAllCheckBox = new JCheckBox("GET ALL");
            getAllCheckBox.setName("BlackPanel");
            getAllCheckBox.setVerticalTextPosition(AbstractButton.CENTER);
            getAllCheckBox.setHorizontalTextPosition(AbstractButton.LEFT);

            getAllCheckBox.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The count only matters when GET ALL is off, as readFifoData(int) reads the
                    // whole FIFO count otherwise.
                    getCountTextField().setEnabled(!getAllCheckBox.isSelected());
                }
            }
            );

            getAllCheckBox.setToolTipText("When enabled, all available data will be retrieved from the instrument's FIFO when the Get button is clicked.");
        }

        return getAllCheckBox;
    }

    protected JCheckBox getGetContinuousCheckBox()
    {
        if (getContinuousCheckBox == null)
        {
            getContinuousCheckBox = new JCheckBox("GET CONTINUOUS");
            getContinuousCheckBox.setName("BlackPanel");

            getContinuousCheckBox.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Continuous mode reads from update(), so the manual Get button and GET ALL
                    // are disabled while it is ticked.
                    getGetAllCheckBox().setEnabled(!getContinuousCheckBox.isSelected());
                    getGetReadingButton().setEnabled(!getContinuousCheckBox.isSelected());
                }
            }
            );

            getContinuousCheckBox.setToolTipText("When enabled, data will be retrieved from the instrument's FIFO as soon as it is available.");
        }

        return getContinuousCheckBox;
    }

    protected AbstractTableModel model = null;

    /**
     * Reads rows straight from getData(); the row count includes the empty placeholder rows, and
     * no cell can be edited by the user.
     */
    protected AbstractTableModel getModel()
    {
        if (model == null)
        {
            model = new AbstractTableModel()
            {
                public static final long serialVersionUID = -1;

                public String getColumnName(int col)
                {
                    return columnNames[col].toString();
                }

                public int getRowCount()
                {
                    return getData().size();
                }

                public int getColumnCount()
                {
                    return columnNames.length;
                }

                public Object getValueAt(int row, int col)
                {
                    return getData().elementAt(row)[col];
                }

                public boolean isCellEditable(int row, int col)
                {
                    return false;
                }

                // Writes only inside the current bounds but fires a full data change either way.
                public void setValueAt(Object value, int row, int col)
                {
                    if ((row < getRowCount()) && (col < getColumnCount()))
                    {
                        getData().elementAt(row)[col] = value;
                    }

                    fireTableDataChanged();
                }
            };
        }

        return model;
    }

    protected Vector<Object[]> getData()
    {
        if (tableData == null)
        {
            tableData = new Vector<Object[]>();
        }

        return tableData;
    }

    /**
     * Creating the table also seeds the data with TABLEDATA_INITIAL_SIZE empty rows; this runs
     * only once, and the clear-table action reseeds the same way.
     */
    protected JTable getTable()
    {
        if (table == null)
        {
            table = new JTable(getModel());
            TableColumn column = null;

            // resize columns.
            for (int i = 0; i < table.getColumnCount(); i++)
            {
                table.getColumnModel().getColumn(i).setPreferredWidth(50);
            }

            // create initial data matrix
            for (int i = 0; i < TABLEDATA_INITIAL_SIZE; i++)
            {
                getData().add(new Object[columnNames.length]);
            }
        }

        return table;
    }

    protected JScrollPane getScrollPane()
    {
        if (scrollPane == null)
        {
            scrollPane = new JScrollPane(getTable());
            scrollPane.setName("ReadingScroll");
            scrollPane.setPreferredSize(new Dimension(150, 100));
        }

        return scrollPane;
    }

    protected JButton getGetReadingButton()
    {
        if (getReading == null)
        {
            getReading = new JButton("Get");
            getReading.setAction(getReadingAction());
            getReading.setPreferredSize(new Dimension(
                    getReading.getPreferredSize().width, buttonSize.height));
            getReading.setToolTipText("Retrieves up to the below number of samples from the instrument's FIFO.");
        }

        return getReading;
    }

    protected JTextField getCountTextField()
    {
        if (count == null)
        {
            // Starts disabled at 10; setAllEnabled enables it only while GET ALL is unticked.
            count = new JTextField("10");
            count.setEnabled(false);
            count.setToolTipText("The number of samples to retrieve from the instrument's FIFO.");
        }

        return count;
    }

    protected JTextField getRemainingTextField()
    {
        if (remaining == null)
        {
            remaining = new JTextField("0");
            remaining.setEditable(false);
            remaining.setEnabled(false);
            remaining.setToolTipText("The number of samples remaining in the instrument's FIFO");
        }

        return remaining;
    }

    protected JButton getSaveToFileButton()
    {
        if (saveToFile == null)
        {
            saveToFile = new JButton("Save Data");
            saveToFile.setAction(getFileSaveAction());
            saveToFile.setPreferredSize(new Dimension(
                    saveToFile.getPreferredSize().width, buttonSize.height));
            saveToFile.setToolTipText("Saves all data displayed in the table to a file.");
        }

        return saveToFile;
    }

    /**
     * Asks for a target file, offering the default name of the panel name plus " data.csv", and
     * returns null when no file comes back. Otherwise it opens the file, writes a header line with
     * the panel name, the connected client's address and the current time, then a blank line. The
     * caller must close the writer.
     */
    protected Writer startFile() throws IOException
    {
        File f = MyFileFilter.getFile(getSaveFileChooser(), name + " data.csv", "csv");
        if (f == null)
        {
            return null;
        }
        Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "ISO-8859-1"));

        out.write(String.format("Exported data from %s %s at %s\n\n",
                name,
                sfpCalls.getConnectedClient().getInetAddress(),
                DateFormat.getInstance().format(Calendar.getInstance().getTime())));

        return out;
    }

    /**
     * Writes a CSV: one line of column names, then one line per filled row, each value followed by
     * a comma. With 25 rows and tableDataTopElementIndex 3, only rows 0 to 2 are written.
     */
    protected void doSave()
    {
        try
        {
            sfpCalls.progressStart();
            Writer out = startFile();
            if (out == null)
            {
                // This path returns before the shared progressFinish call below, so it needs its
                // own.
                sfpCalls.progressFinish();
                return;
            }

            for (int col = 0; col < getTable().getColumnCount(); col++)
            {
                out.write(getTable().getColumnName(col) + ",");
            }
            out.write("\n");

            for (int row = 0; row < getTable().getRowCount() && row < tableDataTopElementIndex; row++)
            {
                for (int col = 0; col < getTable().getColumnCount(); col++)
                {
                    out.write(getTable().getValueAt(row, col) + ",");
                }

                out.write("\n");
            }

            out.close();
        }
        catch (IOException ioe)
        {
            sfpCalls.statusWarning("Error while saving file: " + ioe.getMessage());
        }

        sfpCalls.progressFinish();
    }

    protected Action getFileSaveAction()
    {
        if (fileSaveAction == null)
        {
            fileSaveAction = new AbstractAction("Save Data")
            {
                public static final long serialVersionUID = -1;

                public void actionPerformed(ActionEvent e)
                {
                    doSave();
                }
            };
            fileSaveAction.setEnabled(false);
        }

        return fileSaveAction;
    }

    protected JFileChooser getSaveFileChooser()
    {
        if (saveFileChooser == null)
        {
            saveFileChooser = new JFileChooser();
            saveFileChooser.addChoosableFileFilter(new MyFileFilter("csv", "CSV files"));
        }

        return saveFileChooser;
    }

    protected JButton getClearFIFOButton()
    {
        if (clearFIFO == null)
        {
            clearFIFO = new JButton("Clear FIFO");
            clearFIFO.setAction(getClearFifoAction());
            clearFIFO.setPreferredSize(new Dimension(
                    clearFIFO.getPreferredSize().width, buttonSize.height));
            clearFIFO.setToolTipText("Clears all data from the instrument's FIFO.");
        }

        return clearFIFO;
    }

    protected JButton getClearTableButton()
    {
        if (clearTable == null)
        {
            clearTable = new JButton("Clear Table");
            clearTable.setAction(getClearTableAction());
            clearTable.setPreferredSize(new Dimension(
                    clearTable.getPreferredSize().width, buttonSize.height));
            clearTable.setToolTipText("Clears all data from the display table.");
        }

        return clearTable;
    }

    /**
     * Starts a read chain only when none is running; the parsed count becomes the requested total.
     */
    protected void readFifoData()
    {
        sfpCalls.progressStart();
        if (stopFifoRead)
        {
            // A count that is no number asks for none (GET ALL and GET CONTINUOUS do not use it)
            int toGet = 0;
            try
            {
                toGet = Integer.parseInt(getCountTextField().getText());
            }
            catch (NumberFormatException e)
            {
            }
            stopFifoRead = false;
            readFifoData(toGet);
        }
    }

    protected abstract int retrieveData(int samples) throws IOException;

    /**
     * Picks how many samples to read: the requested total, or the whole FIFO count when continuous
     * or GET ALL is on or the FIFO holds fewer. One chunk of at most FIFO_READ_COUNT_MAX is read
     * in the background, and done() works out what is left and calls this again. Example: count
     * 250, FIFO 400, GET ALL off; if each call adds a full chunk, the reads are 100, 100 and 50,
     * and the remainder then falls to 0.
     */
    protected void readFifoData(final int toGet)
    {
        reading = true;

        final int inFifo = Integer.parseInt(getRemainingTextField().getText());
        final boolean cont = getGetContinuousCheckBox().isSelected();
        final boolean all = getGetAllCheckBox().isSelected();
        int samplesToRead = toGet;
        if (cont || all || inFifo < toGet)
        {
            samplesToRead = inFifo;
        }

        // Nothing to read: restore the button label and both flags so a later Get or update() can
        // start again.
        if (samplesToRead < 1)
        {
            sfpCalls.progressFinish();
            getGetReadingButton().setText("Get");
            stopFifoRead = true;
            reading = false;
            return;
        }

        final int sampleCount;
        if (samplesToRead > FIFO_READ_COUNT_MAX)
        {
            sampleCount = FIFO_READ_COUNT_MAX;
        }
        else
        {
            sampleCount = samplesToRead;
        }

        new SwingWorker<Integer, Void>()
        {
            @Override
            public Integer doInBackground() throws Exception
            {
                return retrieveData(sampleCount);
            }

            @Override
            public void done()
            {
                int more = 0;
                try
                {
                    // The worker's result is shown as the new FIFO count, which the next call in
                    // the chain parses as inFifo.
                    int newPages = get();
                    int added = addReadings();
                    getRemainingTextField().setText(Integer.toString(newPages));

                    // What is still owed: the remaining FIFO samples in continuous or GET ALL
                    // mode, otherwise the rest of the requested count.
                    more = (cont || all) ? inFifo - added : toGet - added;

                    if (more < 1)
                    {
                        stopFifoRead = true;
                    }
                }
                catch (InterruptedException e)
                {
                }
                catch (ExecutionException e)
                {
                    sfpCalls.statusWarning("Failed to get FIFO Data: " +
                            PlatformCore.getMessage(e));
                    stopFifoRead = true;
                }

                // A Stop press only sets stopFifoRead, so the chunk in flight finishes, and the
                // chain ends here on its next done().
                if (stopFifoRead)
                {
                    sfpCalls.progressFinish();
                    getGetReadingButton().setText("Get");
                    reading = false;
                }
                else
                {
                    readFifoData(more);
                }
            }
        }.execute();
    }

    protected abstract int addReadings();

    /**
     * The button label holds the toggle state: "Get" starts a chain and switches the label to
     * "Stop", and any other label asks the chain to stop. The label goes back to "Get" when the
     * chain ends.
     */
    protected Action getReadingAction()
    {
        if (readingAction == null)
        {
            readingAction = new AbstractAction("Get")
            {
                public static final long serialVersionUID = -1;

                public void actionPerformed(ActionEvent e)
                {
                    if (getGetReadingButton().getText() == "Get")
                    {
                        getGetReadingButton().setText("Stop");
                        readFifoData();
                    }
                    else
                    {
                        stopFifoRead = true;
                    }
                }
            };

            readingAction.setEnabled(false);
        }

        return readingAction;
    }

    /**
     * Fills the placeholder rows first, then grows by one row per entry once the index reaches
     * TABLEDATA_INITIAL_SIZE. At index 25 with 25 rows, a 26th row is appended and then set.
     */
    protected void addTableElement(Object[] entry)
    {
        // Check if table data needs to be re-allocated
        if (tableDataTopElementIndex >= TABLEDATA_INITIAL_SIZE)
        {
            getData().add(new Object[columnNames.length]);
        }


        // Set next element index with the given entry.
        getData().set(tableDataTopElementIndex++, entry);
    }

    protected abstract void doClearFifo() throws IOException;

    protected Action getClearFifoAction()
    {
        if (clearFifoAction == null)
        {
            clearFifoAction = new AbstractAction("Clear Fifo")
            {
                public static final long serialVersionUID = -1;

                // The action disables itself until the worker finishes so clears cannot overlap;
                // setEnabled in done() refers to this action.
                public void actionPerformed(ActionEvent event)
                {
                    setEnabled(false);

                    sfpCalls.progressStart();

                    new SwingWorker<Void, Void>()
                    {
                        @Override
                        public Void doInBackground() throws IOException
                        {
                            doClearFifo();
                            return null;
                        }

                        @Override
                        public void done()
                        {
                            sfpCalls.progressFinish();
                            setEnabled(true);
                            // get() rethrows any IOException from doClearFifo wrapped in
                            // ExecutionException, which is then shown as a warning.
                            try
                            {
                                get();
                            }
                            catch (InterruptedException e)
                            {
                            }
                            catch (ExecutionException e)
                            {
                                sfpCalls.statusWarning("Failed to clear FIFO: " +
                                        PlatformCore.getMessage(e));
                            }
                        }
                    }.execute();
                }
            };

            clearFifoAction.setEnabled(false);
        }

        return clearFifoAction;
    }

    protected Action getClearTableAction()
    {
        if (clearTableAction == null)
        {
            clearTableAction = new AbstractAction("Clear Table")
            {
                public static final long serialVersionUID = -1;

                public void actionPerformed(ActionEvent event)
                {
                    // Drops all readings and reseeds the empty rows, so the next addTableElement
                    // writes to row 0 again.
                    getData().clear();

                    tableDataTopElementIndex = 0;
                    for (int i = 0; i < TABLEDATA_INITIAL_SIZE; i++)
                    {
                        getData().add(new Object[columnNames.length]);
                    }

                    // Selects the first row and scrolls to the top so the cleared table is shown
                    // from its start.
                    getTable().getSelectionModel().setSelectionInterval(0, 0);
                    getTable().scrollRectToVisible(getTable().getCellRect(0, 0, true));
                    getScrollPane().repaint();
                }
            };

            clearTableAction.setEnabled(false);
        }

        return clearTableAction;
    }
}
