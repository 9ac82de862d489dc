/*
 * Plain data holder for one exhibitor's listing details, with nullable flags marking exhibitor and
 * sponsor roles.
 */
package com.syrefen.towniemeeting.models;

public class Exhibitor {

    public String exhibitorId;
    public String logo;
    public String name;
    public String link;
    public String floorLocation;
    public String exhibitorDescription;
    public Boolean isExhibitor;
    public Boolean isSponsor;
}
