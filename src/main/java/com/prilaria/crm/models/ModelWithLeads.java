package com.prilaria.crm.models;

import java.util.List;

/**
 * This interface ensures that the implementing class
 * has a method for getting a list of related leads.
 */
public interface ModelWithLeads {
    /**
     * Implementers return the leads related to them as Lead objects.
     */
    List<Lead> getLeadStubs();
}
