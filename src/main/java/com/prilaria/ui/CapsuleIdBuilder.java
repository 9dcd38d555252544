package com.prilaria.ui;

import android.net.Uri;

import com.prilaria.crm.content.NutshellContentProvider;
import com.prilaria.crm.models.BaseModel;

/**
 * Leveraged by the UI layer to generate identifiers for Capsule instances that will
 * not collide with identifiers for other CoreEntities.
 *
 * This class will most commonly be used for dynamic generation of IDs within Views
 * holding varied high-level CoreEntity instances.
 */
public final class CapsuleIdBuilder {

    /** The separator to use between the entity type and the remote ID. */
    private static final String SEPARATOR = "-";

    /**
     * Generates a Capsule identifier using the provided entity type and
     * the provided remote ID.
     * @param canonicalId the String identifying the canonical entity type for this Capsule
     * @param relatedId the int identifying the remote ID for this Capsule
     */
    public static final String buildId(String canonicalId, int relatedId) {
        // Only this overload lowercases, so its ids match the other overloads only when their
        // entity type is already lowercase. For example, ("Contact", 12) gives "contact-12". A
        // null canonicalId throws before String.valueOf runs.
        return String.valueOf(canonicalId.toLowerCase()) + SEPARATOR + relatedId;
    }

    /**
     * Build the identifier for a Capsule entity available at the given {@link Uri}.
     * This method will extract the entity type from the {@link Uri} and all of the
     * required data for the Capsule identifier.
     * @param contentUri the {@link Uri} designating the location of an entity to be
     *                   Capsulized
     * @return the relevant Capsule identifier
     */
    public static final String buildId(Uri contentUri) {
        // String.valueOf turns a null entity type into the text "null" rather than throwing. The
        // id part is appended as whatever getIdForUri returns.
        return String.valueOf(NutshellContentProvider.ContentUriUtilities.getEntityTypeForUri(contentUri)) + SEPARATOR
                + NutshellContentProvider.ContentUriUtilities.getIdForUri(contentUri);
    }

    /**
     * Build the identifier for a Capsule entity represented by the given {@link BaseModel}
     * subclass.
     * @param capsuleEntity an entity to be Capsulized
     * @return the relevant Capsule identifier
     */
    public static final String buildId(BaseModel capsuleEntity) {
        // A null capsuleEntity throws NullPointerException. A null entity type becomes "null", as
        // in the Uri overload.
        return String.valueOf(capsuleEntity.getEntityType()) + SEPARATOR + capsuleEntity.getRemoteId();
    }
}
