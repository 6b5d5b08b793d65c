/*
 * Holds one installed app's display data (name, package, icon), two independent boolean flags,
 * four byte counts and an optional file, all set through constructors or setters with no
 * validation. The static comparator sortByCacheSize reads only the two cache counts to order these
 * objects by combined cache, largest first. Fields a constructor does not take keep Java defaults:
 * 0, false or null.
 */
package com.evmerel.systemrepair.datalayers.model;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.Comparator;

public class AppDetails {

    private int id;
    private String appName;
    private String packageName;
    private Drawable appIcon;
    /**
     * isChecked and isSelected are stored separately; no method here sets one from the other.
     */
    private boolean isChecked;
    private boolean isSelected;
    /**
     * The four sizes are stored as given; nothing here sums or checks them except the comparator,
     * which uses only the two cache fields.
     */
    private long cacheSize;
    private long dataSize;
    private long externalCacheSize;
    private long externalDataSize;
    private File file;

    /**
     * Leaves every field at its default, so callers fill it through setters.
     */
    public AppDetails() {
    }


    public Drawable getAppIcon() {
        return appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public long getDataSize() {
        return dataSize;
    }

    public long getExternalCacheSize() {
        return externalCacheSize;
    }

    public long getExternalDataSize() {
        return externalDataSize;
    }

    public File getFile() {
        return file;
    }

    public int getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public void setDataSize(long dataSize) {
        this.dataSize = dataSize;
    }

    public void setExternalCacheSize(long externalCacheSize) {
        this.externalCacheSize = externalCacheSize;
    }

    public void setExternalDataSize(long externalDataSize) {
        this.externalDataSize = externalDataSize;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Sizes stay 0 and file stays null with this constructor, so such an object sorts at or after
     * every object with a positive cache total unless the cache setters are called.
     */
    public AppDetails(int id, String appName, String packageName, Drawable appIcon, boolean isChecked) {
        this.id = id;
        this.appName = appName;
        this.packageName = packageName;
        this.appIcon = appIcon;
        this.isChecked = isChecked;
    }

    public AppDetails(int id, String appName, String packageName, Drawable appIcon, boolean isChecked, long cacheSize, long dataSize, long externalCacheSize, long externalDataSize) {
        this.id = id;
        this.appName = appName;
        this.packageName = packageName;
        this.appIcon = appIcon;
        this.isChecked = isChecked;
        this.cacheSize = cacheSize;
        this.dataSize = dataSize;
        this.externalCacheSize = externalCacheSize;
        this.externalDataSize = externalDataSize;
    }

    /**
     * id stays 0 and both flags false, so objects built this way all share id 0.
     */
    public AppDetails(String appName, Drawable appIcon, String packageName) {
        this.appName = appName;
        this.appIcon = appIcon;
        this.packageName = packageName;
    }

    // Sorts by total (internal + external) cache size, largest first
    public static Comparator<AppDetails> sortByCacheSize = new Comparator<AppDetails>() {
        @Override
        public int compare(AppDetails o1, AppDetails o2) {
            // Internal plus external cache, e.g. 3,000 + 1,000 = 4,000.
            long cacheTotal1 = o1.getCacheSize() + o1.getExternalCacheSize();
            long cacheTotal2 = o2.getCacheSize() + o2.getExternalCacheSize();
            // Comparing the second total to the first reverses natural order: with totals 4,000
            // and 1,000, compare returns Long(1,000).compareTo(4,000), which is negative, so the
            // 4,000 entry comes first.
            return Long.valueOf(cacheTotal2).compareTo(cacheTotal1);
        }
    };
}
