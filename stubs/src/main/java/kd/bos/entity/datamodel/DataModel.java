/*
 * Stand-in for the host platform's form data model: keeps the form's data entity, whose row fields
 * live in the form's entry grid. setValue fires propertyChanged and deleteEntryRows fires
 * beforeDeleteRow on the registered plug-ins, as the platform does.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class DataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private final String entryKey;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private boolean dataChanged;

    public DataModel(DynamicObject dataEntity, String entryKey) {
        this.dataEntity = dataEntity;
        this.entryKey = entryKey;
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        return getEntryEntity(entryKey).get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        getEntryEntity(entryKey).get(row).set(key, value);
        dataChanged = true;
        PropertyChangedArgs args = new PropertyChangedArgs(new DataEntityProperty(key), new ChangeData(row));
        listeners.forEach(l -> l.propertyChanged(args));
    }

    /**
     * Deletes the rows unless a plug-in cancels the deletion.
     */
    public void deleteEntryRows(String key, int... rows) {
        BeforeDeleteRowEventArgs args = new BeforeDeleteRowEventArgs(new DataEntityProperty(key), rows);
        listeners.forEach(l -> l.beforeDeleteRow(args));
        if (!args.isCancel()) {
            DynamicObjectCollection entry = getEntryEntity(key);
            for (int i = rows.length - 1; i >= 0; i--) {
                entry.remove(rows[i]);
            }
            dataChanged = true;
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String key) {
        return dataEntity.getDynamicObjectCollection(key);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }
}
