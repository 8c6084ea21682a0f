/*
 * Stand-in for the BMC AR System Java API (arapi, com.bmc.arsys.api), which is proprietary and served by no
 * package registry. Only the members this program calls are provided, written from its callers.
 */
package com.bmc.arsys.api;

/**
 * The limits of a field's values; for selection fields, a {@link SelectionFieldLimit} with the choices.
 */
public abstract class FieldLimit {
}
