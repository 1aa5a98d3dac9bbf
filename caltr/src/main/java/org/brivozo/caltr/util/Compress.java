/*
 * Zips one file from external storage into a single-entry archive, or extracts a zip's entries
 * into a directory. Every path is relative to the external storage root. The constructor fixes
 * both directories and both file names, so zip reads inDir/inFile and writes outDir/outFile, and
 * unzip reads inDir/inFile and writes into outDir. Any exception is printed and swallowed, so
 * callers get no signal of failure.
 */
package org.brivozo.caltr.util;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Compress {

  /**
   * Chunk size for both the copy buffer and the BufferedInputStream in zip.
   */
  private static final int BUFFER = 4096;
  private String inDir, inFile, outDir, outFile;

  public Compress(String inDir, String inFile, String outDir, String outFile) {
    this.inDir   = inDir;
    this.inFile  = inFile;
    this.outFile = outFile;
    this.outDir  = outDir;
  }

  public void zip() {
    try {
      BufferedInputStream origin = null;
      // Create the output directory
      File dirf = new File(Environment.getExternalStorageDirectory(), outDir);
      if(!dirf.exists()) {
        dirf.mkdirs();
      }
      // createNewFile only creates the file when it is absent; an existing archive is then
      // truncated by FileOutputStream.
      File f = new File(dirf, outFile);
      //if file doesn't exist, then create it
      f.createNewFile();
      FileOutputStream dest = new FileOutputStream(f);
      ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
          dest));
      byte data[] = new byte[BUFFER];

      // Create the input directory
      File inDirf = new File(Environment.getExternalStorageDirectory(), inDir);
      if(!inDirf.exists()) {
        inDirf.mkdirs();
      }
      File inFilef = new File(inDirf, inFile);
      FileInputStream fi = new FileInputStream(inFilef);
      origin = new BufferedInputStream(fi, BUFFER);

      // The entry takes only the file's base name, so unzipping it places the file directly under
      // the target directory.
      ZipEntry entry = new ZipEntry(inFilef.getName());
      out.putNextEntry(entry);
      int count;

      // Copies in chunks of up to 4096 bytes. read returns -1 at end of input, and count can be
      // smaller on the last chunk.
      while ((count = origin.read(data, 0, BUFFER)) != -1) {
        out.write(data, 0, count);
      }
      origin.close();

      // Closing the ZipOutputStream finishes the entry and writes the archive's central directory;
      // without it the zip cannot be read.
      out.close();
    } catch(Exception e) {
      e.printStackTrace();
    }

  }

  public void unzip() {
    try  {
      File inFilef = new File(Environment.getExternalStorageDirectory() + "/" + inDir, inFile);
      FileInputStream fin = new FileInputStream(inFilef);
      ZipInputStream zin = new ZipInputStream(fin); 
      ZipEntry ze = null; 
      
      while ((ze = zin.getNextEntry()) != null) { 
        // Create the output directory
        File outDirf = new File(Environment.getExternalStorageDirectory(), outDir);
        if(!outDirf.exists()) {
          outDirf.mkdirs();
        }

        File outFilef = new File(outDirf, ze.getName());
        // skip entries that would land outside the output directory
        if (!outFilef.getCanonicalPath().startsWith(outDirf.getCanonicalPath() + File.separator)) {
          zin.closeEntry();
          continue;
        }
        FileOutputStream fout = new FileOutputStream(outFilef);
        // Copies one byte per call until the current entry ends, where read returns -1.
        for (int c = zin.read(); c != -1; c = zin.read()) {
          fout.write(c); 
        }

        zin.closeEntry(); 
        fout.close(); 
      }
      zin.close();
    }  catch (Exception e) {
      e.printStackTrace(); 
    }
  }
}
