/*
 * Computes the MD5 digest of a stream, read in 8192-byte chunks to its end, as a lowercase hex
 * string; the stream is left open for the caller to close.
 */
package com.epson.photopicker.data.helper;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hash calculation.
 */
public class Md5HashCalculator implements HashCalculator {
  private static final int BUFFER_SIZE = 8192;

  @Override
  public String md5(InputStream is) throws IOException {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] buffer = new byte[BUFFER_SIZE];
      int bytesRead;

      while ((bytesRead = is.read(buffer)) != -1) {
        md.update(buffer, 0, bytesRead);
      }

      byte[] digest = md.digest();
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
        // Each of the 16 digest bytes becomes two hex digits, giving 32 characters; %02x keeps
        // leading zeros, so 0x0a becomes "0a".
        sb.append(String.format("%02x", b));
      }

      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e); // MD5 is expected to always be available.
    }
  }
}
