/*
 * Holds a difference report definition, made of a field match type (by ID or by name) and an
 * observable list of FormMapping entries, and reads it from or writes it to a DOM ReportDefinition
 * element. One invalidation listener at a time is shared by the match type property, the entry
 * list and each entry. attachListener swaps that listener and detachListener removes it from all
 * three. load detaches the listener while parsing and reattaches the previous one afterwards, and
 * addEntry hooks each new entry to whichever listener is current.
 */
package app.report.diff;

import java.util.Collection;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DifferenceReport {

    public enum FieldMatchType {MATCH_ID, MATCH_NAME};

    private final ObservableList<FormMapping> entries = FXCollections.observableArrayList();
    private final SimpleObjectProperty<FieldMatchType> matchType = new SimpleObjectProperty<>();

    private InvalidationListener listener = null;

    public DifferenceReport(FieldMatchType fieldMatchType) {

        matchType.setValue(fieldMatchType);
    }

    public void load(Document doc) throws Exception {

        // The listener is saved before detaching because detachListener clears the field, so when
        // it is non-null the call at the end of load finds it differs from null and rewires it to
        // the match type, the list and every entry, loaded ones included.
        InvalidationListener previousListener = listener;
        detachListener();

        NodeList reports = doc.getElementsByTagName("ReportDefinition");

        // Exactly one ReportDefinition element must exist, so zero or several both fail.
        if (reports.getLength() != 1) {
            throw new Exception("Report Element not found in the Definition");
        }

        Element rptElement = (Element) reports.item(0);

        if (!rptElement.getAttribute("type").equalsIgnoreCase("Difference")) {
            throw new Exception("This file is not recognised as a Difference Report Definition");
        }

        // Any other value, or no attribute at all, falls back to MATCH_ID, ignoring case.
        if (rptElement.getAttribute("fieldMatchType").equalsIgnoreCase("Name")) {
            matchType.setValue(FieldMatchType.MATCH_NAME);
        }
        else {
            matchType.setValue(FieldMatchType.MATCH_ID);
        }

        NodeList nl = rptElement.getChildNodes();

        // Each child element becomes a FormMapping appended after any entries already present,
        // while text and comment nodes are skipped.
        for (int i = 0; i < nl.getLength(); i++) {

            if (nl.item(i).getNodeType() != Node.ELEMENT_NODE) {

                continue;
            }

            Element defElement = (Element)nl.item(i);
            FormMapping entry = new FormMapping(doc, defElement);
            addEntry(entry);
        }

        attachListener(previousListener);
    }

    public Element save(Document doc) {

        Element rptElement = doc.createElement("ReportDefinition");
        rptElement.setAttribute("type", "Difference");
        // Writes "Name" or "ID", the same values load reads back.
        rptElement.setAttribute("fieldMatchType", matchType.getValue() == FieldMatchType.MATCH_NAME ? "Name" : "ID");

        // The element is appended directly to the document, so doc is expected to have no root
        // element yet.
        doc.appendChild(rptElement);

        // Enumerate through the FormMappings and write them to Xml

        for (FormMapping entry : entries) {

            entry.writeXml(doc, rptElement);
        }

        return rptElement;
    }

    public SimpleObjectProperty<FieldMatchType> matchTypeProperty() {

        return matchType;
    }

    public ObservableList<FormMapping> getEntries() {

        // Return a read-only view of the list so that changes
        // go through the methods of this class.

        return FXCollections.unmodifiableObservableList(entries);
    }

    public boolean hasEntry(FormMapping entry) {

        return entries.contains(entry);
    }

    public void addEntry(FormMapping entry) {

        entries.add(entry);

        if (listener != null) {

            entry.attachListener(listener);
        }
    }

    public boolean removeEntry(FormMapping entry) {

        return entries.remove(entry);
    }

    public boolean removeEntries(Collection<FormMapping> removals) {

        return entries.removeAll(removals);
    }

    public void clearEntries() {

        entries.clear();
    }

    public void replaceEntries(Collection<FormMapping> replacements) {

        for (FormMapping entry : replacements) {

            // indexOf uses equals, so a replacement overwrites the list element equal to it, and
            // replacements with no equal element are ignored.
            int pos = entries.indexOf(entry);

            if (pos >= 0) {

                entries.set(pos, entry);
                entry.attachListener(listener);
            }
        }

    }

    public void attachListener(InvalidationListener definitionInvalidationListener) {

        // Passing the current listener again does nothing, while a different one, or null, first
        // removes the old one from the property, the list and each entry.
        if (listener != definitionInvalidationListener) {
            detachListener();

            if (definitionInvalidationListener != null) {
                matchType.addListener(definitionInvalidationListener);
                entries.addListener(definitionInvalidationListener);

                for (FormMapping entry : entries) {
                    entry.attachListener(definitionInvalidationListener);
                }
            }

            listener = definitionInvalidationListener;
        }

    }

    private void detachListener() {

        if (listener != null) {
            matchType.removeListener(listener);
            entries.removeListener(listener);

            for (FormMapping entry : entries) {
                entry.detachListener(listener);
            }

            listener = null;
        }
    }
}
