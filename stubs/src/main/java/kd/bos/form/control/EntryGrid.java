/*
 * Stand-in for the host platform's entry grid: cell clicks, selected rows, cell styles and column
 * properties, kept on the view.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends Control {
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /**
     * A user's click on a cell selects its row and tells the listeners.
     */
    public void click(String fieldKey, int row) {
        selectRows = new int[]{row};
        CellClickEvent event = new CellClickEvent(this, fieldKey, row);
        cellClickListeners.forEach(l -> l.cellClick(event));
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        selectRows = rows;
    }

    public void setCellStyle(List<CellStyle> styles) {
        for (CellStyle style : styles) {
            view.states.put("color:" + style.getFieldKey() + ":" + style.getRow(), style.getBackColor());
        }
    }

    public void updateCellFmt(String fieldKey, int row) {
        view.updateView(fieldKey, row);
    }

    public void setColumnProperty(String key, String property, Object value) {
        view.states.put("column:" + key + ":" + property, value);
    }
}
