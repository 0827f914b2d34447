package com.epson.photopicker.data.helper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image Hash Calculator (MD5) Abstraction Interface
 */
public interface HashCalculator {
  /**
   * Reads the stream to its end and leaves it open; the caller closes it.
   */
  String md5(InputStream is) throws IOException;
}
