/*
 * Copies a file through gzip compression or decompression in 1024-byte chunks. Each method returns
 * true on success, or false after printing an IOException. Both delete an existing destination
 * first. The finally block closes the streams again, so a failure partway through still releases
 * them.
 */
package it.weblink.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZip {
	
	public static boolean compressFile(String source, String dest){
		boolean result = false;
		GZIPOutputStream gzos = null;
		FileInputStream in = null;
		byte[] buffer = new byte[1024];
		int len;
		
		try {
			if(new File(dest).exists())
				new File(dest).delete();
			
			gzos = new GZIPOutputStream(new FileOutputStream(dest));
			in = new FileInputStream(source);
			
				while ((len = in.read(buffer)) > 0) {
					gzos.write(buffer, 0, len);
				}
			
		in.close();
		// finish() writes the remaining compressed data and the gzip trailer before the stream is
		// closed.
		gzos.finish();
		gzos.close();
		return true;
		
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			FileUtils.closeQuietly(in, gzos);
		}
		return result;
	}

	public static boolean decompressFile(String source, String dest){
		boolean result = false;
		
		GZIPInputStream gzis;
		FileInputStream in = null;
		FileOutputStream out = null;
		byte[] buffer = new byte[1024];
		int len;
		
		try {
			if(new File(dest).exists())
				new File(dest).delete();
			
			in = new FileInputStream(source);
			gzis = new GZIPInputStream(in);
            
			out = new FileOutputStream(dest);

			// Example: a 2500-byte payload is written as 1024, 1024 and 452 bytes, and a read
			// result that is not positive ends the loop.
			while ((len = gzis.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			
			gzis.close();
			out.flush();
			out.close();

			return true;
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			FileUtils.closeQuietly(in, out);
		}
		return result;
	}
}
