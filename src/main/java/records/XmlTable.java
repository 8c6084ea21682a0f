/*
 * Flattens DOM entries into a grid of strings, one row per entry and one column per selected child
 * element. buildColumns fixes the layout once from the first entry's children: it fills
 * columnIndex and returns a flag for each child position. Each row then copies the text of the
 * flagged children, in order, into consecutive cells. Later entries are read by child position, so
 * they are assumed to have the same child order as the first.
 */
package records;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A class to flatten an XML sequence into a table of strings.
 * The child elements of an entry are presented as columns.  This class assumes that the node list is
 * flat.
 */
public class XmlTable {
  /**
   * Maps each column name to its cell position. Positions are dense, from 0 up to size minus one,
   * in the order the names were added.
   */
  private Map<String, Integer> columnIndex = new HashMap<>();
  /**
   * Stays null when the XPath constructor fails, so rowCount reports 0.
   */
  private String[][] cells = null;

  /**
   * The Xml document is flattened.  It expects that the node list is a series of records
   * and each record contains primitive elements.  The columns are taken from the first record.
   */
  public XmlTable(NodeList nList, Collection<String> columns) {
    int rowCount = nList.getLength();
    boolean[] colIncludeFlags = null;
    if (rowCount > 0) {
      colIncludeFlags = buildColumns(nList.item(0).getChildNodes(), columns);
    }
    if (columnIndex != null) {
      cells = new String[rowCount][columnIndex.size()];
    }
    for (int i = 0; i < nList.getLength(); i++) {
      Node n = nList.item(i);
      NodeList childNodeList = n.getChildNodes();
      int valCount = 0;
      for (int j = 0; j < childNodeList.getLength(); j++) {
        // DOM text nodes count as children too. Example with columns null and children [#text, id,
        // #text, name, #text]: columnIndex becomes {#text:0, id:1, name:2} and the flags are
        // [T,T,F,T,F]. Children beyond the sample's count are skipped.
        if (j < colIncludeFlags.length && colIncludeFlags[j]) {
          cells[i][valCount++] = childNodeList.item(j).getTextContent();
        }
      }
    }
  }

  /**
   * Builds the columns from a sample entry and allocates an empty table with the given
   * number of rows.
   */
  public XmlTable(Collection<String> columns, int rowCount, Node nSampleEntry) {
    // Only allocates the grid; every cell starts null. With rowCount 0, no columns are built and
    // the grid is 0 by 0.
    boolean[] colIncludeFlags = null;
    if (rowCount > 0) {
      colIncludeFlags = buildColumns(nSampleEntry.getChildNodes(), columns);
    }
    if (columnIndex != null) {
      cells = new String[rowCount][columnIndex.size()];
    }
  }

  /**
   * The Xml document is flattened.  The rows are the elements named by entryNodeIdentifier.
   */
  public XmlTable(NodeList nList, Collection<String> columns, String entryNodeIdentifier) {
    XPathFactory xPathfactory = XPathFactory.newInstance();
    XPath xpath = xPathfactory.newXPath();
    NodeList nl = null;
    try {
      // Selects every element with the given name at any depth. A compile or evaluation exception
      // returns early, leaving no cells and an empty column index.
      XPathExpression expr = xpath.compile(String.format("//%s", entryNodeIdentifier));
       nl = (NodeList) expr.evaluate(nList, XPathConstants.NODESET);
    } catch (Exception ex) {
      return;
    }
    int rowCount = nl.getLength();
    boolean[] colIncludeFlags = null;
    if (rowCount > 0) {
      colIncludeFlags = buildColumns(nl.item(0).getChildNodes(), columns);
    }
    if (columnIndex != null) {
      cells = new String[rowCount][columnIndex.size()];
    }
    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      NodeList childNodeList = n.getChildNodes();
      int valCount = 0;
      for (int j = 0; j < childNodeList.getLength(); j++) {
        if (j < colIncludeFlags.length && colIncludeFlags[j]) {
          cells[i][valCount++] = childNodeList.item(j).getTextContent();
        }
      }
    }
  }

  public int columnCount() {
    if (columnIndex != null) {
      return columnIndex.size();
    }
    return 0;
  }

  public int rowCount() {
    if (cells != null) {
      return cells.length;
    }
    return 0;
  }

  /**
   * Inverts columnIndex, which works only because its positions are dense.
   */
  public String[] getColumnNames() {
    if (columnIndex != null) {
      String[] columns = new String[columnIndex.size()];
      for (String s : columnIndex.keySet()) {
        columns[columnIndex.get(s)] = s;
      }
      return columns;
    }
    return new String[0];
  }

  public Iterator<String> columnNameIterator() {
    return Arrays.asList(getColumnNames()).iterator();
  }
  /**
   * An unknown name gives index -1, which throws once there is at least one row. With zero rows
   * the result is an empty array.
   */
  public String[] getColumn(String colName) {
    int colIndex = indexOfColumn(colName);
    int rowCount = rowCount();
    String[] column = new String[rowCount];
    for (int i = 0; i < rowCount; i++) {
      column[i] = cells[i][colIndex];
    }
    return column;
  }

  public Iterator<String[]> rowIterator() {
    if (cells == null) {
      return Collections.EMPTY_LIST.iterator();
    }
    return Arrays.asList(cells).iterator();
  }

  public String getCell(int row, int col) {
    return cells[row][col];
  }

  public boolean hasColumn(String name) {
    return columnIndex.get(name) != null;
  }

  public int indexOfColumn(String name) {
    Integer i = columnIndex.get(name);
    if (i == null) return -1;
    return i;
  }

  /**
   * An unknown column returns null rather than throwing, unlike getColumn.
   */
  public String getCell(int row, String colName) {
    Integer col = columnIndex.get(colName);
    if (col != null) {
      return cells[row][col];
    }
    return null;
  }

  /**
   * Replaces columnIndex on every call. Only the first child with a given name becomes a column,
   * and later repeats are flagged false.
   */
  private boolean[] buildColumns(NodeList nList, Collection<String> columns) {
    columnIndex = new HashMap<>();
    boolean[] include = new boolean[nList.getLength()];
    for (int i = 0; i<nList.getLength(); i++) {
      String name = nList.item(i).getNodeName();
      if (columnIndex.containsKey(name)) {
        include[i] = false;
      } else if (columns != null) {
        if (columns.contains(name)) {
          columnIndex.put(name, columnIndex.size());
          include[i] = true;
        } else {
          include[i] = false;
        }
      } else {
        columnIndex.put(name, columnIndex.size());
        include[i] = true;
      }
    }

    // Add any columns that didn't exist in the source
    if (columns != null) {
      // Requested names missing from the sample entry are appended after the found columns. Their
      // cells stay null in every row.
      for (String col : columns) {
        if (!columnIndex.containsKey(col)) {
          columnIndex.put(col, columnIndex.size());
        }
      }
    }
    return include;
  }
}
