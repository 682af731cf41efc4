/*
 * Holds one summary entry's display values: name, description, icon, link, title, and a count with
 * its total. Fields start null or zero, and each setter stores what it receives without checks.
 * Nothing ties count to total or requires count to stay at or below it. The icon can be set from
 * outside but is read only inside the class.
 */
package com.torderio.android.profile;

public final class ProfileSummary {

    private String name;
    private String description;
    private String icon;

    private String url;

    private String title;
    private int count;
    private int total;

    public final String getName() {
        return name;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(final String description) {
        this.description = description;
    }

    private String getIcon() {
        return icon;
    }

    public final void setIcon(final String icon) {
        this.icon = icon;
    }

    public final String getUrl() {
        return url;
    }

    public final void setUrl(final String url) {
        this.url = url;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(final String title) {
        this.title = title;
    }

    public final int getCount() {
        return count;
    }

    public final void setCount(final int count) {
        this.count = count;
    }

    public final int getTotal() {
        return total;
    }

    public final void setTotal(final int total) {
        this.total = total;
    }

}
