package com.prilaria.crm.models;

import java.util.List;

/**
 * This interface ensures that the implementing class
 * has a method for getting a list of related contacts.
 */
public interface ModelWithContacts {
    /**
     * Implementers return the contacts related to them as RelatedEntity objects.
     */
    List<RelatedEntity> getContactStubs();
}
