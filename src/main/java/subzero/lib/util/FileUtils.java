/*
 * Static helpers for whole-file work: writing a DOM document, reading and writing text, deleting
 * files by regex or recursively, and computing a CRC32 checksum. Several methods catch their own
 * exceptions and signal failure by printing a stack trace, returning null or returning false
 * instead of throwing.
 */
package subzero.lib.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.zip.CRC32;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class FileUtils
{
	public static void writeXmlFile(Document doc, File filename)
	{
		try
		{
			Source source = new DOMSource(doc);
			Result result = new StreamResult(filename);
			// A default identity transformer writes the DOM unchanged; configuration or transform
			// failures are printed and the method returns normally.
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(source, result);
		} catch (TransformerConfigurationException e)
		{
			e.printStackTrace();
		} catch (TransformerException e)
		{
			e.printStackTrace();
		}
	}

	public static String readFile(String filename)
	{
		return readFile(new File(filename));
	}

	public static String readFile(File file)
	{
		String contents = "";
		try (BufferedReader reader = new BufferedReader(new FileReader(file)))
		{
			char[] cbuf = new char[(int) file.length()];
			reader.read(cbuf);
			char[] finalbuf = new char[cbuf.length];
			int j = 0;

			// drop carriage returns, pad the rest with spaces that trim() removes
			for (int i = 0; i < cbuf.length; i++)
				if (cbuf[i] != '\r')
					finalbuf[j++] = cbuf[i];

			// Example: "a\r\nb" fills four chars, copies "a\nb" and pads one space, which the
			// final trim drops along with any real leading or trailing whitespace.
			while (j < cbuf.length)
				finalbuf[j++] = ' ';

			contents = new String(finalbuf);
		} catch (Exception e)
		{
			// Any failure, including a missing file, yields null rather than an empty string.
			return null;
		}
		return contents.trim();
	}

	public static void writeFile(String filename, String data)
	{
		writeFile(new File(filename), data);
	}

	public static void writeFile(File file, String data)
	{
		String line;
		BufferedReader dataReader = new BufferedReader(new StringReader(data));
		// Every line, the last included, gets the platform separator, so "x\ny" becomes x,
		// separator, y, separator, whatever the input's line endings were.
		String ls = System.getProperty("line.separator", "\n");
		try
		{
			if (file.getParentFile() != null)
			{
				file.getParentFile().mkdirs();
			}
			PrintWriter writer = new PrintWriter(new FileWriter(file));

			while ((line = dataReader.readLine()) != null)
				writer.write(line + ls);
			writer.close();

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the files which match the given pattern. Supports regular expressions based matching.
	 * 
	 * @param directory
	 * @param strPattern
	 * @return false if no file matched, true otherwise
	 */
	public static boolean patternDelete(String directory, String strPattern)
	{
		RegExpressionFileFilter regexFilter = new RegExpressionFileFilter(strPattern);
		File dir = new File(directory);
		File[] fileList = dir.listFiles(regexFilter);

		// The regex must match the whole file name, not just part of it.
		if (fileList == null || fileList.length == 0)
			return false;
		for (File rmFile : fileList)
		{
			rmFile.delete();
		}

		// True whenever something matched, whether or not each delete succeeded.
		return true;
	}

	public static boolean recursiveDelete(File f)
	{
		// A null or already missing file counts as deleted.
		if (f == null || !f.exists())
			return true;
		// Children go first because a non-empty directory cannot be deleted; the result reflects
		// only the final delete of f itself.
		if (f.isDirectory())
		{
			File children[] = f.listFiles();
			// An unlistable directory (null) is left to the delete below, which then fails.
			for (int i = 0; children != null && i < children.length; i++)
				recursiveDelete(children[i]);
		}
		return f.delete();
	}

	public static CRC32 getCRC(File f)
	{
	    // Reads the file in 16 KB chunks and returns the checksum object itself; any read error
	    // gives null.
	    try (FileInputStream fin = new FileInputStream(f))
	    {
	        CRC32 crc = new CRC32();
	        crc.reset();
	        byte[] buf = new byte[16384];
	        for(int len; (len = fin.read(buf)) != -1;)
	        {
	            crc.update(buf, 0, len);
	        }               
	        return crc;
	    }
	    catch(IOException ioe)
	    {
	        ioe.printStackTrace();
	        return null;
	    }
	}
}
