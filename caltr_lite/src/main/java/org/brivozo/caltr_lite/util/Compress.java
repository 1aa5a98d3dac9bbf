/*
 * Zips one file into a single-entry archive, or extracts every entry of an archive, with all paths
 * resolved under external storage. The constructor only stores the four names: zip() reads
 * inDir/inFile and writes outDir/outFile, while unzip() reads the archive at inDir/inFile and
 * writes its entries into outDir. Both methods catch every exception and only print it, so callers
 * get no failure signal.
 */
package org.brivozo.caltr_lite.util;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Compress is a simple utility class for zipping and unzipping files
 */
public class Compress {
  /**
   * Chunk size for the read buffer in zip() and for the BufferedInputStream around the input.
   */
  private static final int BUFFER = 4096;  
  private String inDir;
  private String inFile;
  private String outDir;
  private String outFile;

  /**
   * Constructor
   *
   * @param _inDir The directory to take files to compress from (starting from external storage)
   * @param _inFile The file to compress
   * @param _outDir The directory to place compressed files
   * @param _outFile The file to place compressed files
   */
  public Compress(String _inDir, String _inFile, String _outDir, String _outFile) {
    inDir = _inDir;
    inFile = _inFile;
    outFile = _outFile;
    outDir = _outDir;
  }

  /** Start the compression */
  public void zip() {

    try  {
      File out_dirf = new File(Environment.getExternalStorageDirectory(), outDir);
      if(!out_dirf.exists()) out_dirf.mkdirs();

      File outf = new File(out_dirf, outFile);
      outf.createNewFile();


      FileOutputStream dest = new FileOutputStream(outf);
      ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
      byte data[] = new byte[BUFFER];

      File inpf = new File(Environment.getExternalStorageDirectory(), inDir);

      // Only the input directory is created here; a missing input file still makes FileInputStream
      // throw.
      if(!inpf.exists()) inpf.mkdirs();

      File inf = new File(inpf, inFile);

      FileInputStream fi = new FileInputStream(inf);
      BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
              
      // The entry is named by the bare file name, so a source at a/b.txt unzips to outDir/b.txt.
      ZipEntry entry = new ZipEntry(inf.getName());

      out.putNextEntry(entry);

      int count;
      while ((count = origin.read(data, 0, BUFFER)) != -1) {
          out.write(data, 0, count);
      }

      origin.close();
      // Closing the zip stream finishes the entry and writes the archive's central directory.
      out.close();
    } catch (Exception e) {
      e.printStackTrace();
    }      
  }

  /** Start the decompression */
  public void unzip() {
    try  {
      FileOutputStream fout = null;
      File dest_dirf = null;
      File dest_filef = null;

      File inf = new File(Environment.getExternalStorageDirectory() + "/" + inDir, inFile);

      FileInputStream fin = new FileInputStream(inf);
      ZipInputStream zin = new ZipInputStream(fin);

      ZipEntry ze = null;

      while ((ze = zin.getNextEntry()) != null) {
          dest_dirf = new File(Environment.getExternalStorageDirectory(), outDir);
          if(!dest_dirf.exists()) dest_dirf.mkdirs();

          dest_filef = new File(dest_dirf, ze.getName());

          // Skips entries whose canonical path falls outside the destination, such as names
          // containing ../. The trailing separator stops a sibling directory like outDir2 from
          // passing the prefix test.
          String destDirPath = dest_dirf.getCanonicalPath() + File.separator;
          if (!dest_filef.getCanonicalPath().startsWith(destDirPath)) {
              zin.closeEntry();
              continue;
          }

          fout = new FileOutputStream(dest_filef);
          // Copies one byte per call until read returns -1 at the end of the entry.
          for (int c = zin.read(); c != -1; c = zin.read()) {
           fout.write(c);
          }

          zin.closeEntry();
          fout.close();
      }

      zin.close();

    } catch(Exception e) {
      e.printStackTrace();
    }
  }
}
