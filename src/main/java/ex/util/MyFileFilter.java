package ex.util;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts directories and files with one extension.
 */
public class MyFileFilter extends FileFilter
{
    private String extension;
    private String description;

    public MyFileFilter(String extension, String description)
    {
        this.extension = extension;
        this.description = description;
    }

    @Override
    public boolean accept(File file)
    {
        return file.isDirectory() || file.getName().toLowerCase().endsWith("." + extension.toLowerCase());
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    /**
     * Asks the user for a file to save to, proposing the default name.
     * @return the chosen file, given the extension when it has none, or null if the user cancels.
     */
    public static File getFile(JFileChooser chooser, String defaultName, String extension)
    {
        chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), defaultName));
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
        {
            return null;
        }
        File file = chooser.getSelectedFile();
        if (!file.getName().contains("."))
        {
            file = new File(file.getPath() + "." + extension);
        }
        return file;
    }
}
