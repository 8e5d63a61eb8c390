/*
 * Holds a header, meta object, label and item list for one payload, filled through the nested
 * builder's chained setters and fixed by build, while toBytes passes the whole object to
 * PayloadEncoder.
 */
package app.payload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import codec.PayloadEncoder;

/**
 * Immutable data container, created through {@link PayloadBuilder}
 */
public final class Payload {

    /**
     * Built with every builder default: null header and meta, empty label and no items.
     */
    private static final Payload DEFAULT = builder().build();
    private final PayloadHeader header;
    private final PayloadMeta meta;
    private final List items;
    private final String label;

    /**
     * Stores the list as given; build is what passes a read-only copy, so other callers in the
     * package must not hand in a list they keep changing.
     */
    Payload(PayloadHeader header, List items, PayloadMeta meta, String label) {
        this.header = header;
        this.items = items;
        this.meta = meta;
        this.label = label;
    }

    public static PayloadBuilder builder() {
        return new PayloadBuilder();
    }

    public String getLabel() {
        return label;
    }

    public PayloadMeta getMeta() {
        return meta;
    }

    public List getItems() {
        return items;
    }

    public PayloadHeader getHeader() {
        return header;
    }

    public byte[] toBytes() {
        return PayloadEncoder.encode(this);
    }

    public static final class PayloadBuilder {
        private PayloadHeader header = null;
        /**
         * Collects items across addItem calls; build copies it, so one builder can go on adding
         * after a build without changing a Payload already returned.
         */
        private List items = new ArrayList();
        private PayloadMeta meta = null;
        private String label = "";

        PayloadBuilder() {
        }

        public PayloadBuilder addItem(PayloadItem item) {
            items.add(item);
            return this;
        }

        public Payload build() {
            // The copy is wrapped read-only, so changes through getItems throw instead of altering
            // the payload.
            return new Payload(header, Collections.unmodifiableList(new ArrayList(items)), meta, label);
        }

        public PayloadBuilder setLabel(String label) {
            this.label = label;
            return this;
        }

        public PayloadBuilder setMeta(PayloadMeta meta) {
            this.meta = meta;
            return this;
        }

        public PayloadBuilder setHeader(PayloadHeader header) {
            this.header = header;
            return this;
        }
    }
}
