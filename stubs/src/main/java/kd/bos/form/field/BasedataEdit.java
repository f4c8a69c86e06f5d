/*
 * Stand-in for the host platform's basedata field control: opening its F7 list tells the listeners,
 * which may narrow the list.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /**
     * A user opens the F7 list; the returned event holds the list's filters.
     */
    public BeforeF7SelectEvent showF7() {
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(new DataEntityProperty(getKey()), new ListShowParameter());
        listeners.forEach(l -> l.beforeF7Select(event));
        return event;
    }
}
