/*
 * Stand-in for the host platform's split container: hides or shows a panel, kept on the view.
 */
package kd.bos.form.control;

public class SplitContainer extends Control {
    public void hidePanel(SplitDirection direction, boolean hide) {
        view.states.put("hide:" + getKey() + ":" + direction, hide);
    }
}
