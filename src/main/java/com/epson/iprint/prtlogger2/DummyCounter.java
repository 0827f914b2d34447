/*
 * A VarSizeCounterBase with capacity zero that keeps no record. saveRecord does nothing, and
 * restoreRecord always reports success. Its data set matches every key, ignores added values and
 * writes zero bytes.
 */
package com.epson.iprint.prtlogger2;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
  * Dummy counter class
  */
public class DummyCounter extends VarSizeCounterBase {
    public DummyCounter() {
        super(0);
    }

    static class MyDataSet implements DataSet, Serializable{
        private static final long serialVersionUID = 1L;

        @Override
        public boolean matchKey(DataSet other) {
            return true;
        }

        @Override
        public void addValue(DataSet other) {

        }

        @Override
        public void writeBinary(byte[] bin, int pos) {
            // do nothing
        }

        @Override
        public int binarySize() {
            return 0;
        }
    };

    @Override
    public void addData(DataSet dataSet) {
        // Any attempt to add data fails with a RuntimeException, so this counter must never be
        // given data sets.
        throw new RuntimeException("VarSizeCounter type error");
    }

    @Override
    public String getRecordFile() {
        // No file is read or written under this name, because save and restore ignore their file.
        return " _dummy_ ";
    }

    @Override
    public void saveRecord(File recodeFile) throws IOException {
        // do nothing
    }

    @Override
    public boolean restoreRecord(File recodeFile) {
        return true;
    }
}
