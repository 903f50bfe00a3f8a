package com.galritro.ultitools.entities;

import java.util.Date;

/**
 * A module as the UltiCloud catalogue describes it on its card, as /upm shows it. Any field may be
 * null when the catalogue left it out or sent it malformed.
 */
public class PluginEntity {

    /**
     * Every field starts null and stays so until its setter runs; no setter checks its value.
     */
    private String identifyString;
    private String name;
    private String description;
    private String shortDescription;
    private String icon;
    private Date date;
    private Date modifiedTime;

    /** The catalogue identifier, the one {@code /upm install} takes. */
    public String getIdentifyString() {
        return identifyString;
    }

    public void setIdentifyString(String identifyString) {
        this.identifyString = identifyString;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    /** The icon's https URL. */
    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /** When the module was first published. */
    public Date getDate() {
        return date;
    }

    /**
     * The Date is kept as given, not copied, so a caller changing it later also changes this card.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /** When the module's card or versions last changed. */
    public Date getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }
}
