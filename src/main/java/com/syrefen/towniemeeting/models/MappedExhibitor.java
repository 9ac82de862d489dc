/*
 * Exhibitor record extended with the id of its category.
 */
package com.syrefen.towniemeeting.models;

public class MappedExhibitor extends Exhibitor {

    public String categoryId;
}
