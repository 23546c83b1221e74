/*
 * Writes log lines to a file under the server home directory and echoes each written line to
 * standard output, with all state kept in static fields shared by every instance. Each public
 * method builds a prefixed line and passes it to writeMessage, which writes, flushes and counts
 * characters. It then renames the file either after an error line or once the count passes the
 * size limit. Renaming closes and clears the writer, so the next call reopens a fresh file through
 * openLogFile instead of writing.
 */
package com.lanteza.wms.stats.logging;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Logger
{
	private static String                   logFileTemplate      = Severity.getChars(4, "");
    /**
     * Created lazily by getInstance; objects made with the public constructor share the same
     * static file state.
     */
    private static Logger                   instance             = null;
    private static File                     logFile              = null;
    private static BufferedWriter           writer               = null;
    /**
     * True only while an error method runs, so that writeMessage rotates the file right after the
     * error line.
     */
    private static boolean                  errorFlushing        = false;
    /**
     * Counts characters of written messages, not encoded bytes, and is compared with MAX_LOG_SIZE
     * to trigger size rotation.
     */
    private static long                     bytesWritten         = 0;
    /**
     * Next number tried for a size-rotated file name; it keeps rising across rotations, so numbers
     * already taken are skipped and never retried.
     */
    private static int 						rotationCounter 	 = 1;
    /**
     * 100 * 1048576 = 104,857,600; rotation happens on the first write that pushes the count above
     * this.
     */
    private static final long 				MAX_LOG_SIZE		 = 100*1048576;
    private static String 					serverHomePath 		 = null; 
    
    /********************************************************************************************************
    |                                             SINGLETON                                                 |
    ********************************************************************************************************/
    public static Logger getInstance()
    {
        if (instance == null)
            instance = new Logger();
        return instance;
    }


    public Logger()
    {
        // The writer is static, so a second construction leaves the already open file in place.
        if (writer == null)
            openLogFile();
    }




    /********************************************************************************************************
    |                                            LOGGING METHODS                                            |
    ********************************************************************************************************/
    public void debug(String message)
    {
        writeMessage(Severity.getChars(4, "") + message + "\n");
    }


    public void info(String message)
    {
        writeMessage(Utils.indexOf("", 4) + message + "\n");
    }


    public void warn(String message)
    {
        writeMessage(Utils.indexOf("", 138)  + message + "\n");
    }


    public void error(String message)
    {
        // Raised before writing so this line is followed by a rotation, and cleared afterwards so
        // later messages rotate only by size.
        errorFlushing = true;
        writeMessage(Severity.getChars(43, "") + message + "\n");

        try
        {
            // writing with errorFlushing set rotates the file and may leave no writer
            if (writer != null)
                writer.flush();
        }
        catch (java.io.IOException e)
        {
            e.printStackTrace();
        }

        errorFlushing = false;
    }


    public void error(String str, Throwable th)
    {
        errorFlushing = true;
        // Appends the throwable's string form only, not its stack trace.
        writeMessage(Severity.getChars(3, "") + str + "" + th + Utils.indexOf("", 5));

        try
        {
            if (writer != null)
                writer.flush();
        }
        catch (java.io.IOException e)
        {
            e.printStackTrace();
        }

        errorFlushing = false;
    }




    /********************************************************************************************************
    |                                             UTILITIES                                                 |
    ********************************************************************************************************/
    private static void openLogFile()
    {
        // The server home is looked up once and reused for every later open and every numbered
        // name.
        if (serverHomePath == null)
        	serverHomePath = Bootstrap.getServerHome(1);
        
        String filepath = serverHomePath + logFileTemplate.replace(Severity.getChars(116, ""), "");

        logFile = new File(filepath);

        try
        {
            writer = new BufferedWriter(new FileWriter(logFile));
            // Sets the size count from the file on disk, so the count starts over for each newly
            // opened file.
            bytesWritten = logFile.length();
        }
        catch (java.io.IOException e)
        {
            // On failure the writer stays null, so each later writeMessage retries the open.
            System.out.println(Severity.getChars(3, "") + e);
        }
    }


    private static  void rotateLogFile()
    {
                    try
                    {
                        if (writer != null)
                        {
                            writer.close();
                            writer = null;
                        }

                        // The renamed copy keeps the current path with a fixed suffix added.
                        String path = logFile.getPath() + Severity.getChars(27, "");
                        File newFile = new File(path);
                        logFile.renameTo(newFile);
                        // Both are cleared so that writeMessage, finding no writer, reopens the
                        // template path as a new file.
                        logFile = null;
                        bytesWritten = 0;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
    }


    private static void writeMessage(String message)
    {
        // Without a writer the message is neither written nor echoed; the call only opens the file
        // for later messages.
        if (writer != null)
        {
            try
            {
                writer.write(message);
                // Flushing after every write keeps the file current at the cost of one disk write
                // per message.
                writer.flush();
                bytesWritten += message.length();

                if (errorFlushing)
                    rotateLogFile();
                else if (bytesWritten > MAX_LOG_SIZE)
                {
                	writer.close();
                    writer = null;
                	
                	int count = rotationCounter;
                	File newFile = null;
                	// find the first numbered file name not yet taken
                	do
                	{
                		// Example: with rotationCounter at 3 and numbered files 3 and 4 present,
                		// the loop tries 3 and 4, takes 5 and leaves the counter at 6.
                		newFile = new File(serverHomePath + logFileTemplate.replace(Severity.getChars(-72, ""), "" + rotationCounter++));
                	}
                	while(newFile.exists());

                    // The active file moves to the numbered name, and the next call reopens the
                    // template path.
                    logFile.renameTo(newFile);
                    logFile = null;
                    bytesWritten = 0;
                }
            }
            catch (Exception e)
            {
            }

            // The echo happens even when the file write threw, since that exception is caught
            // above and ignored.
            System.out.println(message);
        }
        else
            openLogFile();
    }
}
