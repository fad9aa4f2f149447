/*
 * Pairs an id and text content with their DOM Node; toString returns the content, so adapters
 * display the text.
 */
package it.talbelor.tsutag.TsuTagClass;

import org.w3c.dom.Node;

/**
 * An item representing a piece of content together with its XML node.
 */
public class TsuTagItem {
    public String id;
    public String content;
    public Node node;

    public TsuTagItem(String id, String content, Node n) {
        this.id = id;
        this.content = content;
        node = n;
    }

    @Override
    public String toString() {
        return content;
    }
}
