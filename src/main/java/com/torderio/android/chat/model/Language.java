/*
 * Row type for the LANGUAGE table. LanguageDao fills its package-private fields by column position
 * and uses code as the primary key, so a stored language is replaced by code.
 */
package com.torderio.android.chat.model;

/** A language the server offers, keyed by its code; downloadUrl is its strings file. */
public class Language {
    String code, name, flag, downloadUrl;

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getFlag() { return flag; }
    public void setFlag(String flag) { this.flag = flag; }
    public String getDownloadUrl() { return downloadUrl; }
    public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }
}
