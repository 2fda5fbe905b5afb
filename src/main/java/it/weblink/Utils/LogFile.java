/*
 * Appends or rewrites one line of the form "date type description" in a log file, and moves the
 * file aside once it passes MAX_BYTES. The write mode is fixed when the object is built, and each
 * call opens, writes and closes the file.
 */
package it.weblink.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LogFile {
	
	public final static int MAX_BYTES = 500000;
	
	public final static int WRITE_NEW = 0;
	public final static int WRITE_APPEND = 1;
	
	private String fileName;
	private int operation;
	
	public LogFile(String fileName, int operation) {
		this.fileName = fileName;
		this.operation = operation;
	}
	
	public void setLogFile(String date, String tipologia, String desc){
		File logFile = new File(this.fileName);
		BufferedWriter buf;
		
		try {
			buf = null;
			if(!logFile.exists())
				logFile.createNewFile();
			
			//FILE MAGGIORE DI 500K
			if(logFile.length() > MAX_BYTES){
				// When the rename succeeds, logFile still names the original path, so the
				// FileWriter below starts a fresh file there.
				new File(this.fileName).renameTo(new File(this.fileName + "Old"));
			}
			
			switch (this.operation) {
			case WRITE_NEW:
				// WRITE_NEW truncates the file, so it holds only the latest line.
				buf = new BufferedWriter(new FileWriter(logFile, false));
				break;
			case WRITE_APPEND:
				buf = new BufferedWriter(new FileWriter(logFile, true));
				break;
			default:
				break;
			}
			
			buf.append(date+" "+tipologia+" "+desc);
			buf.newLine();
			buf.close();
		} catch (IOException e) {
			e.getMessage();
		}
	}
}
