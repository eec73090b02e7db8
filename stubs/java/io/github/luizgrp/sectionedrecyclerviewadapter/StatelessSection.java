// Replaces io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection (library not served
// here): a Section built from its layout resources alone. Written from the app's calls.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public abstract class StatelessSection extends Section {

    /** Items only, no header or footer. */
    public StatelessSection(int itemResourceId) {
        super(null, null, itemResourceId);
    }

    public StatelessSection(int headerResourceId, int footerResourceId, int itemResourceId) {
        super(headerResourceId, footerResourceId, itemResourceId);
    }
}
