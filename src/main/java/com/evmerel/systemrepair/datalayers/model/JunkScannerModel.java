/*
 * Pairs a file with a stored byte size, an optional preformatted size string, a checked flag and
 * two more counters that nothing here derives. Four static comparators order lists of these
 * entries: sortBySize reads each file's length from disk, while the three band comparators read
 * the stored filesize and share compareRangeFirst to put one size band ahead of the rest.
 */
package com.evmerel.systemrepair.datalayers.model;

import java.io.File;
import java.util.Comparator;

public class JunkScannerModel {


    private File file;
    private boolean isChecked;

    /**
     * Only stored, never computed from filesize, so the two can differ if set separately.
     */
    private String fileSizeString;
    private long filesize;
    /**
     * totalSize and remainingSize are plain holders set by callers; no method here reads them.
     */
    private long totalSize;
    private long remainingSize;

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getRemainingSize() {
        return remainingSize;
    }

    public void setRemainingSize(long remainingSize) {
        this.remainingSize = remainingSize;
    }

    public JunkScannerModel() {
    }

    public File getFile() {
        return file;
    }

    public String getFileSizeString() {
        return fileSizeString;
    }

    public long getFilesize() {
        return filesize;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setFileSizeString(String fileSizeString) {
        this.fileSizeString = fileSizeString;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }


    public JunkScannerModel(File file, long filesize, boolean isChecked) {
        this.file = file;
        this.filesize = filesize;
        this.isChecked = isChecked;
    }

    public JunkScannerModel(File file, long filesize, String fileSizeString, boolean isChecked) {
        this.file = file;
        this.filesize = filesize;
        this.fileSizeString = fileSizeString;
        this.isChecked = isChecked;
    }
    public static Comparator<JunkScannerModel> sortBySize = new Comparator<JunkScannerModel>() {
        @Override
        public int compare(JunkScannerModel o1, JunkScannerModel o2) {
            // Uses File.length() rather than the stored filesize, with integer division to whole
            // thousands of bytes, so 1,000 and 1,999 bytes both give 1 and compare equal; a
            // missing file reads as length 0.
            int size1 = (int) (o1.getFile().length() / 1000);
            int size2 = (int) (o2.getFile().length() / 1000);
            // Comparing size2 to size1 puts larger files first.
            return Integer.valueOf(size2).compareTo(size1);
        }
    };
    public static Comparator<JunkScannerModel> sortBySize50100 = new Comparator<JunkScannerModel>() {
        @Override
        public int compare(JunkScannerModel o1, JunkScannerModel o2) {
            long size1 = o1.getFilesize();
            long size2 = o2.getFilesize();

            // Sizes in 52,428,800 to 104,857,600 bytes inclusive (50 to 100 MiB) come first,
            // larger first; the others follow, smaller first.
            return compareRangeFirst(size1, size2, 50 * 1024 * 1024, 100 * 1024 * 1024);

        }
    };
    public static Comparator<JunkScannerModel> sortBySize2050 = new Comparator<JunkScannerModel>() {
        @Override
        public int compare(JunkScannerModel o1, JunkScannerModel o2) {
            long size1 = o1.getFilesize();
            long size2 = o2.getFilesize();

            // Band is 20,971,520 to 52,428,800 bytes inclusive; exactly 50 MiB is also inside the
            // sortBySize50100 band.
            return compareRangeFirst(size1, size2, 20 * 1024 * 1024, 50 * 1024 * 1024);

        }
    };
    public static Comparator<JunkScannerModel> sortBySize1020 = new Comparator<JunkScannerModel>() {
        @Override
        public int compare(JunkScannerModel o1, JunkScannerModel o2) {
            long size1 = o1.getFilesize();
            long size2 = o2.getFilesize();

            // Band is 10,485,760 to 20,971,520 bytes inclusive.
            return compareRangeFirst(size1, size2, 10 * 1024 * 1024, 20 * 1024 * 1024);

        }
    };

    // Sizes in low..high inclusive come first, larger first; the others follow, smaller first.
    private static int compareRangeFirst(long size1, long size2, long low, long high) {
        boolean inRange1 = size1 >= low && size1 <= high;
        boolean inRange2 = size2 >= low && size2 <= high;
        // When only one size is in the band it wins: with low 10 MiB and high 20 MiB, 15 MiB
        // against 30 MiB gives -1, so the 15 MiB entry comes first.
        if (inRange1 != inRange2) return inRange1 ? -1 : 1;
        // Reaching here means both flags match, so testing one covers both: two in-band sizes go
        // descending, two out-of-band ones ascending, e.g. 5 MiB before 30 MiB.
        if (inRange2) {
            return Long.valueOf(size2).compareTo(size1);
        } else
            return Long.valueOf(size1).compareTo(Long.valueOf(size2));
    }
}
