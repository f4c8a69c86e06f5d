/*
 * Stand-in for the host platform's toolbar: a user's click on an item tells the listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.control.events.ItemClickEvent;

public class Toolbar extends Control {
    private final List<Consumer<ItemClickEvent>> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(Consumer<ItemClickEvent> listener) {
        itemClickListeners.add(listener);
    }

    public void click(String itemKey) {
        ItemClickEvent event = new ItemClickEvent(this, itemKey);
        itemClickListeners.forEach(l -> l.accept(event));
    }
}
