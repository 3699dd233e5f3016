package hu.garvilor.penalty.handler;

import hu.garvilor.penalty.PenaltyShell;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Static utility class that handles file-related operations and methods.
 * @version 4.1
 */
public final class FileHandler
{
	/**
	 * Reads all the lines from the specified File and returns them in an ArrayList.
	 * This method assumes that the file given to it to read is fully readable.
	 * @param file
	 * @param encoding
	 * @return ArrayList<String> of all lines from the file, or null if the file is null or does not exist.
	 * @throws IOException
	 */
	public static ArrayList<String> readLinesFromFile(File file, String encoding) throws java.io.IOException
    {
    	if(file == null)
    		return null;
    	
    	if(file.exists())
    	{
    		// Each stream is closed only after the loop ends, so an IOException from readLine
    		// leaves all three open.
    		FileInputStream fis = new FileInputStream(file);
    		InputStreamReader isr = new InputStreamReader(fis, encoding);
    		BufferedReader br = new BufferedReader(isr);
    		String line;
    		ArrayList<String> lines = new ArrayList<String>();
    		// readLine strips line terminators, so a trailing newline at end of file adds no empty
    		// last entry.
    		while((line = br.readLine()) != null)
    		{
    			lines.add(line);
    		}
    		br.close();
    		isr.close();
    		fis.close();
    		return lines;
    	}
    	else
    	{
    		// Callers must tell a missing file (null) apart from an empty one (an empty list).
    		return null;
    	}
    }
	/**
     * Saves the list of lines into the given file using UTF-8.
     * @param lines
     * @param file
     * @throws IOException
     */
    static public void saveToFile(final Collection<String> lines, final File file) throws java.io.IOException
    {
        FileHandler.saveToFile(lines, file, "UTF-8");
    }
    
    /**
     * Saves the list of lines into the given file.
     * @param lines
     * @param outputFile
     * @param encoding
     * @throws IOException
     */
    static public void saveToFile(final Collection<String> lines, final File outputFile, final String encoding) throws java.io.IOException
    {
    	// createNewFile can fail without throwing; the second exists() check catches that case and
    	// reports it.
    	if(!outputFile.exists())
    	{
    		outputFile.createNewFile();
    	}
    	if(outputFile.exists())
    	{
	        // FileOutputStream opened without append mode truncates any existing content.
	        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), encoding));
	        for(final String line : lines)
	        {
	            // Every line, including the last, ends with a bare "\n" whatever the platform.
	            out.write(line + "\n");
	        }
	        out.flush();
	        out.close();
    	}
    	else
    	{
    		PenaltyShell.getShell().getLogger().logError("Failed to create the file: " + outputFile.getAbsolutePath());
            throw new IOException("Failed to create the file: " + outputFile.getAbsolutePath());
    	}
    }
    
    /**
     * Returns the FileHandler class implementation's version.
     * @return string version
     */
    public static final String getVersion()
    {
    	return "4.1";
    }
}
