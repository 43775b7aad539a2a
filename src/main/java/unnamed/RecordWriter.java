package unnamed;

import javax.microedition.rms.RecordStore;

class RecordWriter implements Runnable {
    private final String recordName;
    private final int recordIndex;
    private final byte[] recordData;

    RecordWriter(String recordName, int recordIndex, byte[] recordData) {
        this.recordName = recordName;
        this.recordIndex = recordIndex;
        this.recordData = recordData;
    }

    public final void run() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            // Record ids start at 1, and null data is written as the single zero byte placeholder.
            // In an existing store, only the record at recordIndex is overwritten.
            byte[] buf = new byte[]{0};
            byte[] data = recordData == null ? buf : recordData;
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(recordIndex, data, 0, data.length);
            } else {
                // In an empty store this creates records 1 to 3, each holding a single zero byte.
                // The data goes at recordIndex.
                for (int i = 1; i < 4; ++i) {
                    if (i == recordIndex) {
                        recordStore.addRecord(data, 0, data.length);
                    } else {
                        recordStore.addRecord(buf, 0, 1);
                    }
                }
            }
        }
        catch (Exception ex) {
        }
        finally {
            // The store is closed whether the write succeeded or failed.
            try { recordStore.closeRecordStore(); } catch (Exception closeEx) {}
        }
        MonkeyKingScreen.showMessageBox = false;
    }
}
